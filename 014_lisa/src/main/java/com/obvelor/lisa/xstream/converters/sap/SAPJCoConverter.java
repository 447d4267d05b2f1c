package com.obvelor.lisa.xstream.converters.sap;

import com.obvelor.lisa.remote.transactions.wrappers.sap.JCoFunctionTemplate;

/**
 * Reads SAP JCo functions from XML: the template of the function being read is set for the
 * current thread before reading.
 */
public class SAPJCoConverter {
	private static final ThreadLocal<JCoFunctionTemplate> currentFunctionTemplate = new ThreadLocal<JCoFunctionTemplate>();

	public static void setCurrentFunctionTemplate(JCoFunctionTemplate template) {
		currentFunctionTemplate.set(template);
	}

	public static JCoFunctionTemplate getCurrentFunctionTemplate() {
		return currentFunctionTemplate.get();
	}
}
