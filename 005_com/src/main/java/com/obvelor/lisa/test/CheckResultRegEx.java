package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

/**
 * Asserts that the step's result matches a regular expression (element {@code <param>}).
 */
public class CheckResultRegEx extends CheckResult {

	public static final String PARAM = "param";
	public static final String PARAM_DESC = ModuleLegacy.resources.get("test.crregex.regexparam");

	protected String param;

	public void setParam(String param) {
		this.param = param;
	}

	public String getParam() {
		return param;
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultRegEx.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PARAM_DESC, PARAM, StrUtil.safeString(param)));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		param = XMLUtils.findChildGetItsText(e, PARAM);
	}

	/**
	 * @return true if the whole text matches the expression (also across lines); a null text
	 *         never matches
	 */
	public static boolean regEx(TestExec ts, String expression, String text) {
		if (text == null || expression == null)
			return false;
		String ex = ts == null ? expression : ts.parseInState(expression);
		try {
			return Pattern.compile(ex, Pattern.DOTALL).matcher(text).matches();
		} catch (PatternSyntaxException pse) {
			if (ts != null)
				ts.warn(ex, pse.getMessage());
			return false;
		}
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		String text = result == null ? null : result.toString();
		boolean b = regEx(ts, param, text);
		setValueDetail(text, ts.parseInState(param));
		if (!b)
			setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.0"));
		return b;
	}
}
