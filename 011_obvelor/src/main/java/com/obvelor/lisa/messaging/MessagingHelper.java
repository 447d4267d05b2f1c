package com.obvelor.lisa.messaging;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.test.TestExec;

/**
 * A quick and easy class to identify if test is being executed as part of VSE (virtual service environment)
 */
public class MessagingHelper {

	/**
	 * Only the presence of this state key matters; its value is never read.
	 */
	private static final String VSE_KEY = "LISA_VIRTUAL_SERVICE"; //$NON-NLS-1$

	/**
	 * Check if we are running within a virtual server environment
	 *
	 * @param ts
	 *            TestExec
     * @return boolean
	 */
	public static boolean isVSE(TestExec ts) {
		// Any non-null value under the key counts as a virtual service run.
		return ts.getStateObject(VSE_KEY) != null;
	}

	/**
	 * Check if virtual service environment logging is enable
	 * 
	 * @return boolean true if <code>isInfoEnable</code> is on
	 */
	public static boolean isVseInfoEnabed() {
		return VSE.isInfoEnabled();
	}

}
