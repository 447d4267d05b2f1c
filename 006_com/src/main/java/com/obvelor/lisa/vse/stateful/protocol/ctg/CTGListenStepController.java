package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

public final class CTGListenStepController extends StepDelegateController<CTGListenStep> {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    @NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGListenStepController";

    @NonNls private static final String EDITOR_NAME = ModuleVSE.resources.get("CTGListenStepController.Editor.Name");

    public Icon getSmallIcon() {
        return ModuleVSE.resources.getIcon("CTGListenStepController.Icon.Small");
    }

    public Icon getLargeIcon() {
        return ModuleVSE.resources.getIcon("CTGListenStepController.Icon.Large");
    }

    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return ModuleVSE.resources.get("CTGListenStepController.Help");
    }

    @Override
    protected CTGListenStep createImpl() {
        CTGListenStep rc = new CTGListenStep();

        // Listen steps start without think time and loop back to themselves for the next request.
        setThinkTime(0, 0);
        setNextNode(this);

        return rc;
    }

    @Override
    public void subFillPropsSet(Collection<String> set) {
        super.subFillPropsSet(set);
        // Declares the state keys the step writes, so they appear among the available properties.
        set.add(CTGListenStep.CURRENT_INTEREST_PROPERTY);
        set.add(CTGListenStep.CURRENT_INTERACTION_PROPERTY);
        set.add("lisa.vse.request");
    }
}
