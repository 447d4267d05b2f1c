/*
 * Editor for JMS send/receive steps. Its panels and behaviour all come from the shared
 * send/receive editor, typed to JmsSendReceiveOperation.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStepEditor;

public class JmsSendReceiveStepEditor extends AbstractSendReceiveStepEditor<JmsSendReceiveOperation> {

    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsSendReceiveStepEditor";
}
