/*
 * Edits a DrdaListenStep in two sub-panels. display builds the panels on first use, then copies
 * the step's values into them. save copies the field texts back onto the step but never reads the
 * target host or port. isEditorValid checks the fields in a fixed order and returns the message
 * for the first one that fails.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;

/**
 * The Class DrdaListenStepEditor.
 */
public class DrdaListenStepEditor extends CustomEditor
{

	/** The Constant CLASS. */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepEditor" ;
	
	/** The config editor. */
	protected DrdaConfigurationEditor configEditor ;
	
	/** The step editor. */
	protected DrdaStepEditor stepEditor ;

	
	@Override
	public void display()
	{
		// The panels are built lazily, once; setup is overridable, so a subclass's extra widgets
		// are built on this same first call.
		if(configEditor == null || stepEditor == null) {
			setup() ;
		}
		
		DrdaListenStepController controller = (DrdaListenStepController) getController() ;
		DrdaListenStep step = controller.getStep() ;
		
		configEditor.getListenPort().setText(step.getListenPort()) ;
		
		// The target host is always localhost
		configEditor.getTargetHost().setText("127.0.0.1") ;
		
		// The target port cannot be changed here
		configEditor.getTargetPort().setEnabled(false) ;
		// The field is both disabled and made read-only, and save never reads it.
		configEditor.getTargetPort().setEditable(false) ;
		configEditor.getDb2IpAddress().setText(step.getDb2IpAddress()) ;
		configEditor.getLisaIpAddress().setText(step.getLisaIpAddress()) ;
		configEditor.getStoredProcParamDelimiter().setText(step.getStoredProcParamDelimiter()) ;
		
		// The checkbox shows the inverse of outputAsObject: a step with outputAsObject true
		// appears with Output As XML cleared, and save applies the same inversion.
		stepEditor.getOutputAsXml().setSelected(!step.isOutputAsObject()) ;
		// The node list is loaded before the current element is set, so the selection is made
		// among the test case's present nodes.
		stepEditor.getErrorStepDropdown().setList(controller.getTestCaseInfo().getNodes()) ;
		stepEditor.getErrorStepDropdown().setCurrElement(StrUtil.safeString(step.getOnError())) ;
	}
	
	
	/**
	 * Setup.
	 */
	protected void setup()
	{
		setLayout(new ExpressionLayout()) ;
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4)) ;
		
		configEditor = new DrdaConfigurationEditor() ;
		// The configuration panel is added first because the step panel's layout expression places
		// it at configEditor.by + 4, below it.
		add(configEditor, "name = 'configEditor';place: rx = parent.rx") ;
		
		// The step panel is given the configuration panel's widest label width so both panels can
		// share one label column.
		stepEditor = new DrdaStepEditor(configEditor.getMaxLabelWidth()) ;
		add(stepEditor, "name = 'stepEditor';y = configEditor.by + 4; place: rx = parent.rx") ;
	}


	@Override
	public void save()
	{
		DrdaListenStepController controller = (DrdaListenStepController) getController() ;
		DrdaListenStep step = controller.getStep() ;
		
		step.setListenPort(configEditor.getListenPort().getText()) ;
		step.setDb2IpAddress(configEditor.getDb2IpAddress().getText()) ;
		step.setLisaIpAddress(configEditor.getLisaIpAddress().getText()) ;
		step.setStoredProcParamDelimiter(configEditor.getStoredProcParamDelimiter().getText()) ;

		step.setOutputAsObject(!stepEditor.getOutputAsXml().isSelected()) ;
		step.setOnError(stepEditor.getErrorStepDropdown().getCurrentNodeName()) ;
	}
	
	
	@Override
	public String isEditorValid()
	{
		if(StrUtil.isEmpty(configEditor.getTargetHost().getText())) {
			return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.target.server", new String[0]) ;
		}
		
		if(!stepEditor.getErrorStepDropdown().isNodeValid()) {
			return ModuleLegacy.resources.get("vse.tcp.live.invocation.editor.bad.on.exception", new String[0]) ;
		}
		
		if(StrUtil.isEmpty(configEditor.getDb2IpAddress().getText())) {
			return ModuleLegacy.resources.get("vse.drda.listen.editor.bad.db2.ip.address", new String[0]) ;
		}
		
		if(StrUtil.isEmpty(configEditor.getLisaIpAddress().getText())) {
			return ModuleLegacy.resources.get("vse.drda.listen.editor.bad.lisa.ip.address", new String[0]) ;
		}
		
		if(StrUtil.isEmpty(configEditor.getListenPort().getText())) {
			return ModuleLegacy.resources.get("vse.tcp.listen.editor.bad.listen.port", new String[0]) ;
		}
		
		if(!stepEditor.getErrorStepDropdown().isNodeValid()) {
			return ModuleLegacy.resources.get("vse.tcp.listen.editor.bad.on.exception", new String[0]) ;
		}
		
		return null ;
	}


	/**
	 * Gets the config editor.
	 *
	 * @return the config editor
	 */
	public DrdaConfigurationEditor getConfigEditor()
	{
		return configEditor;
	}


	/**
	 * Sets the config editor.
	 *
	 * @param configEditor the new config editor
	 */
	void setConfigEditor(DrdaConfigurationEditor configEditor)
	{
		// Package-private, so only classes in this package can replace the panel; display rebuilds
		// both panels through setup if either one is null.
		this.configEditor = configEditor;
	}


	/**
	 * Gets the step editor.
	 *
	 * @return the step editor
	 */
	public DrdaStepEditor getStepEditor()
	{
		return stepEditor;
	}


	/**
	 * Sets the step editor.
	 *
	 * @param stepEditor the new step editor
	 */
	void setStepEditor(DrdaStepEditor stepEditor)
	{
		this.stepEditor = stepEditor;
	}
	
}
