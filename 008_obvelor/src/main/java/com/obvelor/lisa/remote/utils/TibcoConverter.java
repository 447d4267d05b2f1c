package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

/**
 * Writes the TIBCO engine and transport objects met in the intercepted calls as "__NULL" and
 * reads them back as null.
 */
public class TibcoConverter implements Converter {
	private static final String[] s_omit = {
		"com.tibco.pe.plugin.ProcessContext",
		"com.tibco.pe.core.JobCreator",
		"com.tibco.pe.util.ThreadPool",
		"com.tibco.pe.util.Reminder",
		"com.tibco.tibrv.TibrvTransport",
		"com.tibco.tibrv.TibrvListener",
	};

	public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext c) {
		w.setValue("__NULL");
	}

	public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext c) {
		return null;
	}

	public boolean canConvert(Class c) {
		if (c == null || !c.getName().startsWith("com.tibco."))
			return false;
		for (int i = 0; i < s_omit.length; i++) {
			if (Wrapper.is(c, s_omit[i]))
				return true;
		}
		return false;
	}
}
