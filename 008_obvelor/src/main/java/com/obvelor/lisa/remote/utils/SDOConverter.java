package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

/**
 * Writes SDO data objects (commonj.sdo.DataObject) as their XML, saved with the XMLHelper of their
 * class loader, and loads them back from it.
 */
public class SDOConverter implements Converter {
	private static final String DATA_OBJECT = "commonj.sdo.DataObject";
	private static final String XML_HELPER = "commonj.sdo.helper.XMLHelper";

	public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext c) {
		String xml = null;
		Wrapper helper = xmlHelper(o.getClass().getClassLoader());
		if (helper != null) {
			Wrapper type = new Wrapper(new Wrapper(o).invokeAny("getType", new Object[0]));
			Object res = helper.invokeAny("save", new Object[] { o, type.invokeAny("getURI", new Object[0]), type.invokeAny("getName", new Object[0]) });
			if (res instanceof String)
				xml = (String) res;
		}
		w.setValue(xml != null ? xml : "__NULL");
	}

	public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext c) {
		String xml = r.getValue();
		if (xml == null || "__NULL".equals(xml))
			return null;
		Wrapper helper = xmlHelper(new MegaClassLoader());
		if (helper == null)
			return null;
		Object doc = helper.invokeAny("load", new Object[] { xml });
		return doc == null ? null : new Wrapper(doc).invokeAny("getRootObject", new Object[0]);
	}

	public boolean canConvert(Class c) {
		return c != null && Wrapper.is(c, DATA_OBJECT);
	}

	private static Wrapper xmlHelper(ClassLoader cl) {
		try {
			Object helper = Class.forName(XML_HELPER, true, cl).getField("INSTANCE").get(null);
			return helper == null ? null : new Wrapper(helper);
		} catch (Throwable t) {
			Log.getLogger().warn("SDO XMLHelper not available: " + t);
			return null;
		}
	}
}
