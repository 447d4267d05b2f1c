/*
 * Marshals any value as the text "__NULL" and unmarshals every node as null; canConvert returns
 * false for every type, so XStream never selects it through a type lookup.
 */
package com.obvelor.lisa.remote.ext;

import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

class NullConverter implements Converter {
	final CEFVSEInterceptorPlayBack owner;
	NullConverter(CEFVSEInterceptorPlayBack owner)
	{
		this.owner = owner;
	}
    public void marshal(Object src, HierarchicalStreamWriter writer, MarshallingContext ctx) {
        writer.setValue("__NULL");
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return null;
    }

    public boolean canConvert(Class type) {
                return false;
    }
}
