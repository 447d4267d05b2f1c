package com.obvelor.lisa.mobile.android;

/**
 * Messages of this package; they live in the module's bundle, read through
 * {@link com.obvelor.lisa.mobile.ui.Messages}.
 */
public class Messages {

	/**
	 * A missing key returns "!key!" instead of throwing.
	 */
	public static String getString(String key) {
		return com.obvelor.lisa.mobile.ui.Messages.getString(key);
	}
}
