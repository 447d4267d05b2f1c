/*
 * Controller for the XML diff assertion. It supplies the editor title and help text from module
 * resources, and it writes the assertion's XML by passing its custom parameters to
 * AssertXMLDiff.writeSubXML.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DefaultAssertController;

import java.io.PrintWriter;

public class AssertXMLDiffController extends DefaultAssertController {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.AssertXMLDiffController";
    public static final String NAME = ModuleLegacy.resources.get("editor.xmldiff.title");

    public String getHelpString() {
        return ModuleLegacy.resources.get("editor.xmldiff.help");
    }

    public void writeSubXML(PrintWriter pw) {
        AssertXMLDiff.writeSubXML(pw, getCustomParameters());
    }
}
