package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.wm.IData;
import com.obvelor.lisa.remote.transactions.wrappers.wm.IDataXMLCoder;

/**
 * Writes webMethods documents as IDataXMLCoder XML and reads them back.
 */
public class WMConverter {
	public static boolean canConvert(Class c) {
		return c != null && Wrapper.is(c, "com.wm.data.IData");
	}

	public static String marshal(Object o) {
		return IDataXMLCoder.newInstance().encode(new IData(o));
	}

	public static Object unmarshal(String xml) {
		return IDataXMLCoder.newInstance().decode(xml);
	}
}
