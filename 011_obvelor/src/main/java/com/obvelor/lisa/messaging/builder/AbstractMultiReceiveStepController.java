/*
 * Timeout-operation step controller typed to multi-receive steps, adding no behaviour of its own.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStepController;

public abstract class AbstractMultiReceiveStepController<S extends AbstractMultiReceiveStep<?>> 
    extends AbstractTimeoutOperationStepController<S> 
{

}
