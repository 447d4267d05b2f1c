/*
 * Abstract base for the recorder wizard's JMS panels. It holds the widgets shared by subclasses:
 * destination and proxy combos, a destination type combo, a temp-destination checkbox, a feedback
 * table and a connection panel provider. It also keeps the wizard and protocol handler it was
 * built with. The constructor stores those references, preselects use4UnknownResponse and then
 * calls setup, where each subclass lays out its own UI. getJmsConnectionPanel supplies a ready
 * tabbed view of the connection settings, and getHeaderComponent gives the wizard its header text.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationFeedBackTableModel;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JmsVSEWizardPanel extends WizardStep {
	protected static final Log log = LogFactory
			.getLog(JmsVSEWizardPanel.class);

	protected TextMessage header = new TextMessage(
			ModuleLegacy.resources.get("vse.recorder.messaging.cnxn.header"), true);

	/**
	 * Typed list of response DestinationProperties that subclasses fill; the base class only
	 * creates it.
	 */
	protected ArrayList<DestinationProperties> respDestinations = new ArrayList<DestinationProperties>();

	protected JmsProtocolHandler protocolHandler;

	protected RecordingWizard wizard;

	protected JmsConnectionPanelProvider connectionPanel = new JmsConnectionPanelProvider();

	protected PrefillCombo liveDestinationCB;

	/**
	 * Choices come from JMSNode.VSE_RECORDER_DESTINATION_TYPE_LIST.
	 */
	protected JComboBox destTypeCB = new JComboBox(
			JMSNode.VSE_RECORDER_DESTINATION_TYPE_LIST);

	protected JCheckBox destEnableTempCB = new JCheckBox(
			ModuleLegacy.resources.get("jms.editor.repto.enable.temp"));

	protected PrefillCombo proxyDestinationCB;

	protected BrandedTable destinationTable = null;

	protected DestinationFeedBackTableModel destTableModel = null;

	protected JCheckBox use4UnknownResponse = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardPanel.str.1"));

	public JmsVSEWizardPanel(RecordingWizard wizard,
			JmsProtocolHandler protocolHandler, int panelNumber) {
		this.wizard = wizard;
		this.protocolHandler = protocolHandler;
		use4UnknownResponse.setSelected(true);
		// setup runs from this constructor, before any subclass field initializers, so a
		// subclass's setup cannot rely on its own declared field values; fields of this class are
		// already assigned.
		setup();
	}

	protected abstract void setup();

	/**
	 * Make a panel for the connection properties
	 * 
	 * @return a panel with tabs for the connection, properties and authentication settings
	 */
	protected JPanel getJmsConnectionPanel() {
		// Three tabs at the bottom wrap the provider's connection, properties and authentication
		// panels, each in a scroll pane.
		JTabbedPane connTabs = new JTabbedPane(JTabbedPane.BOTTOM);
		connTabs.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardPanel.str.2"), new JScrollPane(
				connectionPanel.getPanel()));
		connTabs.add(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5"), new JScrollPane(connectionPanel
				.getPropsPanel()));
		connTabs.add(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEWizardPanel.str.3"), new JScrollPane(connectionPanel
				.getAuthPanel()));

		JPanel out = new JPanel(new BorderLayout(0, 0));
		out.add(connTabs, BorderLayout.CENTER);

		return out;
	}

	/******************************************************************************
	 * Implementation of the WizardStep Interface
	 ******************************************************************************/
	public Component getHeaderComponent() {
		return header.getComponent();
	}
}
