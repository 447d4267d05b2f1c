/*
 * Builds the Swing editor for the JNDI messaging step. Producer, receiver and reply-to panels each
 * pair their destination combo with two browse buttons. One lists JNDI names and the other lists
 * queues through the factory chosen in jndiConnFactCB. Checkbox listeners enable or disable each
 * panel. A tabbed connection-properties panel holds a custom properties table and second-level
 * credentials. displayCustomConnPropertiesPanel copies these from the step into the fields, and
 * extendedSave writes them back to the step.
 */
package com.obvelor.lisa.esb.jndi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.jms.AbstractJMSNodeController;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSNodeEditor;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;

/**
 * The GUI editor class
 * 
 */
public class GeneralJndiJmsStepEditor extends JMSNodeEditor {
    
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor";

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.jms.JMSNodeEditor#setup()
	 */
	protected void setup() {
		// Cleared before super.setup() so the flag already holds false when the superclass setup
		// executes.
		usingConnectionTabs = false;
		super.setup();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.jms.JMSNodeEditor#makeConnectInfoPanel()
	 */
	protected JComponent makeConnectInfoPanel() {
		JPanel out = getJMSConnectionPanel();
		// Runs only after the connection panel has been created, so the listeners are set up once
		// that panel exists.
		setupShareStateListeners();
		return out;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.jms.JMSNodeEditor#makeProducerPanel()
	 */
	protected JPanel makeProducerPanel() {
		GridPanel gp = new GridPanel();

		// create UI stuff
		prodJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The JNDI lookup targets prodDestinationCB; the queue lookup below uses the same
				// combo but also reads jndiConnFactCB.
				doDestinationList(prodDestinationCB);
			}
		});

		producerEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProdPanel(producerEnableCB.isSelected());
			}
		});

		prodQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDestinationQueList(prodDestinationCB, jndiConnFactCB);
			}
		});

		prodMessageTypeCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Ignores the deselection event, so onMessageTypeChange runs once per selection
				// change.
				if (e.getStateChange() != ItemEvent.SELECTED) return;

				onMessageTypeChange();
			}
		});

		customPropertiesButton = ButtonManager.makePlainTextButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5"));
		customPropertiesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCustomPropsDialog();
			}
		});
		// layout panel
		gp.add(producerEnableCB, producerEnableTransCB);
		// Each destination row carries its browse button in the third column, and the type row
		// carries the queue browse button.
		gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), prodDestinationCB.getComponent(), prodJNDIBrowseButton);
		gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), prodDestTypeCB, prodQueBrowseButton);
		gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), prodMessageTypeCB);

		// properties panel is special as it leaves a bit of room on the right for the button
		JPanel cph = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		cph.add(customPropertiesButton);
		gp.add(cph);

		// amend types
		prodDestTypeCB.setEditable(false);
		prodMessageTypeCB.setEditable(false);

		return gp.getPanel();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.jms.JMSNodeEditor#makeReceiverPanel()
	 */
	protected JPanel makeReceiverPanel() {
		GridPanel gp = new GridPanel();

		recJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same pattern as the producer panel, aimed at recDestinationCB.
				doDestinationList(recDestinationCB);
			}
		});

		receiverEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableRecPanel(receiverEnableCB.isSelected());
			}
		});

		recQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDestinationQueList(recDestinationCB, jndiConnFactCB);
			}
		});

		receiverEnableTempCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setUpTempQueEnabled();
			}
		});

		gp.add(receiverEnableCB, null, null);
		gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), recDestinationCB.getComponent(), recJNDIBrowseButton);
		gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), recDestTypeCB, recQueBrowseButton);
		gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), receiverTimeoutTF);

		// Async queue choices are taken from the current test execution once, when this panel is
		// built.
		AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
		asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null);
		setupCombo(asyncQueuesDropDown);

		recDestTypeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A change of destination type re-evaluates whether the async queue field is
				// enabled.
				setUpAsyncPropTFEnabled();
			}
		});
		gp.add(ModuleLegacy.resources.get("jms.editor.asyncpropkey"), asyncQueuesDropDown.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.durablekey"), durableKeyCB.getComponent());

		gp.add(ModuleLegacy.resources.get("jms.editor.rec.session.mode"), receiverSessionModeCB);
		gp.add(receiverEnableTempCB);

		gp.add(autoExtractPayLoadCB);

		recDestTypeCB.setEditable(false);

		return gp.getPanel();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.jms.JMSNodeEditor#makeReplyToPanel()
	 */
	protected JPanel makeReplyToPanel() {
		GridPanel gp = new GridPanel();

		repToJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same pattern again, aimed at repToDestinationCB.
				doDestinationList(repToDestinationCB);
			}
		});

		repToEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableRepToPanel(repToEnableCB.isSelected());
			}
		});
		repToQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDestinationQueList(repToDestinationCB, jndiConnFactCB);
			}
		});

		gp.add(repToEnableCB, null, null);
		gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), repToDestinationCB.getComponent(), repToJNDIBrowseButton);
		gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), repToDestTypeCB, repToQueBrowseButton);
		repToDestTypeCB.setEditable(false);

		return gp.getPanel();
	}

	/**
	 * The credential fields are created with the editor, not inside getAuthPanel, so
	 * displayCustomConnPropertiesPanel and extendedSave can work on them whether or not the auth
	 * tab was built.
	 */
	protected JCheckBox secondLevelCredsEnabledCB = new JCheckBox(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.0"));

	protected PrefillCombo      secondLevelJMSUser   = new PrefillCombo("lisa.secondLevelJMSUser", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
	protected JPasswordField    secondLevelJMSPassword = new JPasswordField();
	                            
	protected JPanel makeConnectionPropsPanel() {
		// Holds two tabs: the custom connection properties table and the second-level
		// authentication panel.
		JPanel main = new JPanel(new java.awt.BorderLayout(0, 0));
		JTabbedPane jt = new JTabbedPane(JTabbedPane.TOP);

		// store props tab
		JPanel p = new JPanel(new java.awt.BorderLayout(0, 0));
		p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.customconnectionpropstitle")), java.awt.BorderLayout.NORTH);

		// need to construct param panel with out tool bars
		customConnPropertiesTable = new ParametersJTablePanel(false); // no Toolbars
		// The table is assigned here, before displayCustomConnPropertiesPanel is called further
		// down; without it the null guard there would skip filling the table.
		customConnPropertiesTable.setPopupCommandsEnabled(true);

		p.add(customConnPropertiesTable, java.awt.BorderLayout.CENTER);
		jt.add(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.1"), p);

		// auth creds from the second level tab
		jt.add(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.2"), getAuthPanel());

		// fill in properties
		displayCustomConnPropertiesPanel();

		main.add(jt, java.awt.BorderLayout.CENTER);

		return main;
	}

	protected void displayCustomConnPropertiesPanel() {
		// Casts to the generic controller, so any AbstractJMSNodeController subtype works here.
		JMSNode n = (JMSNode) ((AbstractJMSNodeController<?>) ni).getStep();

		// The table exists only once makeConnectionPropsPanel has run, so a call before that fills
		// the credential fields only.
		if (customConnPropertiesTable != null) {
			customConnPropertiesTable.setParameters(n.getCustomConnectionProps());
		}

		// Only ever selects the checkbox; when the step has second-level auth disabled, the
		// checkbox keeps whatever state it already had.
		if (n.isSecondLevelAuthEnabled()) {
			secondLevelCredsEnabledCB.setSelected(true);
		}

		// A null user or password in the step leaves the matching field unchanged.
		if (n.getSecondLevelAuthUser() != null) {
			secondLevelJMSUser.setText(n.getSecondLevelAuthUser());
		}

		if (n.getSecondLevelAuthPwd() != null) {
			secondLevelJMSPassword.setText(n.getSecondLevelAuthPwd());
		}
	}

	protected void extendedSave() {
		JMSNode n = (JMSNode) ((AbstractJMSNodeController<?>) ni).getStep();

		// Both branches store the typed user and password, and only the enabled flag differs. For
		// example, with the box unticked and user "u", the step saves enabled=false with user "u",
		// so the credentials survive a later re-enable.
		if (secondLevelCredsEnabledCB.isSelected()) {
			n.setSecondLevelAuthEnabled(true);
			n.setSecondLevelAuthUser(secondLevelJMSUser.getText());
			// getPassword returns a char array, which is turned into a String; an empty field
			// saves as an empty string, not null.
			n.setSecondLevelAuthPwd(new String(secondLevelJMSPassword.getPassword()));
		} else {
			n.setSecondLevelAuthEnabled(false);
			n.setSecondLevelAuthUser(secondLevelJMSUser.getText());
			n.setSecondLevelAuthPwd(new String(secondLevelJMSPassword.getPassword()));
		}
	}

	/**
	 * Panel that stores the user and password
	 * <p>
	 * 
	 * @return new Auth panel
	 */
	protected JPanel getAuthPanel() {
		// Three rows, in order: the enable checkbox, the user combo and the password field.
		GridPanel gp = new GridPanel();

		gp.add(secondLevelCredsEnabledCB);
		gp.add(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.3"), secondLevelJMSUser.getComponent());
		gp.add(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.4"), secondLevelJMSPassword);

		// A titled header sits above the grid of credential rows.
		JPanel holder = new JPanel(new java.awt.BorderLayout(0, 0));
		holder.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("autogen.esb.jndi.GeneralJndiJmsStepEditor.str.5")), java.awt.BorderLayout.NORTH);
		holder.add(gp.getPanel(), java.awt.BorderLayout.CENTER);

		return holder;
	}

}
