/*
 * An editor for the JCo RFC respond step, built on the base respond step editor. display and save
 * each fetch the step from the controller and pass it to the base class, which does the work. Only
 * the title resource key is specific to this step.
 */
package com.ca.sv.protocol.jcorfc.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcRespondStepEditor extends BaseRespondStepEditor {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoRfcRespondStepEditor.class);
    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcorfc.respond.JcoRfcRespondStepEditor";
    @NonNls
    public static final String TITLE_RESOURCE_KEY = "vse.protocol.jcorfc.respond.JcoRfcRespondStepEditor.title";

    @Override
    protected String getTitleResourceName() {
        return TITLE_RESOURCE_KEY;
    }

    @Override
    public void display() {
        // The cast holds only when this editor is paired with JcoRfcRespondStepController, as the
        // step's annotation sets up.
        JcoRfcRespondStepController controller = (JcoRfcRespondStepController) getController();
        JcoRfcRespondStep step = controller.getStep();
        controller.getTestCaseInfo().getTestExec();
        super.display(step);
    }

    @Override
    public void save() {
        JcoRfcRespondStepController controller = (JcoRfcRespondStepController) getController();
        JcoRfcRespondStep step = controller.getStep();
        super.save(step);
    }
}
