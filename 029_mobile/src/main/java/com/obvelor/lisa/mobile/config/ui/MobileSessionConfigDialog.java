/*
 * Selection dialog wrapping a MobileSessionConfigPanel: the panel supplies the content pane and
 * receives the dialog's OK button so it can enable it once validation passes. getSelection builds
 * a config from the panel's current values only when the dialog ended with OK.
 */
package com.obvelor.lisa.mobile.config.ui;

import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;

import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog to create a mobile session config
 */
public class MobileSessionConfigDialog extends AbstractSelectionDialog<MobileSessionConfig> {
	
	private static final long serialVersionUID = 1L;
	
	private static final Messages I18N = Messages.forClass(MobileSessionConfigDialog.class);

    private final MobileSessionConfigPanel gridPanel;

	public MobileSessionConfigDialog(JFrame owner, Properties sessionProperties, File projectRoot) {
        super(owner);
        
        setTitle(I18N.get("title"));

        // Assigned before create() because createContentPane hands out this panel's grid.
        gridPanel = new MobileSessionConfigPanel(sessionProperties, projectRoot);
        
        create();
        
        // The panel disables this button while validating and re-enables it only when validation
        // reports no error.
        gridPanel.setOKButton(getOkButton());
    }
	
	@SuppressWarnings("unused")
	protected void setAppProperties(Properties props, AppEntry value) {
		props.put("lisa.mobile.target.app.id", value.getId());
		props.put("lisa.mobile.target.app.version", value.getVersion());
	}
    
    @Override
	public MobileSessionConfig getSelection() {
		if (isOK()) {
			return gridPanel.getSessionConfig();
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unused")
    @Override
	public boolean setSelection(Object selection) {
		return false;
	}

	@Override
	protected JPanel createContentPane() {
		return gridPanel.getPanel();
	}
}
