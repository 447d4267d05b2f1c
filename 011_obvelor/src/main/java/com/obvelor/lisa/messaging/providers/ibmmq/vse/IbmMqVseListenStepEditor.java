/*
 * Binds the generic listen-step editor to the IBM MQ multi-receive operation and adds only a
 * class-name constant.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.messaging.vse.AbstractVseListenStepEditor;

public class IbmMqVseListenStepEditor extends AbstractVseListenStepEditor<IbmMqMultiReceiveOperation> {
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseListenStepEditor";
}
