package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.tibco.TibcoEMSUtilities;

import javax.swing.JComponent;

/**
 * Step editor for tibco.  allows the user to select a JNDI or JMS connection, then a Destination.
 */
public class TibcoEMSStepEditor extends GeneralJndiJmsStepEditor {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.esb.tibco.TibcoEMSStepEditor";

	/**
	 * Sets the TIBCO JNDI factory and URL defaults, then calls super.
	 */
	protected void setup() {
		autoSetJNDIFactory = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
		// Unlike the direct editor, this default uses the tibjmsnaming JNDI scheme on the same
		// port.
		autoSetJNDIUrl     = "tibjmsnaming://{{TIBCO_SERVER}}:7222";
		super.setup();
	}

	protected JComponent makeConnectInfoPanel() {
		// Warns without blocking when the TIBCO client classes cannot be found, then builds the
		// standard panel.
		if ( ! TibcoEMSUtilities.verifyClassesAvailable() ) {
			LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.tibco.classes.missing"));
		}
		return super.makeConnectInfoPanel();
	}
	
}
