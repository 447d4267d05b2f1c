/*
 * Binds the generic respond-step editor to the IBM MQ multi-send operation and adds only a
 * class-name constant.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.messaging.vse.AbstractVseRespondStepEditor;

public class IbmMqVseRespondStepEditor extends AbstractVseRespondStepEditor<IbmMqMultiSendOperation> {
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseRespondStepEditor";
}
