package com.obvelor.lisa.editor;

import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

/**
 * Controller of an assertion whose settings are its custom parameter list (edited by the
 * DefaultAssertEditor).
 */
public class DefaultAssertController extends AssertControllerBase {

	public static final String CLASS = "com.obvelor.lisa.editor.DefaultAssertController";

	public DefaultAssertController() {
		super();
	}

	/** Write the custom parameters, as Assertion.writeSubXML does at run time. */
	protected void writeSubXML(PrintWriter ps) {
		ParameterList pl = getCustomParameters();
		if (pl != null)
			pl.writeSimpleUnsafeXML(ps, 8);
	}
}
