package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.MegaClassLoader;

import java.io.UnsupportedEncodingException;

/**
 * Encodes webMethods documents to their XML form and back with com.wm.util.coder.IDataXMLCoder,
 * loaded from the class loader of the document (or any loader the agent knows).
 */
public class IDataXMLCoder extends Wrapper {
	public static final String CLASS_NAME = "com.wm.util.coder.IDataXMLCoder";

	public static IDataXMLCoder newInstance() {
		return new IDataXMLCoder(null);
	}

	public IDataXMLCoder(Object src) {
		super(src);
	}

	private Wrapper coder(ClassLoader cl) {
		if (getSource() != null) {
			return this;
		}
		try {
			return new Wrapper(Class.forName(CLASS_NAME, true, cl).newInstance());
		} catch (Exception e) {
			return this;
		}
	}

	/** The XML of the document, or null when it cannot be encoded. */
	public String encode(IData data) {
		Object src = data.getSource();
		if (src == null) {
			return null;
		}
		Object bytes = coder(src.getClass().getClassLoader()).invoke("encodeToBytes", new Class[] { refClass(src) }, new Object[] { src });
		try {
			return bytes instanceof byte[] ? new String((byte[]) bytes, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** The document of the XML, or null when it cannot be decoded. */
	public Object decode(String xml) {
		try {
			Wrapper w = coder(new MegaClassLoader());
			Object src = w.getSource();
			return src == null ? null : w.invoke("decodeFromBytes", new Class[] { byte[].class }, new Object[] { xml.getBytes("UTF-8") });
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static Class refClass(Object src) {
		try {
			return Class.forName("com.wm.data.IData", false, src.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			return src.getClass();
		}
	}
}
