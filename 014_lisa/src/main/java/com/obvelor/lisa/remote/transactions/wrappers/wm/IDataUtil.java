package com.obvelor.lisa.remote.transactions.wrappers.wm;

/**
 * Reads and removes entries of a webMethods document through its cursor.
 */
public class IDataUtil {
	/** The value of the first entry with the key, or null. */
	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	/** Removes the first entry with the key. */
	public static void remove(IDataCursor cursor, String key) {
		if (cursor.first(key)) {
			cursor.delete();
		}
	}
}
