/*
 * Adapts the generic messaging pass-through controller to JMS by supplying its step-instance key
 * and a factory that returns a new JmsPassThroughStep, plus the editor name and localized help
 * text.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughController;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingPassThroughStep;

public class JmsPassThroughController extends MessagingPassThroughController {
    /**
     * Built from the step class's fully qualified name plus ".key".
     */
    public static final String STEP_INSTANCE_KEY = JmsPassThroughStep.class.getName() + ".key";

    @Override
    protected String getStepInstanceKey() {
        return JmsPassThroughController.STEP_INSTANCE_KEY;
    }

    @Override
    protected MessagingPassThroughStep createStepInstance() {
        return new JmsPassThroughStep();
    }

    public String getEditorName() {
        return "JmsPassthroughEditor";
    }

    public String getHelpString() {
        // The text comes from Strings, looked up by this key.
        return Strings.get("gui.help.editor.nodes.jmspassthroughstep");
    }
}
