package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder.CountMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helpers of the asset builders for request and response bodies in XML or JSON: JSON bodies as
 * maps of JSON path ("$.a.b[0]") to leaf value, path keys, and putting "{{property}}" references
 * in place of values.
 */
public class PathfinderUtils {

	private PathfinderUtils() {
	}

	/**
	 * @return true when the text is a JSON object or array
	 */
	public static boolean looksLikeJSON(String text) {
		if (text == null) {
			return false;
		}
		String s = text.trim();
		if (!(s.startsWith("{") && s.endsWith("}")) && !(s.startsWith("[") && s.endsWith("]"))) {
			return false;
		}
		try {
			new JSONTokener(s).nextValue();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * @return the leaf values of the JSON text keyed by their JSON path; empty when it is no JSON
	 */
	public static Map<String, String> toJSONMap(String json) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (looksLikeJSON(json)) {
			addJSONValue(map, "$", new JSONTokener(json.trim()).nextValue());
		}
		return map;
	}

	private static void addJSONValue(Map<String, String> map, String path, Object value) {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			for (String key : o.keySet()) {
				addJSONValue(map, path + "." + key, o.get(key));
			}
		} else if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++) {
				addJSONValue(map, path + "[" + i + "]", a.get(i));
			}
		} else if (value != JSONObject.NULL) {
			map.put(path, String.valueOf(value));
		}
	}

	/**
	 * @return true when both texts hold the same JSON value
	 */
	public static boolean jsonEqual(String json1, String json2) {
		try {
			Object o1 = new JSONTokener(json1.trim()).nextValue();
			Object o2 = new JSONTokener(json2.trim()).nextValue();
			if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
				return ((JSONObject) o1).similar(o2);
			}
			if (o1 instanceof JSONArray && o2 instanceof JSONArray) {
				return ((JSONArray) o1).similar(o2);
			}
			return o1.equals(o2);
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * @return the name of the leaf an XPath of TestCaseBuilder.xmlToMap points at
	 */
	public static String getXMLPathKey(String xpath) {
		return xpath == null ? null : CountMap.getNormalizedKey(xpath);
	}

	/**
	 * @return the name of the leaf a JSON path of toJSONMap points at
	 */
	public static String getJSONPathKey(String jsonPath) {
		return jsonPath == null ? null : CountMap.getNormalizedKey(jsonPath);
	}

	/**
	 * @return true when the value can become a parameter: it is not empty and not already a
	 *         property reference
	 */
	public static boolean isCandidateParameter(String value) {
		return value != null && value.trim().length() > 0 && !value.startsWith("{{");
	}

	/**
	 * Replaces the value where it is the text of an element or the value of an attribute.
	 */
	public static String xmlReplace(String xml, String value, String replacement) {
		if (xml == null || value == null || value.length() == 0) {
			return xml;
		}
		String result = xml;
		String[] forms = value.equals(escape(value)) ? new String[] { value } : new String[] { value, escape(value) };
		for (String v : forms) {
			result = result.replace(">" + v + "<", ">" + replacement + "<");
			result = result.replace("=\"" + v + "\"", "=\"" + replacement + "\"");
			result = result.replace("='" + v + "'", "='" + replacement + "'");
		}
		return result;
	}

	/**
	 * Puts "{{name}}" in place of each value of the map (name to value) in an XML or JSON text.
	 */
	public static String xmlJSONReplace(String text, Map<String, String> params) {
		if (text == null || params == null) {
			return text;
		}
		boolean json = looksLikeJSON(text);
		String result = text;
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue();
			if (value == null || value.length() == 0) {
				continue;
			}
			String replacement = "{{" + param.getKey() + "}}";
			if (json) {
				result = result.replace("\"" + value + "\"", "\"" + replacement + "\"");
				Matcher m = Pattern.compile("(:\\s*)" + Pattern.quote(value) + "(?=\\s*[,}\\]])").matcher(result);
				result = m.replaceAll("$1" + Matcher.quoteReplacement(replacement));
			} else {
				result = xmlReplace(result, value, replacement);
			}
		}
		return result;
	}

	/**
	 * Adds the request filter parameters to the response parameters; a name already present
	 * keeps its value.
	 */
	public static void mergeParameterMap(Map<String, String> paramMap, Map<String, String> reqParamMap, long parameterizedLevel) {
		for (Map.Entry<String, String> entry : reqParamMap.entrySet()) {
			if (!paramMap.containsKey(entry.getKey())) {
				paramMap.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
