/*
 * Editor-side controller for the XML validation assertion. It takes its display name and help text
 * from ModuleXML resources and writes the assertion's XML by passing its own custom parameters to
 * AssertXMLValidator.writeSubXML, so an edited assertion and a loaded one share the same
 * serialization.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.DefaultAssertController;

import java.io.PrintWriter;

public class AssertXMLValidatorController extends DefaultAssertController {
	
	//=========================================================================
	// Member Data
	//=========================================================================		
	
	@NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.AssertXMLValidatorController";	
	
	public static final String NAME  = ModuleXML.resources.get("autogen.xml.AssertXMLValidatorController.str.0");
	
	//=========================================================================
	// Implemented Methods
	//=========================================================================		
	
	@Override
    public String getHelpString() {
		return ModuleXML.resources.get("autogen.xml.AssertXMLValidatorController.str.1");
	}	
	
	//=========================================================================
	// Overridden Methods
	//=========================================================================	
	
	@Override
    public void writeSubXML(PrintWriter pw) {
		// Delegating keeps the element layout the same as what AssertXMLValidator.initialize
		// reads. An empty validator entry in the parameters means nothing is written.
		AssertXMLValidator.writeSubXML(pw, getCustomParameters());
	}
}
