/*
 * Edits an IMS Connect live invocation step by reusing the listen editor's two panels and adding a
 * lookup step dropdown beneath them. display fills target host and port, format file, character
 * set, output form, error step and lookup step, disables the listen port, format file, character
 * set and SSL fields, and forces SSL to none. save writes those values back with SSL flags derived
 * from the selection.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSCharacterSet;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen.IMSConnectListenStepEditor;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.record.IMSConnectConfigurationEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;

public class IMSConnectLiveInvocationStepEditor extends IMSConnectListenStepEditor {
    /** Class as a define String. */
    @NonNls
    public static final String      CLASS = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation.IMSConnectLiveInvocationStepEditor";
	/**
	 * Created in setup; display and save expect setup to have run first.
	 */
	private NodeListDropdown        lookupStep;

	@Override
	public void display() {
		// A missing panel means setup has not run; the overridden setup also builds lookupStep.
		if (configEditor==null || stepEditor==null) {
			setup();
		}
		
   		IMSConnectLiveInvocationStepController controller = (IMSConnectLiveInvocationStepController)getController();
   		IMSConnectLiveInvocationStep step = controller.getStep();

   		//Disable some configEditor fields for invocation
   		configEditor.getListenPort().setEnabled(false);
   		configEditor.getTargetHost().setText(step.getTargetHostUnparsed());
   		configEditor.getTargetPort().setText(step.getTargetPortUnparsed());
   		configEditor.getImsFormatFile().setSelectedItem(step.getImsFormatFileUnparsed());
   		configEditor.getImsFormatFile().setEnabled(false);
   		configEditor.getImsCharacterSet().setSelectedItem(IMSCharacterSet.getCharacterSet(step.getImsCharacterSetUnparsed()));
   		configEditor.getImsCharacterSet().setEnabled(false);
   		//SSL is disabled and left at none for live invocation
   		configEditor.getEnableSSL().setEnabled(false);
   		// Since the SSL choice is forced to none and disabled, a save right after display leaves
   		// both SSL flags false.
   		configEditor.getEnableSSL().setSelectedItem(IMSConnectConfigurationEditor.SSLType_NONE);
   		configEditor.getClientKeystore().setEnabled(false);
   		configEditor.getClientPassword().setEnabled(false);
        
   		stepEditor.getOutputAsXml().setSelected(!step.isOutputAsObject());
   		stepEditor.getErrorStepDropdown().setList(controller.getTestCaseInfo().getNodes());
   		stepEditor.getErrorStepDropdown().setCurrElement(StrUtil.safeString(step.getOnError()));
		lookupStep.setList(controller.getTestCaseInfo().getNodes());
		lookupStep.setCurrElement(StrUtil.safeString(step.getLookupStep()));
	}

    @Override
    protected void setup() {
    	super.setup();
        lookupStep = new NodeListDropdown(true, true);
        // The label is at least as wide as the config panel's widest label and as tall as the
        // dropdown, four pixels below the step panel.
        add(new LisaLabel(ModuleVSE.resources.get("TCPLiveInvocationStepEditor.Lookup.Step")),
                "name = 'lsLabel'; w = max(w, " + configEditor.getMaxLabelWidth() + "); y = stepEditor.by + 4; h = max(h, ls.h)");
        // The dropdown sits four pixels right of its label, shares its row and height, and
        // stretches to the parent's right edge.
        add(lookupStep, "name = 'ls'; x = lsLabel.rx + 4; y = lsLabel.y; h = lsLabel.h; place: rx = parent.rx");
    }

    @Override
    public void save() {
   		IMSConnectLiveInvocationStepController controller = (IMSConnectLiveInvocationStepController)getController();
   		IMSConnectLiveInvocationStep step = controller.getStep();
		
   		// These are the setters the Unparsed accessors wrap, so trimmed text, tokens included, is
   		// stored as typed.
   		step.setTargetServer(configEditor.getTargetHost().getText().trim());
   		step.setTargetPort(configEditor.getTargetPort().getText().trim());
   		step.setImsFormatFileUnparsed(configEditor.getImsFormatFile().getSelectedAsset());
   		step.setImsCharacterSetUnparsed(((IMSCharacterSet)configEditor.getImsCharacterSet().getSelectedItem()).getName());
   		step.setOutputAsObject(!stepEditor.getOutputAsXml().isSelected());
        step.setLookupStep(lookupStep.getCurrentNodeName());
   		step.setOnError(stepEditor.getErrorStepDropdown().getCurrentNodeName());
        
   		String sslType = (String)configEditor.getEnableSSL().getSelectedItem();
   		//Reset to false, will set TRUE if using SSL.
   		step.setUseSSLToServer(false);
   		step.setUseSSLToClient(false);
   				
   		// Trace: none leaves both flags false; SSLType_BOTH sets server and client SSL; any other
   		// value sets only server SSL and stores the keystore path and password.
   		if(!sslType.equals(IMSConnectConfigurationEditor.SSLType_NONE)) {
   			step.setSSLKeystoreFile(configEditor.getClientKeystore().getText().trim());
   			step.setSSLKeystorePW(new String(configEditor.getClientPassword().getPassword()));
   			step.setUseSSLToServer(true);
   			if(sslType.equals(IMSConnectConfigurationEditor.SSLType_BOTH)) {
   				step.setUseSSLToClient(true);
   			}
   		}
    }

	@Override
    public String isEditorValid() {
        // The port is checked before the host, so with both empty only the port message is
        // returned.
        if (StrUtil.isEmpty(configEditor.getTargetPort().getText())) {
            return ModuleVSE.resources.get("IMSConnectConfigurationEditor.MSG_target_port_empty");
        }
        if (StrUtil.isEmpty(configEditor.getTargetHost().getText())) {
            return ModuleVSE.resources.get("IMSConnectConfigurationEditor.MSG_target_host_empty");
        }

        return null;
    }

}
