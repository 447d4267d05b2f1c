/*
 * Controller for JMS send/receive steps. The shared send/receive controller calls it to create a
 * new step and to get the editor name and the help text.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStepController;

public class JmsSendReceiveStepController extends AbstractSendReceiveStepController<JmsSendReceiveStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsSendReceiveStepController";
    @NonNls
    public static final String NAME = "JmsSendReceiveStepEditor";

    @Override
    protected JmsSendReceiveStep createImpl() {
        // Returns a new step each time, built with the static send/receive spec.
        return new JmsSendReceiveStep();
    }

    /** {@inheritDoc} */
    public String getEditorName() {
        // NAME equals the simple name of JmsSendReceiveStepEditor.
        return NAME;
    }

    /** {@inheritDoc} */
    public String getHelpString() {
        // Uses the same help key as descriptionKey in the @Step annotation of JmsSendReceiveStep.
        return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.sendreceive");
    }


}
