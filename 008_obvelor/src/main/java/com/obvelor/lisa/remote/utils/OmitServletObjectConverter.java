package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

/**
 * Writes the servlet container's requests, responses, sessions and contexts as "__NULL" and reads
 * them back as null.
 */
public class OmitServletObjectConverter implements Converter {
	private static final String[] s_omit = {
		"javax.servlet.ServletRequest",
		"javax.servlet.ServletResponse",
		"javax.servlet.http.HttpSession",
		"javax.servlet.ServletContext",
	};

	public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext c) {
		w.setValue("__NULL");
	}

	public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext c) {
		return null;
	}

	public boolean canConvert(Class c) {
		if (c == null)
			return false;
		for (int i = 0; i < s_omit.length; i++) {
			if (Wrapper.is(c, s_omit[i]))
				return true;
		}
		return false;
	}
}
