/*
 * Builds the connection panel of the direct TIBCO JMS step editor and presets the JNDI factory
 * class and server URL before the inherited setup runs. makeConnectInfoPanel warns when the TIBCO
 * client classes are missing, yet it still lays out the URL, user and password fields. It also
 * adds the share-producer and keep-reference checkboxes and two right-aligned buttons wired to the
 * inherited advanced-connection and stop-all actions.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.tibco.TibcoEMSUtilities;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Step editor for tibco. allows the user to select a JNDI or JMS connection, then a Destination.
 */
public class TibcoDirectJMSStepEditor extends GeneralJndiJmsStepEditor {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.esb.tibco.TibcoDirectJMSStepEditor";
	
	public static String NAME = "JMSNodeEditor";

	@Override
	protected void setup() {
		// These fields are assigned before super.setup() so that the inherited setup already sees
		// the TIBCO values. The URL keeps a {{TIBCO_SERVER}} placeholder to be filled in later.
		autoSetJNDIFactory = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
		autoSetJNDIUrl     = "tcp://{{TIBCO_SERVER}}:7222";
		super.setup();
	}

	protected JComponent makeConnectInfoPanel() {
		// The missing-classes notice is informational only, and the panel is built either way.
		if ( ! TibcoEMSUtilities.verifyClassesAvailable() ) {
			LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.tibco.classes.missing"));
		}
		GridPanel gp = new GridPanel();
		gp.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoDirectJMSStepEditor.str.2"), this.jndiServerURLCB.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.jndiuserL"), this.userCB.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.jndipwdL"), this.passwordTF);
		GridPanel two = new GridPanel();
		JPanel hold = new JPanel(new BorderLayout(0,0));
		JPanel hold2 = new JPanel(new BorderLayout(0,0));
		this.advancedJNDIConnB.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						doConectionAdvancedDialog();
					}
				});
		this.killAllEnginesB.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						stopAllActionCalled();
					}
				});
		// With BorderLayout, shareProducerCB takes the center and keepRefCB sits above it in the
		// north slot.
		hold.add(shareProducerCB);
		hold.add(keepRefCB,BorderLayout.NORTH);
		setupShareStateListeners();
		
		// The two buttons share one right-aligned row with no gaps, placed on the east side of
		// hold2.
		JPanel butts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		butts.add(this.killAllEnginesB);
		butts.add(this.advancedJNDIConnB);
		hold2.add( butts, BorderLayout.EAST);
		
		two.add(hold);
		two.add(hold2);
		gp.add(two.getPanel());
		return gp.getPanel();
	}
	
}
