/*
 * Step delegate controller typed to multi-send steps, with no behaviour of its own.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.StepDelegateController;

public abstract class AbstractMultiSendStepController<S extends AbstractMultiSendStep<?>> 
    extends StepDelegateController<S> 
{
    
}
