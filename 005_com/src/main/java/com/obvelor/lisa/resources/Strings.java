package com.obvelor.lisa.resources;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * The older way to read the program's texts: looks the keys up in the legacy module's bundle.
 */
public class Strings {

	/**
	 * @return the text of the key, or the key itself when the bundle has no such key
	 */
	public static String get(String key) {
		return ModuleLegacy.resources.get(key);
	}

	/**
	 * @return the text of the key, or <code>def</code> when the bundle has no such key
	 */
	public static String get(String key, String def) {
		String value = ModuleLegacy.resources.get(key);
		return value == null || value.equals(key) ? def : value;
	}

	/**
	 * @return the text of the key with the arguments put in its placeholders
	 */
	public static String get(String key, Object[] args) {
		return ModuleLegacy.resources.get(key, args);
	}

	/**
	 * @return the texts of all keys that start with the prefix
	 */
	public static String[] getAll(String keyPrefix) {
		return ModuleLegacy.resources.getAll(keyPrefix);
	}
}
