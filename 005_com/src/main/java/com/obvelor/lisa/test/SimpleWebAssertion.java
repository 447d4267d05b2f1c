package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * The web test case's assertion for all its steps: a step whose HTTP response code (property
 * lisa.&lt;step&gt;.http.responseCode) is an error code, 400 or above, goes to the error step
 * (element {@code <onErrorNode>}).
 */
public class SimpleWebAssertion extends CheckResult {

	public static final String ON_ERROR_NODE = "onErrorNode";
	public static final String DEFFILTERTHENNODE_DESC = ModuleLegacy.resources.get("test.simplewebassert.onerrornode");

	private static final int FIRST_ERROR_CODE = 400;

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.SimpleWebAssertion.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(DEFFILTERTHENNODE_DESC, ON_ERROR_NODE, StrUtil.safeString(then), TestNode.class));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		String onError = XMLUtils.findChildGetItsText(e, ON_ERROR_NODE);
		if (!StrUtil.isEmpty(onError))
			then = onError;
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		String code = ts.getStateString("lisa." + ts.getCurrentNodeName() + ".http.responseCode", null);
		setValueDetail(code, ">= " + FIRST_ERROR_CODE);
		return StrUtil.safeIntValue(code, 0) >= FIRST_ERROR_CODE;
	}
}
