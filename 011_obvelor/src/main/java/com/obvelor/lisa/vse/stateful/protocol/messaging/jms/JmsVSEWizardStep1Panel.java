/*
 * Builds and validates the first JMS recording wizard step, which collects the request destination
 * and connection settings. setup() picks the layout from the handler's recording mode: a
 * connection panel alone, or tabs that add the proxy and live destination fields. activate()
 * either skips the step or, on the event thread, loads saved connection values when the live field
 * is blank. save() checks the destination fields and builds a JmsDestinationProperties with a
 * nested proxy entry. It passes that to the handler as the request side and stores the connection
 * settings in preferences.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Visual panel to display to the user when wizard opened
 */

public class JmsVSEWizardStep1Panel extends JmsVSEWizardPanel {
	static protected final Log log = LogFactory.getLog(JmsVSEWizardStep1Panel.class);
	@SuppressWarnings({ "deprecation" })
	public JmsVSEWizardStep1Panel(RecordingWizard wizard, final JmsProtocolHandler protocolHandler) {
		super(wizard, protocolHandler, 1);
	}

    @SuppressWarnings("deprecation")
	protected void setup() {
    	// Each PrefillCombo is built with its own key and LisaPrefs, so the two destination fields
    	// are kept apart.
    	liveDestinationCB = new PrefillCombo("JmsVSE.forward2.destination1",
    			null,
    			LisaPrefs.getLisaPrefsObj(),
    			true,
    			null);
    	proxyDestinationCB = new PrefillCombo("JmsVSE.rec.destination1",
    			null,
    			LisaPrefs.getLisaPrefsObj(),
    			true,
    			null);	
        
        // main panel
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        // The mode read here fixes the layout for the panel's lifetime; changing the handler's
        // mode later does not rebuild it.
        RecordingMode mode = this.protocolHandler.getRecordingMode();
        
        // Any mode other than PROXY or IMPORT gets the connection panel with no destination
        // fields, although save() still reads both destination combos.
        if (mode != RecordingMode.PROXY && mode != RecordingMode.IMPORT) {
        	header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.cnxn.header"), true);
        	add(getJmsConnectionPanel(), BorderLayout.CENTER);
        }
        else {
        	header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.req.forward.strategy.header"), true);
        	add(tabbedSetupPanel(), BorderLayout.CENTER);
        }
        
        
    }

    /**
     * Lays out, in order, the proxy destination, an empty spacer label, the live destination and
     * the type selector, which is shared by both destinations.
     */
    protected JPanel getForwardDestinationSetup() {
        GridPanel gp = new GridPanel();
        
    	gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.2",new String[]{}), proxyDestinationCB.getComponent());
    	gp.add(new JLabel("     ", SwingConstants.LEFT));
    	gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.3",new String[]{}), liveDestinationCB.getComponent());
    	gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.4",new String[]{}), destTypeCB);
    	return gp.getPanel();
    }
    
    protected JPanel tabbedSetupPanel() {
    	JPanel out = new JPanel(new BorderLayout(0,0));
        JTabbedPane jt = new JTabbedPane();

        jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.5",new String[]{}), getForwardDestinationSetup());
        jt
                .add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.6",new String[]{}),
                                                getJmsConnectionPanel());

    	out.add(jt, BorderLayout.CENTER);
    	return out;
    }

    /**
     * Runs when the wizard shows this step; if the handler says destination steps are skipped, the
     * wizard moves past it and nothing is set up.
     */
    public void activate() {
    	if (this.protocolHandler.isSkipDestinationSteps()) {
    		wizard.skipMe();
    		return;
    	}

		// Deferred onto the Swing event thread so the focus and bring-to-front calls act on a
		// panel that is already displayed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		    	// Saved connection values are loaded only when the live destination is blank, so
		    	// text the user typed earlier in this session is not overwritten when the step is
		    	// shown again.
		    	if (StrUtil.isEmpty(liveDestinationCB.getText()))
		    		initConnectionInfo();
				liveDestinationCB.requestFocus();
	    		wizard.toFront();
			}
		});
    }

    /**
     * Reads connection settings from preferences and applies them through the overload below.
     */
    private void initConnectionInfo() {
    	JmsDestinationProperties dp = connectionPanel.readFromPreferences();
    	initConnectionInfo(dp);
    }
    
    @SuppressWarnings("deprecation")
	protected void initConnectionInfo(JmsDestinationProperties dp) {
    	if (dp != null)
    		connectionPanel.readFromDestinationProperties(dp);
    }

    /**
     * Returns true only after the handler has been configured and preferences written; on any
     * validation error it shows a dialog and returns false, leaving the handler unchanged.
     */
    @SuppressWarnings("deprecation")
	public boolean save() {
       	String message = null;
       	// The live destination is checked with TestExec.hasState, and a warning is shown unless
       	// the handler outputs as object; this warning alone never stops the save.
       	if (TestExec.hasState(liveDestinationCB.getText()) && !this.protocolHandler.isOutputAsObject())
       		LisaGuiPanel.warningMsg(this, 
       				VSERecorderAction.TITLE,
       				ModuleLegacy.resources.get("vse.recorder.messaging.flexible-property-warning"));
    
       	// The proxy field is checked first, so when both fields are empty only the proxy error is
       	// shown.
       	if (StrUtil.isEmpty(proxyDestinationCB.getText()))
       		message = ModuleVSE.resources.get("vse.recorder.messaging.bad.request.proxy.dest");
       	else
        if (StrUtil.isEmpty(liveDestinationCB.getText()))
        	message = ModuleVSE.resources.get("vse.recorder.messaging.bad.request.live.dest");
        
        if (message == null) {
        	// The same connection settings are written twice, into the outer entry and the proxy
        	// entry, so both carry the same connection and differ only in destination name.
        	JmsDestinationProperties dp = new JmsDestinationProperties();
        	connectionPanel.writeToDestinationProperties(dp);
        	dp.setDestination(liveDestinationCB.getText());
        	dp.setDestinationTypeEnum((JMSNode.DestinationType)destTypeCB.getSelectedItem());
        	dp.setRequestDestination(true);

        	// A new entry is created here when the new properties object has no proxy entry, so
        	// the cast and setDestination calls below have an object to act on.
        	if (dp.getProxyDestination() == null) {
        		dp.setProxyDestination(new JmsDestinationProperties());
        	}
        	connectionPanel.writeToDestinationProperties((JmsDestinationProperties)dp.getProxyDestination());
	        dp.getProxyDestination().setDestination(proxyDestinationCB.getText());
	        dp.getProxyDestination().setDestinationTypeEnum((JMSNode.DestinationType)destTypeCB.getSelectedItem());
        	dp.setUseCorrelationID4SessionTracking(protocolHandler.isUseCorrelationID4SessionTracking());
        	dp.setUseMessageID4SessionTracking(protocolHandler.isUseMessageID4SessionTracking());
        	dp.setTransactionTracking(protocolHandler.getTransactionTracking());
        	// The null second argument leaves response destinations to the next step, which calls
        	// configure with a null first argument.
        	protocolHandler.configure(dp, null);
        	// Preferences are written only after a successful configure, so a failed validation
        	// never overwrites saved values.
        	connectionPanel.writeToPreferences(dp);
            return true;
        } 
        
        LisaGuiPanel.errorMsg(this, 
           				VSERecorderAction.TITLE,
           				message);
        return false;
    }	
}
