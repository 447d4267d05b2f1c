/*
 * Supplies the MQ-specific parts of the shared messaging pass-through controller: a key for its
 * step instance, a factory for MQPassThroughStep, and the editor name and help text.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughController;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughStep;

public class MQPassThroughController extends MessagingPassThroughController {
    /**
     * Built from the step class's fully qualified name plus ".key", so it differs from keys built
     * the same way for other step classes.
     */
    public static final String STEP_INSTANCE_KEY = MQPassThroughStep.class.getName() + ".key";

    @Override
    protected String getStepInstanceKey() {
        return STEP_INSTANCE_KEY;
    }

    @Override
    protected MessagingPassThroughStep createStepInstance() {
        return new MQPassThroughStep();
    }

    public String getEditorName() {
        return "MqPassthroughEditor";
    }

    public String getHelpString() {
        return Strings.get("gui.help.editor.nodes.mqpassthroughstep");
    }

}
