package com.obvelor.lisa.remote.transactions.resolvers;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.BoundedMap;
import com.obvelor.lisa.remote.utils.MegaClassLoader;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.xstream.XStream;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Replays a recorded call: the method of the frame is called again with the arguments
 * deserialized from its request.
 */
public class InvocationResolver implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Root frames sent from this agent, by frame id. */
	private static final Map s_store = Collections.synchronizedMap(new BoundedMap(100));

	/** The resolver for the kind of call the frame records. */
	public static InvocationResolver newInstance(TransactionFrame frame) {
		return frame != null && frame.getCategory() == TransactionFrame.CATEGORY_WM ? new WMResolver() : new InvocationResolver();
	}

	/** Keeps the root frame about to be sent, so it can be matched when it is replayed. */
	public static void matchStore(TransactionFrame root) {
		if (root != null && root.getFrameId() != null) {
			s_store.put(root.getFrameId(), root);
		}
	}

	/** A copy of the frame without its children, which the replay does not need. */
	public TransactionFrame compact(TransactionFrame frame) {
		try {
			TransactionFrame copy = (TransactionFrame) frame.clone();
			copy.setChildren(new ArrayList());
			return copy;
		} catch (CloneNotSupportedException e) {
			return frame;
		}
	}

	/** Calls the frame's method, on a new instance unless it is static, and returns its result. */
	public Object execute(TransactionFrame frame, MegaClassLoader loader) throws Exception {
		Object[] args = getArguments(frame);
		Class c = loader.loadClass(frame.getClassName());
		Method[] ms = c.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++) {
			if (ms[i].getName().equals(frame.getMethod()) && ms[i].getParameterTypes().length == args.length) {
				ms[i].setAccessible(true);
				Object target = Modifier.isStatic(ms[i].getModifiers()) ? null : c.newInstance();
				return ms[i].invoke(target, args);
			}
		}
		throw new NoSuchMethodException(frame.getClassName() + "." + frame.getMethod());
	}

	protected Object[] getArguments(TransactionFrame frame) {
		String request = frame.getRequest();
		if (request == null || request.length() == 0) return new Object[0];
		String[] xmls = XMLUtils.splitArguments(request, true);
		XStream xs = XStreamFactory.newVSEDeserializationStream();
		Object[] args = new Object[xmls.length];
		for (int i = 0; i < xmls.length; i++) {
			args[i] = xs.fromXML(xmls[i]);
		}
		return args;
	}
}
