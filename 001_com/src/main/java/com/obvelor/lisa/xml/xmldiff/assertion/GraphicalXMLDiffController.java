/*
 * Controller for the graphical XML diff assertion; it starts with assert-true turned off and
 * serializes its parameters through the assertion's static writer, so both write identical XML.
 */
package com.obvelor.lisa.xml.xmldiff.assertion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.xml.ModuleXML;

import java.io.PrintWriter;

/**
 * The controller for this assertion
 */
public class GraphicalXMLDiffController extends DefaultAssertController
{
	@NonNls
	public static final String CLASS ="com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffController";
    /**
     * name of the type of assert made by instances of this assert
     */
    public static final String NAME = ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffController.str.0");
    
    /**
     * Construct it...
     */
    public GraphicalXMLDiffController()
    {
        // Off here, whereas the assertion factory turns it on for each assertion it builds.
        setAssertTrue(false);
    }

    public String getHelpString()
    {
        return ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffController.str.1");
    }

    public void writeSubXML(PrintWriter pw)
    {
        // When no diff options parameter exists, the shared writer first adds default options to
        // this parameter list, so writing also changes it.
        GraphicalXMLDiffAssertion.writeSubXML(pw, this.getCustomParameters());
    }
}
