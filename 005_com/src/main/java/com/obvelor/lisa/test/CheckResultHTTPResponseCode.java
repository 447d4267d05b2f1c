package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Asserts that the HTTP response code of the step (property lisa.&lt;step&gt;.http.responseCode)
 * matches a code or a regular expression of codes (element {@code <responseCode>}).
 */
public class CheckResultHTTPResponseCode extends CheckResult {

	public static final String RESPONSE_CODE = "responseCode";

	private String responseCode;

	public CheckResultHTTPResponseCode() {
		super();
	}

	public CheckResultHTTPResponseCode(String responseCode, String then) {
		super();
		this.responseCode = responseCode;
		setThen(then);
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultHTTPResponseCode.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(RESPONSE_CODE, RESPONSE_CODE, StrUtil.safeString(responseCode)));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		responseCode = XMLUtils.findChildGetItsText(e, RESPONSE_CODE);
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		String step = ts.getCurrentNodeName();
		String actual = ts.getStateString("lisa." + step + ".http.responseCode", null);
		String expected = ts.parseInState(responseCode);
		setValueDetail(actual, expected);
		return CheckResultRegEx.regEx(ts, expected, actual);
	}
}
