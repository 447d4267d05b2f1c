package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Asserts that the step's result contains a text (element {@code <param>}).
 */
public class CheckResultContains extends CheckResult {

	public static final String PARAM = "param";
	public static final String PARAM_DESC = ModuleLegacy.resources.get("test.crcontains.param");

	private String param;

	public void setParam(String param) {
		this.param = param;
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultContains.name");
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

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		String want = ts.parseInState(StrUtil.safeString(param));
		String text = result == null ? null : result.toString();
		setValueDetail(text, want);
		return text != null && text.contains(want);
	}
}
