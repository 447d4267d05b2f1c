/*
 * Edits an IMS Connect listen step through two stacked panels: a shared IMS Connect configuration
 * panel and a step panel for output form and error step. display builds the panels on first use,
 * copies the step's values in and disables the fields a listener does not use. save copies the
 * listen port, format file, character set, output form, error step and SSL settings back to the
 * step. The panels are protected fields so the live invocation editor can reuse this layout.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSCharacterSet;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectStepEditor;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.record.IMSConnectConfigurationEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;

public class IMSConnectListenStepEditor extends CustomEditor {

    /** Class as a define String. */
    @NonNls
    public static final String      CLASS = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen.IMSConnectListenStepEditor";
    /**
     * Both panels stay null until setup runs, and display uses that as its first-time check.
     */
    protected IMSConnectConfigurationEditor configEditor;
    protected IMSConnectStepEditor stepEditor;

	@Override
	public void display() {
		if (configEditor==null || stepEditor==null) {
			setup();
		}
   		IMSConnectListenStepController controller = (IMSConnectListenStepController)getController();
   		IMSConnectListenStep step = controller.getStep();
		
   		// The port is shown as stored, so a property token such as ${portProperty} appears
   		// unexpanded.
   		configEditor.getListenPort().setText(step.getListenPortUnparsed());

   		//Disable some configEditor fields for listener.
   		configEditor.getTargetHost().setEnabled(false);
   		configEditor.getTargetPort().setEnabled(false);
   		configEditor.getImsFormatFile().setSelectedItem(step.getImsFormatFileUnparsed());
   		configEditor.getImsFormatFile().setEnabled(false);
   		// The stored character set name is mapped back to an IMSCharacterSet so the combo box can
   		// select the matching entry; save reverses this with getName.
   		configEditor.getImsCharacterSet().setSelectedItem(IMSCharacterSet.getCharacterSet(step.getImsCharacterSetUnparsed()));
   		configEditor.getImsCharacterSet().setEnabled(false);
   		configEditor.getEnableSSL().setEnabled(false);
   		configEditor.getClientKeystore().setEnabled(false);
   		configEditor.getClientPassword().setEnabled(false);

   		// The checkbox shows the inverse of the step's output-as-object flag.
   		stepEditor.getOutputAsXml().setSelected(!step.isOutputAsObject());
   		stepEditor.getErrorStepDropdown().setList(controller.getTestCaseInfo().getNodes());
   		stepEditor.getErrorStepDropdown().setCurrElement(StrUtil.safeString(step.getOnError()));
	}

	protected void setup() {
		setLayout(new ExpressionLayout());
		// Four pixels of padding on the left and right, none at the top or bottom.
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		
		configEditor = new IMSConnectConfigurationEditor();
		add(configEditor, "name = 'configEditor';"
				+ "place: rx = parent.rx");

		// The config panel's widest label width is passed in so both panels can share one label
		// column.
		stepEditor = new IMSConnectStepEditor(configEditor.getMaxLabelWidth());
		add(stepEditor, "name = 'stepEditor';"
                + "y = configEditor.by + 4;"
				+ "place: rx = parent.rx");
	}

	@Override
	public void save() {
   		IMSConnectListenStepController controller = (IMSConnectListenStepController)getController();
   		IMSConnectListenStep step = controller.getStep();
		
   		// Trimmed so spaces typed around the port are not stored.
   		step.setListenPortUnparsed(configEditor.getListenPort().getText().trim());
   		step.setImsFormatFileUnparsed(configEditor.getImsFormatFile().getSelectedAsset());
   		step.setImsCharacterSetUnparsed(((IMSCharacterSet)configEditor.getImsCharacterSet().getSelectedItem()).getName());
   		step.setOutputAsObject(!stepEditor.getOutputAsXml().isSelected());
   		step.setOnError(stepEditor.getErrorStepDropdown().getCurrentNodeName());
        
   		String sslType = (String)configEditor.getEnableSSL().getSelectedItem();
   				
   		// Any choice other than SSLType_NONE turns SSL on and stores the keystore path and
   		// password; with SSLType_NONE nothing here touches the step's SSL settings.
   		if(!sslType.equals(IMSConnectConfigurationEditor.SSLType_NONE)) {
   			step.setUseSSL(true);
   			step.setSSLKeystoreFile(configEditor.getClientKeystore().getText().trim());
   			step.setSSLKeystorePW(new String(configEditor.getClientPassword().getPassword()));
   		}
	}

	@Override
	public String isEditorValid() {
   		// A returned message marks the editor invalid and null means valid; an empty listen port
   		// is the only case rejected.
   		if (StrUtil.isEmpty(configEditor.getListenPort().getText())) {
            return ModuleVSE.resources.get("IMSConnectConfigurationEditor.MSG_listen_port_empty");
        }
		return null;
	}

	/**
	 * @return the configEditor
	 */
	public IMSConnectConfigurationEditor getConfigEditor() {
		return configEditor;
	}

	/**
	 * @param configEditor the configEditor to set
	 */
	public void setConfigEditor(IMSConnectConfigurationEditor configEditor) {
		this.configEditor = configEditor;
	}

	/**
	 * @return the stepEditor
	 */
	public IMSConnectStepEditor getStepEditor() {
		return stepEditor;
	}

	/**
	 * @param stepEditor the stepEditor to set
	 */
	public void setStepEditor(IMSConnectStepEditor stepEditor) {
		this.stepEditor = stepEditor;
	}
}
