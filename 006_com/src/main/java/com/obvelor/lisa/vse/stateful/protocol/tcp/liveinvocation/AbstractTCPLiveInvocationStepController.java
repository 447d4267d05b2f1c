/*
 * Base controller for TCP live invocation steps. It supplies the help text, the small and large
 * icons and the default editor name. It also adds the step's TCP property names to the inherited
 * lists of properties referenced and set.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStepController;

import java.util.Collection;

import javax.swing.Icon;

public abstract class AbstractTCPLiveInvocationStepController<K extends TCPLiveInvocationStep> extends BaseLiveInvocationStepController<K> {
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
    @NonNls
    private static final String EDITOR_NAME = "TCPLiveInvocationStepEditor";
    private static final String HELP_STRING = ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepController.str.1");

	public String getHelpString() {
		return HELP_STRING;
	}


	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse");
	}


	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
	}


	public String getEditorName() {
		return EDITOR_NAME; //Default editor
	}


	/**
	 * Appends to the superclass entries: the transaction, the live invocation connection,
	 * timestamp and target, and both socket and connection timeouts.
	 */
	@Override
	public void subFillPropsReferenced(Collection<String> c) {
		super.subFillPropsReferenced(c);
		c.add("lisa.vse.tcp.current.transaction");
		c.add("lisa.vse.tcp.live.invocation.connection");
		c.add("lisa.vse.tcp.live.invocation.ts");
		c.add("lisa.vse.tcp.live.invocation.target");
		c.add("lisa.tcp.timeout.socket");
		c.add("lisa.tcp.timeout.connection");
		
	}


	/**
	 * The connection, target and timestamp names appear in both lists, since the step reads and
	 * writes them.
	 */
	@Override
	public void subFillPropsSet(Collection<String> c) {
		super.subFillPropsSet(c);
		c.add("lisa.vse.tcp.live.invocation.connection");
		c.add("lisa.vse.tcp.live.invocation.target");
		c.add("lisa.vse.tcp.live.invocation.ts");
	}



}
