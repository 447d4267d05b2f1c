/*
 * Prints a fixed list of TIBCO naming-context SSL property constant names next to their string
 * values, then a separator and one TibjmsSSL constant. Nothing is read, computed or set; every
 * line is a literal.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;

public class PropertyViewer {
	    @NonNls
        public static void main(String[] arg) {
		System.out.println("TibjmsContext.SECURITY_PROTOCOL = com.tibco.tibjms.naming.security_protocol");
		System.out.println("TibjmsContext.SSL_VENDOR = com.tibco.tibjms.naming.ssl_vendor");
		System.out.println("TibjmsContext.SSL_TRACE = com.tibco.tibjms.naming.ssl_trace");
		System.out.println("TibjmsContext.SSL_DEBUG_TRACE = com.tibco.tibjms.naming.ssl_debug_trace");
		System.out.println("TibjmsContext.SSL_TRUSTED_CERTIFICATES = com.tibco.tibjms.naming.ssl_trusted_certs");
		System.out.println("TibjmsContext.SSL_IDENTITY = com.tibco.tibjms.naming.ssl_identity");
		System.out.println("TibjmsContext.SSL_PASSWORD = com.tibco.tibjms.naming.ssl_password");
		System.out.println("TibjmsContext.SSL_PRIVATE_KEY = com.tibco.tibjms.naming.ssl_private_key");
		System.out.println("TibjmsContext.SSL_ENABLE_VERIFY_HOST_NAME = com.tibco.tibjms.naming.ssl_enable_verify_hostname");
		System.out.println("TibjmsContext.SSL_ENABLE_VERIFY_HOST = com.tibco.tibjms.naming.ssl_enable_verify_host");
		// Separates the TibjmsContext naming properties from the single TibjmsSSL property printed
		// after it.
		System.out.println("----------------------------------");
		System.out.println("com.tibco.tibjms.TibjmsSSL.TRUSTED_CERTIFICATES = com.tibco.tibjms.ssl.trusted_certs");
	    }
}
