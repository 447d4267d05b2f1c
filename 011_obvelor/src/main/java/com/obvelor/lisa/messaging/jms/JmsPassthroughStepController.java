/*
 * Controller for JMS passthrough steps. The shared passthrough controller calls it to create a
 * step and to get the editor name and the localized help text.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughStepController;

public class JmsPassthroughStepController extends AbstractPassthroughStepController<JmsPassthroughOperation, JmsPassthroughStep> {
	
	@NonNls public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsPassthroughStepController";
	/**
	 * NAME equals the simple name of JmsPassthroughStepEditor, and getEditorName returns it.
	 */
	@NonNls public static final String NAME = "JmsPassthroughStepEditor";
	

	/**
	 * Each call returns a new step that carries the static passthrough spec.
	 */
	@Override protected JmsPassthroughStep createImpl() { return new JmsPassthroughStep(); }
	
	/** {@inheritDoc} */
	public String getEditorName() { return NAME; }
	
	/** {@inheritDoc} */
    public String getHelpString() { return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.passthrough"); }
	
}
