/*
 * Links HttpRespondStep to its editor, icons and help text, and builds new step instances. It also
 * reports the transaction state key that the step reads, so that key counts among the properties
 * the step references.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import java.util.Collection;

import javax.swing.Icon;

public final class HttpRespondStepController extends StepDelegateController<HttpRespondStep>  {

    /** Info about how to load this object. */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.http.HttpRespondStepController";

    /** Key to the editor to use. */
    @NonNls
    private static final String EDITOR_NAME = "HttpRespondStepEditor";

    /** {@inheritDoc} */
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    /** {@inheritDoc} */
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    /** {@inheritDoc} */
    public String getEditorName() {
        return EDITOR_NAME;
    }

    /** {@inheritDoc} */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.httprespondstep");
    }

    /** {@inheritDoc} */
    protected HttpRespondStep createImpl() {
        // New steps start with zero think time, and this controller is set as its own next node.
        HttpRespondStep step = new HttpRespondStep();
        this.setThinkTime(0L, 0L);
        this.setNextNode(this);

        return step;
    }

    /** {@inheritDoc} */
    public void subFillPropsReferenced(Collection collection) {
        super.subFillPropsReferenced(collection);
        // This is the state key that HttpRespondStep.respond reads the current transaction from.
        collection.add("lisa.vse.http.current.transaction");
    }
}
