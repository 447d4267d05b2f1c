/*
 * First MQ recording step: gathers the main MQ connection and, in PROXY or IMPORT mode, the proxy
 * and live destinations, then passes them as MQDestinationProperties to protocolHandler.configure.
 * setup() runs from the superclass constructor and picks a single connection panel or a tabbed
 * panel by recording mode. activate() either skips the step or, on the event thread, prefills from
 * the last-used persistent preference. save() builds the properties, configures the handler, then
 * stores the handler's request destination info under the same preference key for the next
 * activation.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQVSEWizardStep1Panel extends MQVSEWizardPanel {

	protected static final Log log = LogFactory
			.getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQVSEConnectionPanel");


	/**
	 * Shared by initConnectionInfo (read) and saveLastConnectionInfo (write).
	 */
	private static final String lastUsedPrefsKey = "lisa.vse.protocol.mq.req.dest.props.lastused";
	
	
	public MQVSEWizardStep1Panel(RecordingWizard wiz, MQProtocolHandler ph) {
		super(wiz, ph, 1);
	}

	
    @Override
    protected void setup() {
        // Both combos are created in every mode because activate() and save() always read
        // liveDestinationCB, even when the destination tab is not shown.
        liveDestinationCB =
                new PrefillCombo("MQVSE.forward2.destination1",
                                 null,
                                 LisaPrefs.getLisaPrefsObj(),
                                 true,
                                 null);

        proxyDestinationCB =
                new PrefillCombo("MQVSE.rec.destination1",
                                 null,
                                 LisaPrefs.getLisaPrefsObj(),
                                 true,
                                 null);
        
        
        setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		RecordingMode mode = protocolHandler.getRecordingMode();

		// IMPORT gets the tabs without the proxy connection tab, so
		// separateProxyConnectionEnableCB stays null there. Only the PROXY branch of save()
		// touches it.
		if (mode == RecordingMode.PROXY || mode==RecordingMode.IMPORT) {
			// This replaces the header built by the superclass field initializer, and
			// getHeaderComponent() returns this one.
			header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.req.forward.strategy.header"),
					true);
			add(tabbedSetupPanel(), BorderLayout.CENTER);
		} else {
			header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.cnxn.header"), true);
			add(getMQConnectionPanel(), BorderLayout.CENTER);
		}
		
    }
	
	/**
	 * Returns the GUI component of the MQ Connection panel
	 */
	protected JPanel getMQConnectionPanel() {
		JPanel panel = connectionPanelProvider.getMQConnectionPanel();
		return panel;
	}

	/**
	 * Returns the GUI component for the request forward strategy panel
	 */
	protected JPanel getForwardDestinationSetup() {
		GridPanel gp = new GridPanel();
		gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep1Panel.str.2"), proxyDestinationCB.getComponent());
		gp.add(createProxyQueue);
		gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep1Panel.str.3"), liveDestinationCB.getComponent());
		gp.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep1Panel.str.4"), destTypeCB);

		return gp.getPanel();
	}

	protected JPanel tabbedSetupPanel() {
		JPanel out = new JPanel(new BorderLayout(0, 0));
		JTabbedPane jt = new JTabbedPane();
		jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.5"), getForwardDestinationSetup());
		jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardStep1Panel.str.6"), getMQConnectionPanel());
		if(protocolHandler.getRecordingMode()==RecordingMode.PROXY) {
			jt.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardStep1Panel.str.5"), getProxyMQConnectionPanel());
		}
		
		out.add(jt, BorderLayout.CENTER);
		return out;
	}
    
	
	/**
	 * Prepares the step when it becomes active, or skips it
	 */
	public void activate() {
		if (protocolHandler.isSkipDestinationSteps()) {
			wizard.skipMe();
		} else {
			// Deferred to the event thread, so the prefill, focus request and toFront happen after
			// the current event finishes.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Prefills only when the live destination is empty, so values typed earlier
					// survive returning to this step.
					if(StrUtil.isEmpty(liveDestinationCB.getText())) {
						initConnectionInfo();
					}
					liveDestinationCB.requestFocus();// make sure this gets focus
					setupCreateProxyQueueEnabled();
					wizard.toFront();
				}
			});
		}
	}

	/**
	 * Stores the entered settings and invokes
	 * protocolHandler.configure()
	 */
	public boolean save() {
		String message = null;
		// give warning if destination contains flexible fields
		if (TestExec.hasState(liveDestinationCB.getText()) && !protocolHandler.isOutputAsObject()) {
			LisaGuiPanel.warningMsg(this,VSERecorderAction.TITLE,ModuleLegacy.resources.get("vse.recorder.messaging.flexible-property-warning"));
		}
		
		
		
		if (message == null) {
			MQDestinationProperties mqdp = new MQDestinationProperties();
			// The main connection, destination type, request flag and proxy-queue flag go into
			// mqdp before the live destination name is set.
			saveToDestinationProperties(mqdp);
			mqdp.setDestination(liveDestinationCB.getText());
            if(protocolHandler.getRecordingMode() == RecordingMode.PROXY) {
                // The proxy destination first receives the same main connection settings, type and
                // flags.
                if(mqdp.getProxyDestination()==null) {
                    mqdp.setProxyDestination(new MQDestinationProperties());
                }
                saveToDestinationProperties((MQDestinationProperties) mqdp.getProxyDestination());
                // Written after saveToDestinationProperties, so a separate proxy connection
                // overrides the copied main connection values.
                if(separateProxyConnectionEnableCB.isSelected()) {
                	proxyConnectionPanelProvider.writeToProperties((MQDestinationProperties) mqdp.getProxyDestination());
                }
                // The proxy keeps its own destination name, taken from the proxy combo rather than
                // the live one.
                mqdp.getProxyDestination().setDestination(proxyDestinationCB.getText());
            }
            // The handler's current session and transaction tracking choices are carried in mqdp
            // so that configure() receives them.
            mqdp.setUseCorrelationID4SessionTracking(protocolHandler.isUseCorrelationID4SessionTracking());
            mqdp.setUseMessageID4SessionTracking(protocolHandler.isUseMessageID4SessionTracking());
            mqdp.setTransactionTracking(protocolHandler.getTransactionTracking());
			protocolHandler.configure(mqdp, null);
			// Must follow configure(), because it persists
			// protocolHandler.getRequestDestinationInfo() rather than the local mqdp.
			saveLastConnectionInfo();
            liveDestinationCB.saveCurrentEntry();
			
			return true;
		}
		LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
		return false;
	}


   
    /**
     * Marks the properties as a request destination and copies the shared main connection, type
     * and proxy-queue flag. It is used for both the live and the proxy destination.
     */
    private void saveToDestinationProperties(MQDestinationProperties mqdp) {
    	connectionPanelProvider.writeToProperties(mqdp);
		mqdp.setDestinationTypeEnum((JMSNode.DestinationType) destTypeCB.getSelectedItem());
		mqdp.setRequestDestination(true);
		mqdp.setCreateProxyQueue(createProxyQueue.isSelected());
    }
    
    
	
	private void initConnectionInfo() {
		// Any failure, including a stored preference that is not an MQDestinationProperties, is
		// only logged at debug, and the fields stay blank.
		try {
			MQDestinationProperties mqdp = (MQDestinationProperties) LisaPrefs
					.getPersistentPref(lastUsedPrefsKey);
			if (mqdp != null) {
				initConnectionInfo(mqdp);
			}
		} catch (Throwable t) {
			log.debug("Failing to init last used conn info.  Not a fatal error, just a usability hit.",
					t);
		}
	}

	@Override
	protected void initConnectionInfo(MQDestinationProperties mqdp) {
		super.initConnectionInfo(mqdp);
	}
	
	private void saveLastConnectionInfo() {
		// A failure here is logged at debug and does not affect the result of save().
		try {
			MQDestinationProperties mqdp = (MQDestinationProperties) protocolHandler.getRequestDestinationInfo();
			LisaPrefs.setPersistentPref(lastUsedPrefsKey, mqdp);
			
		} catch (Throwable t) {
			log.debug("Failing to save last used conn info.  Not a fatal error, just a usability hit.",
					t);
		}
	}
}
