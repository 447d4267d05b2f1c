package com.obvelor.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Recognises and formats JSON text for the result viewers.
 */
public final class ViewJSONResultsUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ViewJSONResultsUtils() {
	}

	/**
	 * Whether the text is a JSON object or array.
	 */
	public static boolean isJSON(String text) {
		if (text == null) {
			return false;
		}
		String t = text.trim();
		if (!(t.startsWith("{") && t.endsWith("}")) && !(t.startsWith("[") && t.endsWith("]"))) {
			return false;
		}
		try {
			JsonNode node = MAPPER.readTree(t);
			return node != null && (node.isObject() || node.isArray());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The JSON text indented for reading (members in their order); text that is not JSON is
	 * returned as it is.
	 */
	public static String formatJSON(String text) {
		if (text == null) {
			return "";
		}
		try {
			JsonNode node = MAPPER.readTree(text);
			if (node == null) {
				return text;
			}
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
		} catch (Exception e) {
			return text;
		}
	}
}
