/*
 * Defines the JMS version of the passthrough step. It ties the shared passthrough step logic to
 * JmsPassthroughOperation by handing one static operation spec to the superclass.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughStep;

import javax.jms.Message;

public class JmsPassthroughStep extends AbstractPassthroughStep<JmsPassthroughOperation> {
	

	/**
	 * Spec Operation definition for Passthrough Operation.
	 */
	public static final SpecOperation<Message, JmsPassthroughOperation> SPEC_OPERATION_PASSTHROUGH = new SpecOperation<Message, JmsPassthroughOperation>("JmsPassthroughOperation", "javax.jms.Message", ModuleMessaging.resources.get("jms.operation.passthrough.name"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStep.str.0"), Spec.CATEGORY_BASIC, JmsPassthroughOperation.class);
	

	/** Empty constructor just passes the operation to the super-implementation. */
	public JmsPassthroughStep() {
		// Every instance gets the same static spec. Class initialization assigns it before any
		// constructor runs.
		super(SPEC_OPERATION_PASSTHROUGH);
	}
	
	
}
