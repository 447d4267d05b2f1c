package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Calls the static methods of webMethods com.wm.data.IDataUtil, loaded beside the cursor.
 */
public class IDataUtil extends Wrapper {
	private static final String IDATA_UTIL = "com.wm.data.IDataUtil";

	private IDataUtil() {
		super(null);
	}

	private static Class utilClass(IDataCursor cursor) {
		Object src = cursor.getSource();
		if (src == null) return null;
		try {
			return Class.forName(IDATA_UTIL, true, src.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static Object get(IDataCursor cursor, String key) {
		return call(utilClass(cursor), null, "get", new Object[] { cursor.getSource(), key });
	}

	public static void remove(IDataCursor cursor, String key) {
		call(utilClass(cursor), null, "remove", new Object[] { cursor.getSource(), key });
	}
}
