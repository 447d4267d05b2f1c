/*
 * Editor for the JMS VSE respond step, bound to the JMS multi-send operation type.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.messaging.jms.JmsMultiSendOperation;

public class JmsVseRespondStepEditor
        extends
        AbstractVseRespondStepEditor<JmsMultiSendOperation>
{
    public static final String CLASS = "com.obvelor.lisa.messaging.vse.JmsVseRespondStepEditor";
}
