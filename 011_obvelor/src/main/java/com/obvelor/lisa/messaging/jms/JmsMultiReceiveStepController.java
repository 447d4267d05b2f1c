/*
 * Controls the JMS multi-receive step. createImpl gives the generic controller base a new
 * JmsMultiReceiveStep, and the other methods supply the editor name and localized help text.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStepController;

public class JmsMultiReceiveStepController
    extends AbstractMultiReceiveStepController<JmsMultiReceiveStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsMultiReceiveStepController";
    @NonNls
    public static final String NAME = "JmsMultiReceiveStepEditor";

    @Override
    protected JmsMultiReceiveStep createImpl() {
        return new JmsMultiReceiveStep();
    }

    public String getEditorName() {
        return NAME;
    }

    public String getHelpString() {
        return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.multireceive");
    }
}
