package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.util.Collection;

import javax.swing.Icon;

final public class VSTrackingStepController extends StepDelegateController<VSTrackingStep> {
    @NonNls
	final public static String CLASS = "com.obvelor.lisa.vse.stateful.VSTrackingStepController";
	
    @NonNls
	private static final String EDITOR_NAME = "VSTrackingStepEditor";

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse");
	}      
	
	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
	}
	
	public String getEditorName() { return EDITOR_NAME; }
	
	@Override
	public String getHelpString() { return ModuleLegacy.resources.get("gui.help.editor.nodes.vstrackingstep"); }
	
	@Override
	protected VSTrackingStep createImpl() { 
		final VSTrackingStep ret = new VSTrackingStep(); 

		// The step is configured with no think time and made to continue to the next node by
		// default.
		setThinkTime(0, 0);
		setNextNode(this);
		
		return ret;
	}

	@Override
	public boolean isEditorCompact() { return true; }
	
	/**
	 * Add the properties the step could possibly reference to the set of
	 * referenced properties.
	 * 
	 * @param props the set of referenced properties
	 */
	@Override
	public void subFillPropsReferenced(final Collection<String> props) {
		// The step is null until one is created or loaded, so nothing beyond the superclass
		// entries is reported then.
		final VSTrackingStep step = getStep();
		
		super.subFillPropsReferenced(props);
		if (step != null) {
			final String imageProp = step.getImageResponseProperty();
			final String liveProp = step.getLiveResponseProperty();
			
			props.add(VSTrackingStep.TRACKED_STATELESS_CONTEXT_PROPERTY);
			props.add(VSTrackingStep.TRACKED_RESPONSE_PROPERTY);
			// The execution mode is read under this property name, so it is listed with the state
			// objects execute pulls from the test.
			props.add("lisa.vse.execution.mode");
			// Empty names are skipped because execute reads no live property when its name is
			// empty.
			if (!StrUtil.isEmpty(imageProp)) { props.add(imageProp); }
			if (!StrUtil.isEmpty(liveProp)) { props.add(liveProp); }
		}
	} // end subFillPropsReferenced
	
	/**
	 * Add the response property to the set of properties set by this step
	 * @param props the set of properties that will be set by this step
	 */
	@Override
	public void subFillPropsSet(final Collection<String> props) {
		
		final VSTrackingStep step = getStep();
		super.subFillPropsSet(props);

		if (step != null) {
			// Reported whenever a step exists, although execute sets it only in validation or
			// learning mode with a live response.
			props.add("lisa.vse.response");
		}
	}
}
