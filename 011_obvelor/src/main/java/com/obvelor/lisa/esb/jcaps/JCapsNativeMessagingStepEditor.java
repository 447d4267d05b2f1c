/*
 * Builds the Swing editor for a JMS step that connects through JCaps. setup() turns on the
 * selector query tab and then defers to the inherited JMSNodeEditor setup. The connection panel
 * comes from getJCapsConnectionPanel(). displayConnectPanel copies the connection type, host, port
 * and error target from the step into the fields. The producer, receiver and reply-to panels are
 * laid out on GridPanels. Their checkboxes, combos and buttons are wired to inherited methods that
 * enable fields, refresh dependent controls or open dialogs.
 */
package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSNodeEditor;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JCapsNativeMessagingStepEditor extends JMSNodeEditor {
    /**
     * Fully qualified name of this editor as a constant, marked NonNls so it is not treated as
     * translatable text.
     */
    @NonNls
	public static final String CLASS = "com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStepEditor";
	/**
	 * Used as the title of the information message shown when the JCaps classes are missing.
	 */
	public static String        NAME  = "JMSNodeEditor";

	protected void setup() {
        // Set before super.setup() so the flag already holds true when the superclass setup
        // executes.
        showSelctorQueryTab = true;
		super.setup();
	}


	protected JComponent makeConnectInfoPanel() {
		// The panel is built first and is returned whether or not the class check passes; a failed
		// check only shows an information message and does not stop the editor from opening.
		JPanel out = getJCapsConnectionPanel();
		// warn when the JCaps classes are not available on the classpath
		if (!JCapsUtilities.verifyClassesAvailable())
			LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.jcaps.classes.missing"));
		return out;
	}


	// these are initialisation details that the editor will need to do
	protected void displayConnectPanel() {
		// Assumes ni is a JCapsNativeMessagingStepController; any other controller type throws
		// ClassCastException at this cast.
		JMSNode n = (JMSNode) ((JCapsNativeMessagingStepController) ni).getStep();
		currentConnectionType = n.getConnectionType();
		if (cat.isDebugEnabled()) cat.debug("Set messaging connection type to: " + currentConnectionType);
		
		jcapsHost.setText(n.getJCapsHost());
		jcapsPort.setText(n.getJCapsPort());

		// The error-target choices are the nodes of the current test case; when the step has no
		// target stored, "fail" is selected instead.
		onError.setList(ni.getTestCaseInfo().getNodes());
		if (n.getOnError() != null) {
			onError.setCurrElement(n.getOnError());
		} else {
			onError.setCurrElement("fail");
		}
	}


	protected JPanel makeProducerPanel() {
		GridPanel gp = new GridPanel();

		producerEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Follows the checkbox state, so unticking it disables the producer fields and
				// ticking it enables them again.
				enableProdPanel(producerEnableCB.isSelected());
			}
		});

		prodMessageTypeCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A combo fires an item event for the deselected entry as well; returning on
				// anything but SELECTED makes onMessageTypeChange run once per change, not twice.
				if (e.getStateChange() != ItemEvent.SELECTED) return;

				onMessageTypeChange();
			}
		});

		customPropertiesButton = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5"));
		customPropertiesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCustomPropsDialog();
			}
		});

		gp.add(producerEnableCB, producerEnableTransCB);
		gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), prodDestinationCB.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), prodDestTypeCB);
		gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), prodMessageTypeCB);


		// properties panel is special as it leaves a bit of room on the right for the button
		JPanel cph = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		cph.add(customPropertiesButton);
		gp.add(cph);

		// Not editable, so only the listed destination and message types can be chosen, never free
		// text.
		prodDestTypeCB.setEditable(false);
		prodMessageTypeCB.setEditable(false);

		return gp.getPanel();
	}


	protected JPanel makeReceiverPanel() {
		GridPanel gp = new GridPanel();

		receiverEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableRecPanel(receiverEnableCB.isSelected());
			}
		});

		receiverEnableTempCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Re-evaluates the temporary-queue option each time the checkbox is clicked.
				setUpTempQueEnabled();
			}
		});

		gp.add(receiverEnableCB, null, null);
		gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), recDestinationCB.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), recDestTypeCB);
		gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), receiverTimeoutTF);

		// The async queue choices are read from the current test execution once, when this panel
		// is built.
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



	protected JPanel makeReplyToPanel() {
		GridPanel gp = new GridPanel();

		repToEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableRepToPanel(repToEnableCB.isSelected());
			}
		});
		repToQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"),
				ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The lookup is given repToDestinationCB as its target and jndiConnFactCB as the
				// source of the connection factory.
				doDestinationQueList(repToDestinationCB, jndiConnFactCB);
			}
		});

		gp.add(repToEnableCB, null, null);
		// The queue browse button created above goes in the destination row.
		gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), repToDestinationCB.getComponent(), repToQueBrowseButton);
		gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), repToDestTypeCB);
		repToDestTypeCB.setEditable(false);

		return gp.getPanel();
	}
}
