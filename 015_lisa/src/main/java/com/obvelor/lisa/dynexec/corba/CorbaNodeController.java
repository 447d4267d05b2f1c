/*
 * Links the step editor to CorbaNode steps. It supplies icons, the editor name and help text from
 * ModuleLegacy resources, and the Java favorite filters. When a step is created, it also adds an
 * invocation assertion to the test node.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;

import java.util.Collection;

import javax.swing.Icon;

public class CorbaNodeController extends StepDelegateController<CorbaNode> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.dynexec.corba.CorbaNodeController";

    /**
     * Resolved once, when the class is loaded.
     */
    public static final String NAME  = ModuleLegacy.resources.get("corba.node.title"); //$NON-NLS-1$

    // key used for cache - same as CorbaNodeEditor.CacheKey
    public static final String COE_CACHE_KEY = "CorbaNodeEditor.CacheKey"; //$NON-NLS-1$

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.corbaNode");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.corbaNode.lg");
    }

    protected CorbaNode createImpl() {
        // The assertion is attached to the controller's test node before the new CorbaNode is
        // returned.
        AssertControllerBase.addInvocationAssert(getTestNode());
        return new CorbaNode();
    }

    public String getEditorName() {
        return NAME;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.corbanode"); //$NON-NLS-1$
    }

    public Collection getFavoriteFilters() {
        return FilterController.javaFavorites;
    }
}
