/*
 * Editor for the send-receive step, typed to IbmMqSendReceiveOperation; it adds only a class-name
 * constant.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStepEditor;

public class IbmMqSendReceiveStepEditor
    extends AbstractSendReceiveStepEditor<IbmMqSendReceiveOperation>
{
    public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqSendReceiveStepEditor";
}
