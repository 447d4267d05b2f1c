package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;
import com.obvelor.lisa.xstream.io.path.IPathListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.text.Format;
import java.util.ResourceBundle;

/**
 * This converter replaces objects that should not be serialized, such as
 * class loaders, resource bundles, weak references, formats, streams,
 * readers, writers, sockets, threads and sun.net classes, with a "__NULL"
 * marker, and reads them back as null.
 * 
 */
public class VSEConverter implements Converter, IPathListener {
	
	/**
	 * The String that will be used as replace marker if there needs to be any.
	 */
	public static final String OMIT = "__OMITTED";
	
	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		// Writing a marker instead of an empty value keeps the element present while giving it no
		// content; OMIT is not used by this converter.
		writer.setValue("__NULL");
	}

	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		// Every converted type reads back as null no matter what the stored value is.
		return null;
	}

	public boolean canConvert(final Class type) {
        // Subtypes match too, so any custom stream, thread or loader subclass is also replaced by
        // the marker.
        return type != null
                && (ClassLoader.class.isAssignableFrom(type)
                        || ResourceBundle.class.isAssignableFrom(type)
                        || WeakReference.class.isAssignableFrom(type)
                        || Format.class.isAssignableFrom(type)
                        || InputStream.class.isAssignableFrom(type)
                        || OutputStream.class.isAssignableFrom(type)
                        || Reader.class.isAssignableFrom(type)
                        || Writer.class.isAssignableFrom(type)
                        || Socket.class.isAssignableFrom(type)
                        || Thread.class.isAssignableFrom(type) || type.getName()
                        .startsWith("sun.net"));
	}

	/**
	 * Path events are accepted and ignored.
	 */
	public void onPush(final int depth, final String path) {
	}

	public void onPop(final int depth, final String path) {
	}

}
