/*
 * Presents a recording wizard step that edits a RestDataProtocol's configuration through a
 * RestDataProtocolEditor. The constructor builds the editor and registers it with the protocol.
 * activate loads the protocol's current configuration into the editor, and save writes the edits
 * back, returning the editor's result.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest;

import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.rest.editor.RestDataProtocolEditor;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestDataProtocolConfigurationWizardPanel extends WizardStep
{
	private static final long serialVersionUID = -1983616607004356013L;
	private static final Logger log = LoggerFactory.getLogger(RestDataProtocolConfigurationWizardPanel.class);
	private RestDataProtocolEditor editor;
	private final RestDataProtocol dataProtocol;
	
	public RestDataProtocolConfigurationWizardPanel(RecordingWizard wizard,RestDataProtocol dataProtocol)
	{
		this.dataProtocol = dataProtocol;
		// Any failure while building the editor is logged and rethrown unchecked, so no half-built
		// step is returned.
		try
		{
			setLayout(new GridLayout(1, 1));
			setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			editor = new RestDataProtocolEditor(wizard, this.dataProtocol.getConfig());
			add(editor);
			// The protocol keeps a reference to this same editor instance.
			dataProtocol.setEditor(editor);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(),e);
		}
	}

	@Override
	public void activate() 
	{
		// Reloads from the configuration on each activation, so the editor shows its current
		// state.
		editor.display(dataProtocol.getConfig());
	}

	@Override
	public boolean save()
	{
		boolean ret = editor.save(dataProtocol.getConfig());
		return  ret;
	}
	
    public Component getHeaderComponent() {
        // A new header component is created on every call.
        return new TextMessage(ModuleVSE.resources.get("RestDataProtocolConfigurationWizardPanel.LABEL_vse_restdataprotocol_header"), true).getComponent();
    }
}
