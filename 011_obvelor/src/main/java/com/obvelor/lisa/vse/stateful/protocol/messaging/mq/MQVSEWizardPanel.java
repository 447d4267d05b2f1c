/*
 * Abstract base for the MQ recording wizard steps, holding the Swing widgets that the steps share
 * for live and proxy destinations and the providers that build MQ connection panels. The
 * constructor stores the wizard and protocol handler and creates one connection provider for the
 * main connection. Only in PROXY recording mode does it create a second provider for a separate
 * proxy connection. It then sets the checkbox defaults and calls the subclass's setup() last, so
 * the subclass builds its layout from widgets that already exist.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationFeedBackTableModel;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MQVSEWizardPanel extends WizardStep {

	private static final boolean enableJmsModeTemporaryDestinations = StrUtil.safeBooleanValue(
			System.getProperty("lisa.vse.mq.jms.enableTemporaryDestinations"), false);

	protected static final Log log = LogFactory
			.getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQVSEConnectionPanel");

	protected TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.messaging.cnxn.header"), true);


	protected ArrayList<DestinationProperties> respDestinations = new ArrayList<DestinationProperties>();
	protected MQProtocolHandler protocolHandler;
	protected RecordingWizard wizard;


	/**
	 * Used for the main MQ connection, and also copied into the proxy connection when a separate
	 * one is first enabled.
	 */
	protected MQConnectionPanelProvider connectionPanelProvider;
	/**
	 * Stays null unless the recording mode is PROXY; every use of it below sits on a PROXY-only
	 * path.
	 */
	protected MQConnectionPanelProvider proxyConnectionPanelProvider;

	/**
	 * Null until getProxyMQConnectionPanel() runs, so initConnectionInfo depends on that panel
	 * having been built in PROXY mode.
	 */
	protected JCheckBox separateProxyConnectionEnableCB;

	// live destination stuff
	protected PrefillCombo liveDestinationCB = null;
	/**
	 * The step number is part of the preference key, so each step keeps its own history for this
	 * combo.
	 */
	protected PrefillCombo recQueueModelCB = null;
	protected JComboBox destTypeCB = new JComboBox(JMSNode.VSE_RECORDER_DESTINATION_TYPE_LIST);
	protected JCheckBox destEnableTempCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.repto.enable.temp"));

	// proxy destination stuff
	protected PrefillCombo proxyDestinationCB = null;

	protected BrandedTable destinationTable = null;
	protected DestinationFeedBackTableModel destTableModel = null;

	protected JCheckBox createProxyQueue = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardPanel.str.0"));

	protected JCheckBox use4UnknownResponse = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardPanel.str.1"));

	public MQVSEWizardPanel(RecordingWizard wiz, MQProtocolHandler ph, int num) {
		wizard = wiz;
		protocolHandler = ph;
		connectionPanelProvider = new MQConnectionPanelProvider(ph);
		if(protocolHandler.getRecordingMode()==RecordingMode.PROXY) {
			proxyConnectionPanelProvider = new MQConnectionPanelProvider(ph);
		}
		// Defaults to checked.
		use4UnknownResponse.setSelected(true);
		setupCreateProxyQueueEnabled();
		
		recQueueModelCB = new PrefillCombo("MQVSE.rec.queueModel" + num + "", null, LisaPrefs.getLisaPrefsObj(),
				true, null);
		// setup() runs inside this superclass constructor, before any instance field initializers
		// of the subclass, so setup() must not rely on subclass fields.
		setup();
	}

	protected void setupCreateProxyQueueEnabled() {
		// In MQ JMS mode, proxy queue creation is forced off and unchecked. Otherwise it is only
		// re-enabled, and the user's earlier choice is kept.
		if(JMSNode.MQ_JMS_MODE.equals(protocolHandler.getConnectionType())) {
			createProxyQueue.setEnabled(false);
			createProxyQueue.setSelected(false);
		} else {
			createProxyQueue.setEnabled(true);
		}
	}
	
	abstract protected void setup();
	

	protected JPanel getProxyMQConnectionPanel() {
		JPanel panel = new JPanel(new BorderLayout(0,0));
		separateProxyConnectionEnableCB = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.mq.MQVSEWizardPanel.str.2"));
		panel.add(separateProxyConnectionEnableCB, BorderLayout.NORTH);
		JPanel proxyConnectionPanel =  proxyConnectionPanelProvider.getMQConnectionPanel();
		panel.add(proxyConnectionPanel, BorderLayout.CENTER);
        // The separate proxy connection starts disabled and unchecked, so by default the proxy
        // uses the main connection settings.
        proxyConnectionPanelProvider.setEnabled(false);
        separateProxyConnectionEnableCB.setSelected(false);
		separateProxyConnectionEnableCB.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean enabled = separateProxyConnectionEnableCB.isSelected();
				proxyConnectionPanelProvider.setEnabled(enabled);
				// On checking the box, a non-empty queue manager means the user already filled in
				// the proxy panel, so it is left alone. Otherwise the main connection is copied
				// into it through a temporary MQDestinationProperties. Unchecking only disables
				// the panel.
				if(enabled && !StrUtil.isEmpty(proxyConnectionPanelProvider.mqQManagerCB.getText())) {
					//already filled in
				} else if(enabled) {
					//copy the main connection settings into the proxy connection
					MQDestinationProperties mqdp = new MQDestinationProperties();
					connectionPanelProvider.writeToProperties(mqdp);
					proxyConnectionPanelProvider.readFromProperties(mqdp);
				}
				
				
			}
		});
		return panel;
	}
	
	/**
	 * Always loads the main connection. The proxy panel is filled and switched on only in PROXY
	 * mode, and only when the proxy destination exists and isSameServer reports a different
	 * server. Otherwise the proxy keeps following the main connection.
	 */
	protected void initConnectionInfo(MQDestinationProperties mqdp) {
		connectionPanelProvider.readFromProperties(mqdp);
		if(protocolHandler.getRecordingMode()==RecordingMode.PROXY) {
			if(mqdp.getProxyDestination()!=null) {
				//initializing proxy connection stuff
				if(!mqdp.isSameServer(mqdp.getProxyDestination())) {
					proxyConnectionPanelProvider.readFromProperties((MQDestinationProperties) mqdp.getProxyDestination());
					separateProxyConnectionEnableCB.setSelected(true);
					proxyConnectionPanelProvider.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Returns whichever header the subclass's setup() last assigned, not necessarily the one
	 * created at field initialization.
	 */
	public Component getHeaderComponent() {
		return header.getComponent();
	}
	
}
