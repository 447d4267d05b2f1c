/*
 * Supplies the editor-side metadata for TCP respond steps: small and large icons, the editor name
 * and the help text, all read from resource bundles. It also reports that the step reads the
 * current TCP transaction state key. It is generic over the step type, so a concrete subclass
 * fixes which step it controls.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.respond;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Controller for the TCPRespond step
 */
@SuppressWarnings("nls")
public abstract class AbstractTCPRespondStepController<K extends TCPRespondStep> extends StepDelegateController<K> {

    /**
     * Looked up once when the class loads, so every controller instance shares the same editor
     * name.
     */
    private static final String EDITOR_NAME = ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.respond.TCPRespondStepController.str.0");

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.tcprespondstep");
    }

    @Override
    public void subFillPropsReferenced(Collection<String> string) {
        super.subFillPropsReferenced(string);
        // Declares the state key that TCPRespondStep reads its transaction from, so that key is
        // listed among the properties the step uses.
        string.add("lisa.vse.tcp.current.transaction");
    }
}
