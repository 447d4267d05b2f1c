/*
 * Reuses the listen editor's two panels for a live invocation step and adds a lookup-step dropdown
 * below them. Its display, save and isEditorValid replace the parent versions entirely instead of
 * extending them. Target host and port are shown and saved, while the listen port field is
 * disabled and is neither filled nor read. Both the on-error and the lookup dropdowns are filled
 * from the test case's nodes.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;

/**
 * The Class DrdaLiveInvocationStepEditor.
 */
public class DrdaLiveInvocationStepEditor extends DrdaListenStepEditor
{

	/** The Constant CLASS. */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaLiveInvocationStepEditor" ;
	
	/** The lookup step. */
	private NodeListDropdown lookupStep ;


	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepEditor#display()
	 */
	@Override
	public void display()
	{
		// This calls the overridden setup below, so lookupStep is created on the same first call
		// as the panels; without that, the lookupStep calls further down would have no dropdown to
		// use.
		if(configEditor == null || stepEditor == null) {
			setup() ;
		}
		
		DrdaLiveInvocationStepController controller = (DrdaLiveInvocationStepController) getController() ;
		DrdaLiveInvocationStep step = controller.getStep() ;
		
		// The field is only disabled; its text is neither set here nor saved.
		configEditor.getListenPort().setEnabled(false) ;
		configEditor.getTargetHost().setText(step.getTargetServer()) ;
		configEditor.getTargetPort().setText(step.getTargetPort()) ;
		configEditor.getDb2IpAddress().setText(step.getDb2IpAddress()) ;
		configEditor.getLisaIpAddress().setText(step.getLisaIpAddress()) ;
		configEditor.getStoredProcParamDelimiter().setText(step.getStoredProcParamDelimiter()) ;
		
		stepEditor.getOutputAsXml().setSelected(!step.isOutputAsObject()) ;
		stepEditor.getErrorStepDropdown().setList(controller.getTestCaseInfo().getNodes()) ;
		stepEditor.getErrorStepDropdown().setCurrElement(StrUtil.safeString(step.getOnError())) ;
		
		// This uses the same node list as the error dropdown, and again the list is set before the
		// current element.
		lookupStep.setList(controller.getTestCaseInfo().getNodes()) ;
		lookupStep.setCurrElement(StrUtil.safeString(step.getLookupStep()));
	}


	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepEditor#setup()
	 */
	@Override
	protected void setup()
	{
		// This must run first: the label's layout uses stepEditor.by + 4, and the dropdown then
		// takes lsLabel's x, y and height, so both panels must already be added.
		super.setup() ;
		
		lookupStep = new NodeListDropdown(true, true);
		// The label width is at least configEditor's widest label, so it lines up with the panel
		// labels above it.
		add(new LisaLabel(ModuleVSE.resources.get("TCPLiveInvocationStepEditor.Lookup.Step", new String[0])),
		    "name = 'lsLabel'; w = max(w, " + configEditor.getMaxLabelWidth() + "); y = stepEditor.by + 4; h = max(h, ls.h)");
		add(lookupStep, "name = 'ls'; x = lsLabel.rx + 4; y = lsLabel.y; h = lsLabel.h; place: rx = parent.rx");
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepEditor#save()
	 */
	@Override
	public void save()
	{
		DrdaLiveInvocationStepController controller = (DrdaLiveInvocationStepController) getController() ;
		DrdaLiveInvocationStep step = controller.getStep() ;
		
		step.setTargetServer(configEditor.getTargetHost().getText()) ;
		step.setTargetPort(configEditor.getTargetPort().getText()) ;
		step.setDb2IpAddress(configEditor.getDb2IpAddress().getText()) ;
		step.setLisaIpAddress(configEditor.getLisaIpAddress().getText()) ;
		step.setStoredProcParamDelimiter(configEditor.getStoredProcParamDelimiter().getText()) ;

		step.setOutputAsObject(!stepEditor.getOutputAsXml().isSelected());
		step.setLookupStep(lookupStep.getCurrentNodeName());
		step.setOnError(stepEditor.getErrorStepDropdown().getCurrentNodeName()) ;
	}

	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepEditor#isEditorValid()
	 */
	@Override
	public String isEditorValid()
	{
		// The target port is checked here because this editor saves it, and there is no listen
		// port check because that field is disabled; the first failing field decides the message,
		// and null means valid.
		if(StrUtil.isEmpty(configEditor.getTargetHost().getText())) {
			return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.target.server", new String[0]) ;
		}
		
		if(StrUtil.isEmpty(configEditor.getTargetPort().getText())) {
			return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.target.port", new String[0]) ;
		}
		
		if(StrUtil.isEmpty(configEditor.getDb2IpAddress().getText())) {
			return ModuleLegacy.resources.get("vse.drda.listen.editor.bad.db2.ip.address", new String[0]) ;
		}
		
		if(StrUtil.isEmpty(configEditor.getLisaIpAddress().getText())) {
			return ModuleLegacy.resources.get("vse.drda.listen.editor.bad.lisa.ip.address", new String[0]) ;
		}
		
		if(!stepEditor.getErrorStepDropdown().isNodeValid()) {
			return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.on.exception", new String[0]) ;
		}
		
		return null ;
	}
	
}
