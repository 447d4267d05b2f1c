package com.ca.lisa.apptest.json;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Asserts that the JSON response contains the expected JSON: every member and array element of
 * the expected value is found in the response, in any array order.
 */
public class AssertJSONContains extends CheckResult {

	private static final String EXPECT_VALUE = "expectValue";

	private String expectValue;

	public void setExpectValue(String expectValue) {
		this.expectValue = expectValue;
	}

	@Override
	public String getTypeName() {
		return ModulePathfinder.resources.get("com.ca.lisa.apptest.json.AssertJSONContains.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(EXPECT_VALUE, EXPECT_VALUE, StrUtil.safeString(expectValue)));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		expectValue = XMLUtils.findChildGetItsText(e, EXPECT_VALUE);
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		String expected = ts.parseInState(StrUtil.safeString(expectValue));
		String actual = result == null ? null : result.toString();
		setValueDetail(actual, expected);
		Object a = AssertJSONEquals2.parse(actual);
		Object e = AssertJSONEquals2.parse(expected);
		return a != null && e != null
				&& AssertJSONEquals2.matches(e, a, "$", IgnoredJsonNodesCompanion.getIgnoredNames(ts), true, true);
	}
}
