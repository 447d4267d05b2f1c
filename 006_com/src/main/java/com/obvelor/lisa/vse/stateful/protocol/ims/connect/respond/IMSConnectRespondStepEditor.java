/*
 * Edits an IMS Connect respond step by fetching it from the controller and handing it to the base
 * editor's display and save logic, supplying its own title resource key.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

/**
 * Editor for the IMS Connect respond Steps
 */
public class IMSConnectRespondStepEditor extends BaseRespondStepEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond.IMSConnectRespondStepEditor";

    @Override
    protected String getTitleResourceName() {
        return "IMSConnectRespondStepEditor.title";
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    public void display() {
        // The cast throws ClassCastException if this editor is attached to any other controller
        // type, and save relies on the same cast.
        final IMSConnectRespondStepController c = (IMSConnectRespondStepController) getController();
        final IMSConnectRespondStep m = c.getStep();
        super.display(m);
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    public void save() {
        final IMSConnectRespondStepController c = (IMSConnectRespondStepController) getController();
        final IMSConnectRespondStep m = c.getStep();
        super.save(m);
    }
}
