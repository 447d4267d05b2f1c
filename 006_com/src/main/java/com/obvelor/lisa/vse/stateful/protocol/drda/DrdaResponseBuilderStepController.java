package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import javax.swing.Icon;

/**
 * This {@link com.obvelor.lisa.StepController} is responsible for providing
 * general configuration feature for {@link DrdaResponseBuilderStep} from
 * the script editor UI.
 * 
 * @see com.obvelor.lisa.StepController
 * @see DrdaResponseBuilderStep
 * @see DrdaResponseBuilderStepEditor
 */
public class DrdaResponseBuilderStepController
	extends StepDelegateController<DrdaResponseBuilderStep> {

	/** The class attribute. */
	@NonNls public static final String CLASS =
		"com.obvelor.lisa.vse.stateful.protocol.drda.DrdaResponseBuilderStepController";

	/** The editor name for the {@link DrdaResponseBuilderStep}. */
	private static final String EDITOR_NAME = ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaResponseBuilderStepController.str.0");

	/**
	 * The brief help documentation of {@link DrdaResponseBuilderStep}
	 * describing the intention and usage of the step.
	 * 
	 * @see DrdaResponseBuilderStepController#getHelpString()
	 */
	private static final String HELP_STRING =
		ModuleLegacy.resources.get("vse.drda.response.builder.step.help.string");

	// ///////////////////////////////////////////////////////////////////////
	// StepController overrides
	// ///////////////////////////////////////////////////////////////////////
	@Override
	public String getHelpString() {
		// The help text is loaded once at class load from the legacy module resources.
		return HELP_STRING;
	}

	/**
	 * @return a new {@link DrdaResponseBuilderStep} instance
	 */
	@Override
	protected DrdaResponseBuilderStep createImpl() {
		// Each call returns a new, unconfigured step, because the step holds no settings.
		return new DrdaResponseBuilderStep();
	}

	@Override
	public String getEditorName() {
		return EDITOR_NAME;
	}
	
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse");
	}
	
	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
	}

}
