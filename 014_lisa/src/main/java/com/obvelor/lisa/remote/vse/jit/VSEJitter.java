package com.obvelor.lisa.remote.vse.jit;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts calls per operation; after the threshold the operation is answered locally instead of
 * being forwarded.
 */
public class VSEJitter {
	private static final Log s_jitLogger = Log.getLogger(VSEJitter.class.getName());
	private static boolean s_jitEnabled = Rules.getBoolean("VIRTUALIZE_JIT_ENABLED", false);
	private static int s_jitThreshold = Rules.getInt("VIRTUALIZE_JIT_THRESHOLD", 100);
	private static int s_jitNotificationBatch = Rules.getInt("VIRTUALIZE_JIT_NOTIFICATION_BATCH", 100);
	/**
	 * Keyed by class name plus method plus signature, so overloads are kept apart.
	 */
	private static final Map s_operations = Collections.synchronizedMap(new HashMap());
	
	public static void setJitEnabled(boolean enable) {
		s_jitEnabled = enable;
		Rules.setAgentProperty("VIRTUALIZE_JIT_ENABLED",enable);
	}
	
	public static void setJitThreshold(int threshold) {
		s_jitThreshold = threshold;
		Rules.setAgentProperty("VIRTUALIZE_JIT_THRESHOLD",threshold);
	}

	public static void analyze(Object src, String clazz, String method, String signature, Object[] args, Object ret) {
		if (s_jitEnabled) {
			String key = clazz + "." + method + signature;
			VSEOperation operation;
			synchronized (s_operations) {
				operation = (VSEOperation)s_operations.get(key);
				// Check and put run under the map's lock, so only one operation is created per key.
				if (operation == null) {
					s_operations.put(key, operation = new VSEOperation(clazz,method,signature));
				}
			}
			// Analysis runs for hit counts 0 to the threshold, so with 100 the 101st call is the
			// last one analyzed; after that evaluate takes over.
			synchronized (operation) {
				if (operation.getHitCount() <= s_jitThreshold) {
					operation.setHitCount(operation.getHitCount() + 1);
					s_jitLogger.dev("VSE analyzing " + clazz + "." + method + signature);
					if (operation.getHitCount() == s_jitThreshold) {
						s_jitLogger.debug("VSE jitting " + clazz + "." + method + signature);
					}
					operation.analyze(src,args,ret);
				}
			}
		}
	}
	
    // once an operation has been analyzed past the threshold, answer it from the
    // jitted operation and periodically notify the VSE; otherwise return Rules.PROCEED
	public static Object evaluate(Object src, String clazz, String method, String signature, Object[] args) {
		if (s_jitEnabled) {
			VSEOperation operation = (VSEOperation)s_operations.get(clazz + "." + method + signature);
			if (operation != null && operation.getHitCount() > s_jitThreshold) {
				s_jitLogger.dev("VSE jitted " + clazz + "." + method + signature);
				int hits;
				synchronized (operation) {
					operation.setHitCount(hits = operation.getHitCount() + 1);
				}
				if (hits % s_jitNotificationBatch == 0) {
					// send a jitted notification to the vse
					
					VSEFrame notification = new VSEFrame();
					notification.setAgentGuid(Agent.getInstance().getGuid());
					notification.setClassName(clazz);
					notification.setSource(src);
					notification.setMethod(method);
					notification.setTime(System.currentTimeMillis());
					notification.setThreadName(ThreadUtils.toString(Thread.currentThread()));
					// Only the argument count is sent; the values are left null.
					notification.setArguments(new Object[args.length]);
					notification.setJitted(true);
					notification.setJitHitCount(s_jitNotificationBatch);
					JMSAgentClient.sendVSEFrame(notification,false);	
				}
				return operation.evaluate(src, args);
			}
		}
		// PROCEED tells the caller to run the real method.
		return Rules.PROCEED;
	}
}
