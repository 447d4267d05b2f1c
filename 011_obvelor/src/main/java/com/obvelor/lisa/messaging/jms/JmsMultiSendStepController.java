/*
 * Controls the JMS multi-send step. createImpl gives AbstractMultiSendStepController a new
 * JmsMultiSendStep, and the other methods report the editor name and the localized help text.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStepController;

public class JmsMultiSendStepController
    extends AbstractMultiSendStepController<JmsMultiSendStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsMultiSendStepController";
    /**
     * Holds the simple name of JmsMultiSendStepEditor, and getEditorName returns it unchanged.
     */
    @NonNls
    public static final String NAME = "JmsMultiSendStepEditor";

    /**
     * {@inheritDoc}
     */
    @Override
    protected JmsMultiSendStep createImpl() {
        return new JmsMultiSendStep();
    }

    /**
     * {@inheritDoc}
     */
    public String getEditorName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.multisend");
    }
}
