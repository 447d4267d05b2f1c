package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordTypePanel;
import com.obvelor.util.swing.GridPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class MQRecordTypePanel extends RecordTypePanel {
	/**
	 * Basic ctor
	 * 
	 * @param wp
	 *            the wizard panel
	 * @param protocolHandler
	 *            the MQ protocol handler
	 */
	public MQRecordTypePanel(WizardPanel wp, MQProtocolHandler protocolHandler) {
		super(wp, protocolHandler);
	}

	/**
	 * Every resource key is looked up with an ".mq" suffix, so the shared record-type panel shows
	 * MQ-specific wording.
	 */
	protected String getString(String key) {
		return ModuleLegacy.resources.get(key + ".mq", new String[0]);
	}

	protected JPanel getExtraInfoPanel() {
		GridPanel gp = new GridPanel();
		final JComboBox mqModeCB = new JComboBox(JMSNode.MQ_MODE_LIST);
		gp.add(ModuleLegacy.resources.get("jms.editor.mq.modeL", new String[0]) + " ", mqModeCB);
		// Preselects the mode that matches the handler's stored connection type, so the combo
		// opens showing the current setting.
		mqModeCB.setSelectedItem(JMSNode.IbmMqMode
				.getIbmMqModeByXML(((MQProtocolHandler) protocolHandler).getConnectionType()));
		// The listener is added after the initial selection, so presetting the combo does not
		// write back to the handler.
		mqModeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((MQProtocolHandler) protocolHandler).setConnectionType(((JMSNode.IbmMqMode) mqModeCB.getSelectedItem())
						.xmlValue());
			}
		});
		return gp.getPanel();
	}
}
