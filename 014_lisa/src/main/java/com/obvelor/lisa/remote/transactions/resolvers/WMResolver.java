package com.obvelor.lisa.remote.transactions.resolvers;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.MegaClassLoader;

/**
 * Replays a webMethods service call. While it runs, the service's ACL check on this thread is
 * answered by {@link #methodHijack}.
 */
public class WMResolver extends InvocationResolver {
	private static final long serialVersionUID = 1L;

	private static final ThreadLocal s_replaying = new ThreadLocal();

	/** Called from the instrumented ACL manager: true while this thread replays a service call. */
	public static boolean methodHijack() {
		return s_replaying.get() != null;
	}

	public Object execute(TransactionFrame frame, MegaClassLoader loader) throws Exception {
		s_replaying.set(Boolean.TRUE);
		try {
			return super.execute(frame, loader);
		} finally {
			s_replaying.set(null);
		}
	}
}
