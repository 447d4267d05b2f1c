/*
 * Binds the generic multi-receive step editor to JmsMultiReceiveOperation. CLASS is the value the
 * step's @Step annotation names as its editor.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStepEditor;

public class JmsMultiReceiveStepEditor
    extends AbstractMultiReceiveStepEditor<JmsMultiReceiveOperation> {

    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsMultiReceiveStepEditor";
}
