/*
 * Wizard step where the user reviews the operations loaded from a Swagger definition and, if the
 * recording session has a model file name, picks the port the virtual service listens on. The
 * wizard calls activate to show or hide the port row and to fill the port and the SwaggerPanel
 * from the protocol handler. isEditorValid checks the nested panel first and then the port range.
 * save runs the same checks, then passes the selected methods and the port to the handler's
 * configure. Any failure shows an error dialog and makes save return false.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class SwaggerDefinitionsPanel extends WizardStep {
	
	private static final long serialVersionUID = 3083022635788912722L;
	
	/**
	 * Preference key under which PrefillCombo keeps the history of entered ports.
	 * WADLDefinitionsPanel uses the identical string, so both steps share one history.
	 */
	public static final String LISTEN_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.listen";

	public static final String DEF_LISTEN_PORTS[] = { "8001" };

    @NonNls
	private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("SwaggerDefinitionsPanel.Header"), true);
        
    private RecordingWizard wizard;
    
    private SwaggerPanel swaggerPanel;

    private JLabel portLabel;
    private PrefillCombo listenPort;
    
    private FromSwaggerProtocolHandler protocolHandler;

    public SwaggerDefinitionsPanel(RecordingWizard wizard, FromSwaggerProtocolHandler protocolHandler) {
    	this.wizard = wizard;
        this.protocolHandler = protocolHandler;
        setLayout(new ExpressionLayout());
        
        swaggerPanel = new SwaggerPanel();
        portLabel = new JLabel(ModuleVSE.resources.get("SwaggerDefinitionsPanel.Label.Listen.Port"), JLabel.RIGHT);
        listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
        // The panel starts at 8001 before activate runs. activate replaces this only when the
        // handler reports a nonzero port.
        listenPort.setText("8001");

        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        
        // The constraint strings put the port label and combo in one row at the bottom of the
        // parent. The Swagger panel fills the width and ends 4 pixels above that row. The combo
        // starts 4 pixels to the right of the label and takes its height.
        add(swaggerPanel, "name ='swaggerPanel'; place: rx = parent.rx; by = (listenPortLabel.y - 4) | parent.by");
        add(portLabel, "name ='listenPortLabel'; h = max(h, listenPort.h); size: y = swaggerPanel.by + 4; place: y = parent.by - h");
        add(listenPort.getComponent(), "name = 'listenPort'; x = listenPortLabel.rx + 4; y = listenPortLabel.y; h = listenPortLabel.h; place: rx = parent.rx");
    }
    
    public void activate() {
        // The port row is visible only when a model file name is set. isEditorValid and save both
        // test that visibility, so hiding the row also skips port validation.
        boolean haveModelName = !StrUtil.isEmpty(wizard.getRecordingSession().getModelFileName());
        portLabel.setVisible(haveModelName);
        listenPort.getComponent().setVisible(haveModelName);
        
        if (protocolHandler != null) {
        	// A handler port of 0 is treated as unset, so the combo keeps its current text.
        	if (protocolHandler.getListenPort() != 0) {
        		listenPort.setText(String.valueOf( protocolHandler.getListenPort() ) );
        	}
        	swaggerPanel.display(protocolHandler);
        }
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    protected String isEditorValid() {
        String message = swaggerPanel.isEditorValid();
        if (message == null && listenPort.getComponent().isVisible()) {
            // Text that cannot be parsed falls back to -1, which the range check rejects. For
            // example, "70000" fails the upper bound and "0" fails the lower bound.
            int capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
            if (capturePort < 1 || capturePort > 65535) {
            	message = ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.Bad.Port");
            }
        }
        return message;
    }

    public boolean save() {
        String message = isEditorValid();
        if (message == null) {
        	try {
        		// Stays -1 when the port row is hidden, and configure receives that value.
        		int capturePort = -1;
                if (listenPort.getComponent().isVisible()) {
                	capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
                	// Adds the port to the preference history only after it has passed validation.
                	listenPort.saveCurrentEntry();
                }
	            // An IllegalArgumentException thrown here is reported with the port-in-use
	            // message. Other exceptions fall through to the generic handler below.
	            protocolHandler.configure(swaggerPanel.getMethodsToTest(), capturePort);
				return true;
            }
            catch(IllegalArgumentException iae) {
            	LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, 
            			ModuleVSE.resources.get("SwaggerDefinitionsPanel.Error.Port.In.Use"), iae);
            	return false;
            }
			catch (Exception e) {
				// Shows the exception's own message, since no specific text applies.
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e.getMessage(), e);
            	return false;
			} 
        } else {
            // Validation messages go to a dialog owned by the wizard rather than by this panel.
            LisaGuiPanel.errorMsg(wizard, VSERecorderAction.TITLE, message);
            return false;
        }
	}
    
    public SwaggerPanel getSwaggerPanel() {
    	return swaggerPanel;
    }
}
