/*
 * Binds the timeout step controller to send/receive steps, adding no behaviour.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStepController;

public abstract class AbstractSendReceiveStepController<S extends AbstractSendReceiveStep<?>>
	extends AbstractTimeoutOperationStepController<S> 
{
}
