/*
 * Editor for the multi-receive step, fixing the base editor's operation type to
 * IbmMqMultiReceiveOperation.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStepEditor;

public class IbmMqMultiReceiveStepEditor extends AbstractMultiReceiveStepEditor<IbmMqMultiReceiveOperation>
{
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiReceiveStepEditor";
}
