package com.obvelor.lisa.ws;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

/**
 * A wrapper around WSDLNode allowing it to be used as an editable component.
 */
public class WSDLNodeController extends StepDelegateController<WSDLNode> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ws.WSDLNodeController";

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.wsNode");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.wsNode.lg");
    }

    @Override
    protected WSDLNode createImpl() {
        return new WSDLNode();
    }

    public String getEditorName() {
        return ModuleWS.resources.get("com.obvelor.lisa.ws.WSDLNode.name");
    }
}
