package com.ca.sv.opaque;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

/**
 * VSNode controller that acts as a facade to the real real VSNode.
 */
public final class OpaquePayloadStepController extends StepDelegateController<OpaquePayloadStep> {

    @NonNls
    public static final String CLASS = "com.ca.sv.opaque.OpaquePayloadStepController";

    // name to show in the editor
    private static final String EDITOR_NAME = ModuleVSE.resources.get(CLASS + ".editorname");

    /**
     * Small icon.
     */
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    /**
     * Large icon.
     */
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    /**
     * Editor name.
     */
    public String getEditorName() {
        return OpaquePayloadStepController.EDITOR_NAME;
    }

    /**
     * Help string.
     */
    public String getHelpString() {
        return ModuleVSE.resources.get(CLASS + ".helpstring");
    }

    /**
     * Create the REAL VSNode this controller is a proxy for.
     */
    @Override
    protected OpaquePayloadStep createImpl() {
        // Think time and the next-node link are set on this controller, not on the new step.
        final OpaquePayloadStep impl = new OpaquePayloadStep();
        this.setThinkTime(0, 0);
        // Next node is the controller itself, so the step loops back to answer the next request.
        this.setNextNode(this);
        return impl;
    }

    /**
     * Define what variables we're putting out.
     */
    @Override
    @SuppressWarnings({"unchecked", "JavaDoc"})
    public void subFillPropsSet(final Collection set) {
        // These names must match what OpaquePayloadStep sets in test state so that later steps can
        // offer them as properties.
        super.subFillPropsSet(set);

        // specific stuff
        set.add("lisa.vse.image.response");
        set.add("lisa.vse.response");
        set.add("lisa.vse.tracked.stateless.info");
        set.add("lisa.vse.tracked.response.info");
    }
}
