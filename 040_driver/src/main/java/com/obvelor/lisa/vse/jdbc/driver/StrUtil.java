package com.obvelor.lisa.vse.jdbc.driver;

/**
 * String helpers for the driver, which ships without the rest of the product's utilities.
 */
public final class StrUtil
{
	private StrUtil() {
	}

	/**
	 * True for null, the empty string, and strings of whitespace only.
	 */
	public static boolean isEmpty(String s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The string, or the default when it is null.
	 */
	public static String safeString(String s, String def) {
		return (s == null) ? def : s;
	}

	/**
	 * The int value of the (trimmed) string, or the default when it is null or not a number.
	 */
	public static int safeIntValue(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * True for strings starting with Y, T or ON (any case); the default when the string is null.
	 */
	public static boolean safeBooleanValue(String s, boolean def) {
		if (s == null) {
			return def;
		}
		String u = s.toUpperCase();
		return u.startsWith("Y") || u.startsWith("T") || u.startsWith("ON");
	}
}
