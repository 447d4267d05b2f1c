/*
 * Controller for the XML-to-object step: it creates new XML2ObjectNode instances for its delegate
 * base class and supplies the step's title, small and large icons and help text from the legacy
 * module's resources.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

public class XML2ObjectNodeController extends StepDelegateController<XML2ObjectNode> {

	@NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.XML2ObjectNodeController";
	
	/**
	 * Resolved once when the class loads, so the title follows the resources available at that
	 * time.
	 */
	public static final String NAME = ModuleLegacy.resources.get("xml2obj.node.title");
	
	public XML2ObjectNodeController() { }

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.xml2objNode");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.xml2objNode.lg");
    }

    @Override
    protected XML2ObjectNode createImpl() {
        return new XML2ObjectNode();
    }

	public String getEditorName() {
		return NAME;
	}

	public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.xml2objnode");
	}	
}
