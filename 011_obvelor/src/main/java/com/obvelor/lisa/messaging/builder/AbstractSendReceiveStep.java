/*
 * A timeout-aware step around a send/receive operation spec that owns a private copy of that spec.
 * When the receive operation ran in prepare-only mode, response handling is skipped.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStep;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

public abstract class AbstractSendReceiveStep<SR extends AbstractSendReceiveOperation<?,?,?,?>> 
	extends AbstractTimeoutOperationStep<SR> 
{
    private SpecOperation<?,SR> operation;
    

    public AbstractSendReceiveStep(final SpecOperation<?,SR> operationSpec) {
		// Copies only metadata from the template, so each step holds its own spec object rather
		// than the shared template.
		this.operation = (SpecOperation<?,SR>)operationSpec.cloneMetaData();
	}

    
    
    public SpecOperation<?,SR> getOperation() {
		return this.operation;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		final AbstractSendReceiveStep<SR> clone = (AbstractSendReceiveStep<SR>)super.clone();
		// The clone gets fresh metadata and then a copy of the value, so clone and original never
		// share one spec object.
		clone.operation = (SpecOperation<?,SR>)this.operation.cloneMetaData();
		this.operation.copyValueTo(clone.operation);
		return clone;
	}

	
	
    @Override
    protected void handleResponse(
    		AssetContext context, 
    		TestExec testExec, 
    		SR operation, 
    		Object response,
    		ProgressCallback progress
    ) throws LisaException 
    {
    	// a send-only operation has no receive operation
    	MessagingReceiveOperation<?,?> receiveOperation = ((AbstractSendReceiveOperation<?,?,?,?>)getOperation().getOperation()).getReceiveOperation();
    	// The receive operation is read from this step's own spec, not from the operation
    	// argument. A send-only operation (null receive) gets normal response handling.
    	if (receiveOperation != null && receiveOperation.isPrepareOnly())
    		return;
		super.handleResponse(context, testExec, operation, response, progress);
    }
}
