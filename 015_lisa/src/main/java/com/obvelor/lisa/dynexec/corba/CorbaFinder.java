package com.obvelor.lisa.dynexec.corba;

/**
 * The public face of {@link CorbaOrbWrapper} on which a CORBA step records its calls: getting
 * the instance, then resolving the object by URL or through a naming service.
 */
public class CorbaFinder {
	private static CorbaFinder instance;

	private CorbaFinder() {
	}

	public static synchronized CorbaFinder getInstance() {
		if (instance == null)
			instance = new CorbaFinder();
		return instance;
	}

	public Object resolveCorbaLocURL(String url, Class helper, Class iface) throws CorbaOrbWrapperException, ClassNotFoundException {
		return CorbaOrbWrapper.getInstance().resolveCorbaLocURL(url, helper.getName(), iface.getName());
	}

	public Object resolveName(String nameCtxIOR, String name, String helper, String iface) throws Exception {
		return CorbaOrbWrapper.getInstance().resolveName(nameCtxIOR, name, helper, iface);
	}
}
