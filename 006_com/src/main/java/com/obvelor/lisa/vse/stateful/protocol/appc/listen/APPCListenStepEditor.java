package com.obvelor.lisa.vse.stateful.protocol.appc.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.appc.APPCProtocolConfigurationEditor;
import com.obvelor.lisa.vse.stateful.protocol.appc.APPCStepEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;

public class APPCListenStepEditor extends CustomEditor {
	/**
	 * Fully qualified class name of this class. */

	@NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.appc.listen.APPCListenStepEditor";

	/** Child panel that edits the APPCProtocolConfiguration of the step */
	protected APPCProtocolConfigurationEditor configEditor;

	/** Child panel that handles when and how subsequent steps occur. */
	protected APPCStepEditor stepEditor;

	@Override
	public void display() {

		// Child panels are built lazily on first display; calling display() again reuses them.
		if (configEditor == null || stepEditor == null) {
			setup();
		}

		APPCListenStepController controller = (APPCListenStepController) getController();
		APPCListenStep step = controller.getStep();

		// extract endpoint value and set on editor
		configEditor.getEndpoint().setText(step.getConfig().getEndpointUnparsed());
		// extract if XML and set on editor
		stepEditor.getOutputAsXml().setSelected(!step.isOutputAsObject());
		// The dropdown list is refilled from the current test case nodes before the selection is
		// set, so the selected name can be found.
		stepEditor.getErrorStepDropdown().setList(controller.getTestCaseInfo().getNodes());
		// safeString turns a missing onError value into a string the dropdown accepts.
		stepEditor.getErrorStepDropdown().setCurrElement(StrUtil.safeString(step.getOnError()));
	}

	protected void setup() {
		setLayout(new ExpressionLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

		configEditor = new APPCProtocolConfigurationEditor();
		add(configEditor, "name = 'configEditor';place: rx = parent.rx");
		stepEditor = new APPCStepEditor();
		// Places the step panel 4 pixels below the bottom of the config panel.
		add(stepEditor, "name = 'stepEditor';y = configEditor.by + 4");
	}

	@Override
	public void save() {
		APPCListenStepController controller = (APPCListenStepController) getController();
		APPCListenStep step = controller.getStep();

		// Save the configuration values.
		step.getConfig().setEndpointUnparsed(configEditor.getEndpoint().getText());
		// Inverts the XML checkbox to match the step's object-output flag.
		step.setOutputAsObject(!stepEditor.getOutputAsXml().isSelected());
		step.setOnError(stepEditor.getErrorStepDropdown().getCurrentNodeName());
	}

	/**
	 * Checks if the editor contents are valid. if it returns a String, it can
	 * be used as a tooltip message where invalid data exists
	 * 
	 * @return error message, or null if the content is valid
	 */
	@Override
	public String isEditorValid() {
		// An empty endpoint is checked first, so its message shows even when the error step is
		// also invalid.
		if (StrUtil.isEmpty(configEditor.getEndpoint().getText()))
			return ModuleVSE.resources.get("APPCListenStepEditor.error.badendpoint", new String[0]);
		if (!stepEditor.getErrorStepDropdown().isNodeValid())
			return ModuleVSE.resources.get("APPCListenStepEditor.error.badonexception", new String[0]);
		return null;
	}

	public APPCProtocolConfigurationEditor getConfigEditor() {
		return configEditor;
	}

	public void setConfigEditor(APPCProtocolConfigurationEditor configEditor) {
		this.configEditor = configEditor;
	}

	public APPCStepEditor getStepEditor() {
		return stepEditor;
	}

	public void setStepEditor(APPCStepEditor stepEditor) {
		this.stepEditor = stepEditor;
	}

}
