/*
 * Controller for the mobile target-predicate assertion editor; writeSubXML writes the custom
 * parameter list as XML, passing 5 to writeXML, and help text comes from ModuleLegacy resources.
 */
package com.obvelor.lisa.mobile.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DefaultAssertController;

import java.io.PrintWriter;

public class AssertMobileTargetPredicateController extends DefaultAssertController {
	
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.mobile.test.AssertMobileTargetPredicateController";
	
	public String getHelpString() {
		return ModuleLegacy.resources.get("editor.xmlxpath.help");
	}
	
	public void writeSubXML(PrintWriter pw) {
		getCustomParameters().writeXML(pw, 5);
	}
}
