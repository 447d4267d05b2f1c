/*
 * Editor for the JMS VSE listen step, bound to the JMS multi-receive operation type.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation;

public class JmsVseListenStepEditor
        extends
        AbstractVseListenStepEditor<JmsMultiReceiveOperation>
{
    public static final String CLASS = "com.obvelor.lisa.messaging.vse.JmsVseListenStepEditor";
}
