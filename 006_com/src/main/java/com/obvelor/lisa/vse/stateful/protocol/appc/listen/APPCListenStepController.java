package com.obvelor.lisa.vse.stateful.protocol.appc.listen;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Controller for APPCListenStep; it also adds the step's two state keys to the property set.
 */
public class APPCListenStepController extends StepDelegateController<APPCListenStep> {
	/**
	 * Fully qualified class name of this class. */

	@NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.appc.listen.APPCListenStepController";

	/** Name of editor GUI panel */
	@NonNls private static final String EDITOR_NAME = "APPCListenStepEditor";

	/** Help string */
	private static final String HELP_STRING = ModuleVSE.resources.get( "APPCListenStep.help", new String[0]);
	
	public String getHelpString() {
		return HELP_STRING;
	}

	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg", new Object[0]);
	}

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse", new Object[0]);
	}

	public String getEditorName() {
		return EDITOR_NAME;
	}


	@Override
	protected APPCListenStep createImpl() {
		APPCListenStep step = new APPCListenStep();
		// we set thinktime to 0 to disable initial thinktime
		setThinkTime(0L, 0L);
		// The default next node is this step itself, so the listener loops back to wait for the
		// next request.
		setNextNode(this);
		return step;
	}


	/**
	 * Fills the set of properties.
	 * 
	 * @param c
	 *            the collection to add to.
	 */
	@Override
	public void subFillPropsSet(Collection<String> c) {
		super.subFillPropsSet(c);
		// These keys match what APPCListenStep.setTestExecProps stores, so later steps can see
		// them.
		c.add(APPCListenStep.CURRENT_TXN_ENDPOINT);
		c.add(APPCListenStep.CURRENT_PENDING_REQ);
	}

}
