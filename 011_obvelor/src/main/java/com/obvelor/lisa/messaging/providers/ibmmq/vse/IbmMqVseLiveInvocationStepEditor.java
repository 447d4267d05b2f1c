/*
 * Reuses the generic live-invocation editor unchanged for the IBM MQ passthrough step and adds
 * only a class-name constant.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.obvelor.lisa.messaging.vse.AbstractVseLiveInvocationStepEditor;

public class IbmMqVseLiveInvocationStepEditor extends AbstractVseLiveInvocationStepEditor {
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqVseLiveInvocationStepEditor";
}
