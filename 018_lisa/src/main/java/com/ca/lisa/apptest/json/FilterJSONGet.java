package com.ca.lisa.apptest.json;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;

/**
 * Filter that reads the value at a JSON path ("$.a.b[0].c") of the JSON response into a property.
 */
public class FilterJSONGet extends FilterBaseImpl {

	private static final String PATH = "path";
	private static final String VALUE_PROPERTY_NAME = "valuePropertyName";
	private static final Pattern STEP = Pattern.compile("\\.([^.\\[]+)|\\[(\\d+)\\]");

	private String path;
	private String valuePropertyName;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getValuePropertyName() {
		return valuePropertyName;
	}

	public void setValuePropertyName(String valuePropertyName) {
		this.valuePropertyName = valuePropertyName;
	}

	@Override
	public String getTypeName() {
		return ModulePathfinder.resources.get("com.ca.lisa.apptest.json.FilterJSONGet.name");
	}

	@Override
	public ParameterList getParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PATH, PATH, StrUtil.safeString(path)));
		pl.addParameter(new Parameter(VALUE_PROPERTY_NAME, VALUE_PROPERTY_NAME, StrUtil.safeString(valuePropertyName)));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		path = XMLUtils.findChildGetItsText(e, PATH);
		valuePropertyName = XMLUtils.findChildGetItsText(e, VALUE_PROPERTY_NAME);
	}

	@Override
	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	@Override
	public boolean subPostFilter(TestExec ts) throws TestRunException {
		Object value = getValueToFilter(ts);
		if (value == null || StrUtil.isEmpty(valuePropertyName)) {
			return false;
		}
		Object found = getValue(value.toString(), ts.parseInState(StrUtil.safeString(path)));
		ts.setStateValue(ts.parseInState(valuePropertyName), found == null ? null : found.toString());
		return false;
	}

	/**
	 * @return the value at the path, or null when the text is no JSON or the path is not in it
	 */
	static Object getValue(String json, String path) {
		Object node;
		try {
			node = new JSONTokener(json.trim()).nextValue();
		} catch (JSONException e) {
			return null;
		}
		String p = path.startsWith("$") ? path.substring(1) : path;
		Matcher m = STEP.matcher(p);
		int end = 0;
		while (node != null && m.find() && m.start() == end) {
			end = m.end();
			if (m.group(1) != null) {
				node = node instanceof JSONObject ? ((JSONObject) node).opt(m.group(1)) : null;
			} else {
				node = node instanceof JSONArray ? ((JSONArray) node).opt(Integer.parseInt(m.group(2))) : null;
			}
		}
		return (end != p.length() || node == JSONObject.NULL) ? null : node;
	}
}
