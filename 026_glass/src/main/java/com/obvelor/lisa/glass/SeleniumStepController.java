package com.obvelor.lisa.glass;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

/**
 * This class does changes driven by user interaction with the Editor. It manipulates the test node.
 */
public class SeleniumStepController extends StepDelegateController<SeleniumStep> {
    @NonNls
    public final static String copyrightNotice = "Copyright 2014 Sample Corp.  All rights reserved";

    @NonNls
    public final static String CLASS = "com.obvelor.lisa.glass.SeleniumStepController";

    public SeleniumStepController() {
    }

    /**
     * Strings used (if any) in various subsequent methods.
     *
     * @return The default help message for this node
     */
    public String getHelpString() {
        return GlassModule.resources.get("com.obvelor.lisa.glass.selenium.step.description");
    }

    /**
     * This is the test node we manage.
     *
     * @return create the right node type
     */
    protected SeleniumStep createImpl() {
        return new SeleniumStep();
    }

    /**
     * The display name of the editor for this controller.
     *
     * @return the name of the appropriate editor
     */
    public String getEditorName() {
        return GlassModule.resources.get("com.obvelor.lisa.glass.selenium.step.name");
    }

    /**
     * Building the graph. Called to query this action for secondary links other than its default
     * 'next step' link that its base class will pick up already. This must be added to
     * stepConnections when it is found.
     *
     * @param stepConnections the collection being built
     */
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        // The onError target is exposed as an alternate link, so the graph draws it and tracks
        // renames and deletions of it.
        StepConnection.alternate(getName(), getStep().onError, GlassModule.resources.get("com.obvelor.lisa.glass.selenium.on.step.fail"), this, stepConnections);
    }

    /**
     * We control this step, it is calling us. Either change or remove the step.
     *
     * @param connection the connection that changed
     * @param newTargetStep if null, then this is a deletion, otherwise a modification
     */
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);
        // ON_ERROR connections are left to the base class; only ALTERNATE changes affect onError.
        if (connection.getType() == StepConnectionType.ON_ERROR) {
            // nothing to do here
            return;
        }
        if (connection.getType() == StepConnectionType.ALTERNATE) {
            // update the onError variable
            getStep().onError = newTargetStep;
            ((SeleniumStepEditor)getEditor()).setOnError(newTargetStep);
            return;
        }
    }

    /**
     * Change the name of a step this step uses, or references. This occurs when the model call us out on
     * nameStepChanged.
     *
     * @param oldName the previous step name
     * @param newName the new step name
     */
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);
        // The onError target is renamed only when it matches exactly, in case, the step being
        // renamed.
        if (oldName.equals(getStep().onError)) {
            getStep().onError = newName;
        }
    }
}
