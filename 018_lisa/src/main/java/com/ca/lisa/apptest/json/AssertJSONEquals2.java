package com.ca.lisa.apptest.json;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;

/**
 * Asserts that the JSON response equals the expected JSON, leaving out the nodes named by the
 * test's IgnoredJsonNodesCompanion; arrays may be compared without regard to order.
 */
public class AssertJSONEquals2 extends CheckResult {

	private static final String EXPECTED_VALUE = "expectedValue";
	private static final String IGNORE_ARRAY_ORDER = "ignoreArrayOrder";

	private String expectedValue;
	private boolean ignoreArrayOrder;

	public String getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}

	public void setIgnoreArrayOrder(boolean ignoreArrayOrder) {
		this.ignoreArrayOrder = ignoreArrayOrder;
	}

	@Override
	public String getTypeName() {
		return ModulePathfinder.resources.get("com.ca.lisa.apptest.json.AssertJSONEquals2.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(EXPECTED_VALUE, EXPECTED_VALUE, StrUtil.safeString(expectedValue)));
		pl.addParameter(new Parameter(IGNORE_ARRAY_ORDER, IGNORE_ARRAY_ORDER, String.valueOf(ignoreArrayOrder)));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		expectedValue = XMLUtils.findChildGetItsText(e, EXPECTED_VALUE);
		ignoreArrayOrder = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, IGNORE_ARRAY_ORDER), false);
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		String expected = ts.parseInState(StrUtil.safeString(expectedValue));
		String actual = result == null ? null : result.toString();
		setValueDetail(actual, expected);
		Object a = parse(actual);
		Object e = parse(expected);
		return a != null && e != null && matches(e, a, "$", IgnoredJsonNodesCompanion.getIgnoredNames(ts), ignoreArrayOrder, false);
	}

	static Object parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONTokener(json.trim()).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Compares expected with actual below the path. With subset true the actual value may hold
	 * members and elements the expected value has not.
	 */
	static boolean matches(Object expected, Object actual, String path, List<String> ignored, boolean anyOrder, boolean subset) {
		if (ignored.contains(path.replaceAll("\\[[0-9]*\\]", "."))) {
			return true;
		}
		if (expected instanceof JSONObject) {
			if (!(actual instanceof JSONObject)) {
				return false;
			}
			JSONObject e = (JSONObject) expected;
			JSONObject a = (JSONObject) actual;
			List<String> keys = new ArrayList<String>(e.keySet());
			if (!subset) {
				for (String key : a.keySet()) {
					if (!keys.contains(key)) {
						keys.add(key);
					}
				}
			}
			for (String key : keys) {
				String p = path + "." + key;
				if (!ignored.contains(p.replaceAll("\\[[0-9]*\\]", "."))
						&& (!e.has(key) || !a.has(key) || !matches(e.get(key), a.get(key), p, ignored, anyOrder, subset))) {
					return false;
				}
			}
			return true;
		}
		if (expected instanceof JSONArray) {
			if (!(actual instanceof JSONArray)) {
				return false;
			}
			JSONArray e = (JSONArray) expected;
			JSONArray a = (JSONArray) actual;
			if (!subset && e.length() != a.length()) {
				return false;
			}
			boolean[] used = new boolean[a.length()];
			for (int i = 0; i < e.length(); i++) {
				boolean found = false;
				for (int j = (anyOrder ? 0 : i); j < (anyOrder ? a.length() : Math.min(i + 1, a.length())); j++) {
					if (!used[j] && matches(e.get(i), a.get(j), path + "[" + i + "]", ignored, anyOrder, subset)) {
						used[j] = true;
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}
		if (expected instanceof Number && actual instanceof Number) {
			return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
		}
		return expected.equals(actual);
	}
}
