package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStepController;

/**
 * Controller for VSE listen steps
 *
 */
@SuppressWarnings("RefusedBequest")
public abstract class AbstractVseListenStepController<S extends AbstractVseListenStep<?>> extends AbstractTimeoutOperationStepController<S> {
}
