package com.obvelor.lisa.esb.wls;

import com.obvelor.lisa.test.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WlsUtilities {
    protected static Log log = LogFactory.getLog(WlsUtilities.class);

    /**
     * Verifies that the weblogic jndi initial context factory is available.
     * 
     * @return true if it is available.
     */
    public static boolean verifyClassesAvailable() {
	boolean st = false;
	try {
        // Loads through the environment's class loader, so client jars added at runtime are found.
        // Any exception, not only a missing class, yields false.
        Class.forName("weblogic.jndi.WLInitialContextFactory", true, Environment.getClassLoader());
	    st = true;
	} catch (Exception e) {
	    st = false;
	}
	return st;
    }

}
