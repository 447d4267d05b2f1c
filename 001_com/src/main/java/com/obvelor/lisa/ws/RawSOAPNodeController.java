package com.obvelor.lisa.ws;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;

import java.util.Collection;

import javax.swing.Icon;

/**
 * This is the GUI controller for the raw SOAP node
 */
public class RawSOAPNodeController extends StepDelegateController<RawSOAPNode> {

    /** class name */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ws.RawSOAPNodeController";
    /** name */
    static final public String NAME = ModuleLegacy.resources.get("ws.node.title");

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.soap");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.soap.lg");
    }

    /**
     * making things
     * 
     * @return new one
     */
    @Override
    protected RawSOAPNode createImpl() {
        // Each editor instance creates a fresh step carrying the default SOAP 1.1 content type and
        // the SOAPAction and Accept headers.
        return new RawSOAPNode();
    }

    /**
     * favorites
     * 
     * @return xml filters
     */
    public Collection getFavoriteFilters() {
        // Raw SOAP responses are XML, so the shared XML filter favorites are offered.
        return FilterController.xmlFavorites;
    }

    /**
     * favorite assertions
     * 
     * @return the other favorite assertions
     */
    public Collection getFavoriteCheckResults() {
        // Assertion favorites come from the shared general list.
        return AssertControllerBase.otherFavorites;
    }

    /**
     * help text
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.rawsoapnode");
    }

    /**
     * editor name
     */
    public String getEditorName() {
        return NAME;
    }
}
