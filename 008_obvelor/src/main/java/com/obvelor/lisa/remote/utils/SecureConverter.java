package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

/**
 * Writes strings, encrypting those the listeners set up for the current thread ask for, and reads
 * them back decrypted when they were encrypted.
 */
public class SecureConverter implements Converter {
	private static final ThreadLocal s_callback = new ThreadLocal(); // Object[] { frame, listeners } or null

	/** Sets the frame being serialized on this thread and the listeners deciding what is encrypted. */
	public static void setupPFCallback(TransactionFrame frame, SecurePFListener[] listeners) {
		s_callback.set(new Object[] { frame, listeners });
	}

	public static void tearDownCallback() {
		s_callback.remove();
	}

	public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext c) {
		String value = (String) o;
		Object[] cb = (Object[]) s_callback.get();
		if (cb != null && cb[1] != null) {
			SecurePFListener[] listeners = (SecurePFListener[]) cb[1];
			String path = null;
			for (int i = 0; i < listeners.length; i++) {
				if (path == null)
					path = getPath();
				if (listeners[i].shouldEncrypt((TransactionFrame) cb[0], path, value)) {
					value = AgentSM.encrypt(value);
					break;
				}
			}
		}
		w.setValue(value);
	}

	public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext c) {
		String value = r.getValue();
		return AgentSM.isEncrypted(value) ? AgentSM.decrypt(value) : value;
	}

	public boolean canConvert(Class c) {
		return String.class.equals(c);
	}

	private static String getPath() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = VSEPathTracker.getCurrentPath().iterator(); i.hasNext();)
			sb.append('/').append(i.next());
		return sb.toString();
	}
}
