/*
 * Editor-side controller for the XPath assertion. It takes its name and help text from
 * ModuleLegacy resources and writes XML through AssertXMLXPath.writeSubXML, so the xpathq and
 * numbered nsMap elements match what AssertXMLXPath.initialize reads.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DefaultAssertController;

import java.io.PrintWriter;

public class AssertXMLXPathController extends DefaultAssertController {
	
	//=========================================================================
	// Member Data
	//=========================================================================		
	
	@NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.AssertXMLXPathController";	
	
	public static final String NAME  = ModuleLegacy.resources.get("editor.xmlxpath.title");
	
	//=========================================================================
	// Implemented Methods
	//=========================================================================		
	
	@Override
    public String getHelpString() {
		return ModuleLegacy.resources.get("editor.xmlxpath.help");
	}	
	
	@Override
	public void writeSubXML(PrintWriter pw) {
		// This passes the controller's own parameters, not an assertion instance, to the shared
		// static writer.
		AssertXMLXPath.writeSubXML(pw, getCustomParameters());
	}
}
