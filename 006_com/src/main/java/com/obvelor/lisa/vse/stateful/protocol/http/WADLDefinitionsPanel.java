/*
 * Wizard step for recording from a WADL definition: it shows a WADLPanel with the parsed resources
 * and an optional listen-port field. activate shows the port row only when the session has a model
 * file name, copies a nonzero port from the FromWADLProtocolHandler, and asks the WADLPanel to
 * display that handler. isEditorValid defers to the WADLPanel before checking the port range. save
 * then gives the handler the whole WADLPanel together with the chosen port.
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

public class WADLDefinitionsPanel extends WizardStep {
	
	private static final long serialVersionUID = 3083022635788912722L;
	
	/**
	 * Same preference key as the Swagger step, so the port history is shared between the two.
	 */
	public static final String LISTEN_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.listen";

	public static final String DEF_LISTEN_PORTS[] = { "8001" };

    @NonNls
	private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("WADLDefinitionsPanel.Header"), true);
        
    private RecordingWizard wizard;
    
    private WADLPanel wadlPanel;

    private JLabel portLabel;
    private PrefillCombo listenPort;
    
    private FromWADLProtocolHandler protocolHandler;

    public WADLDefinitionsPanel(RecordingWizard wizard, FromWADLProtocolHandler protocolHandler) {
    	this.wizard = wizard;
        this.protocolHandler = protocolHandler;
        setLayout(new ExpressionLayout());
        
        wadlPanel = new WADLPanel();
        portLabel = new JLabel(ModuleVSE.resources.get("WADLDefinitionsPanel.Label.Listen.Port"), JLabel.RIGHT);
        listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
        // 8001 is the starting value, used until activate finds a nonzero handler port.
        listenPort.setText("8001");

        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        
        // The WADL panel sits above the port label with a 4-pixel gap. The label and combo share
        // one row at the parent's bottom, and the combo matches the label's height.
        add(wadlPanel, "name ='wadlPanel'; place: rx = parent.rx; by = (listenPortLabel.y - 4) | parent.by");
        add(portLabel, "name ='listenPortLabel'; h = max(h, listenPort.h); size: y = wadlPanel.by + 4; place: y = parent.by - h");
        add(listenPort.getComponent(), "name = 'listenPort'; x = listenPortLabel.rx + 4; y = listenPortLabel.y; h = listenPortLabel.h; place: rx = parent.rx");
    }
    
    public void activate() {
        boolean haveModelName = !StrUtil.isEmpty(wizard.getRecordingSession().getModelFileName());
        portLabel.setVisible(haveModelName);
        // Hiding the combo also turns off its validation and leaves the saved port at -1.
        listenPort.getComponent().setVisible(haveModelName);
        
        if (protocolHandler != null) {
        	if (protocolHandler.getListenPort() != 0) {
        		// Runs only for a nonzero handler port, so 0 never replaces the displayed value.
        		listenPort.setText(String.valueOf( protocolHandler.getListenPort() ) );
        	}
        	wadlPanel.display(protocolHandler);
        }
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    protected String isEditorValid() {
        String message = wadlPanel.isEditorValid();
        if (message == null && listenPort.getComponent().isVisible()) {
            // The fallback of -1 for unparsable text lies outside 1..65535, so "abc" is rejected
            // just like "99999".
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
        		// -1 is what configure receives when no port row is shown.
        		int capturePort = -1;
                if (listenPort.getComponent().isVisible()) {
                	capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
                	// Stores the entry in preferences for later prefill, and only after validation
                	// succeeds.
                	listenPort.saveCurrentEntry();
                }
	            // The handler receives the panel itself, not a list of methods, and reads its own
	            // selections from it.
	            protocolHandler.configure(wadlPanel, capturePort);
				return true;
            }
            catch(IllegalArgumentException iae) {
            	// An IllegalArgumentException from configure is shown with the port-in-use
            	// message.
            	LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, 
            			ModuleVSE.resources.get("RAMLDefinitionsPanel.Error.Port.In.Use"), iae);
            	return false;
            }
			catch (Exception e) {
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e.getMessage(), e);
            	return false;
			} 
        } else {
            // Validation errors are shown over the wizard, not over this panel, and save returns
            // false.
            LisaGuiPanel.errorMsg(wizard, VSERecorderAction.TITLE, message);
            return false;
        }
	}
    
    public WADLPanel getWadlPanel() {
    	return wadlPanel;
    }
}
