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
}
