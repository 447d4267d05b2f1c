/*
 * Editor for JMS passthrough steps that adds nothing to the shared passthrough editor except
 * fixing its operation type.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.messaging.builder.AbstractPassthroughStepEditor;

public class JmsPassthroughStepEditor extends AbstractPassthroughStepEditor<JmsPassthroughOperation> {

	public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsPassthroughStepEditor";

	public JmsPassthroughStepEditor() {
		super();
	}
	
	/**
	 * Both panel flags are passed unchanged to the superclass constructor.
	 */
	public JmsPassthroughStepEditor(boolean showRequestPanels, boolean showResponsePanel) {
		super(showRequestPanels, showResponsePanel);
	}
	
	
}
