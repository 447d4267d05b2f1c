package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughStep;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughStepController;

/**
 * General controller for the VSE live invocation steps.
 *
 * @param <P> the operation type
 * @param <S> the step type
 */
@SuppressWarnings("RefusedBequest")
public abstract class AbstractVseLiveInvocationStepController<P extends AbstractPassthroughOperation<?, ?, ?, ?>, S extends AbstractPassthroughStep<P>> extends AbstractPassthroughStepController<P, S> {
    
}
