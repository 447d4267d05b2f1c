/*
 * A Swing editor for a TIBCO Rendezvous messaging step, built by overriding protected hooks of the
 * generic JMS step editor. The panel builders lay out the producer, receiver and reply-to widgets
 * and attach listeners that keep them consistent. Inbox mode locks out the receiver and reply-to
 * panels, and inbox reply mode swaps the producer destination for a reply key. Certified messaging
 * toggles all the CM fields together. displayConnectPanel copies the step's JMSNode values into
 * the widgets and recomputes the same enable states, and extendedSave writes the inbox, CM and
 * async values back.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSNodeEditor;
import com.obvelor.lisa.jms.tibco.TibcoRVUtilities;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TibcoRVStepEditor extends JMSNodeEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.esb.tibco.TibcoRVStepEditor";

	/**
	 * Used as the title of the info message shown when the Rendezvous classes cannot be found.
	 */
	public static String NAME = "TibcoRVStepEditor";
	
	protected void setup() {
		// Both flags are assigned before super.setup() so that the inherited setup already sees
		// them when it runs.
		autoEnableAsyncKey = true;
		showSelctorQueryTab = false;
		super.setup();
	}

	protected JComponent makeConnectInfoPanel() {
		// The panel is built before the class check, so the editor still opens with full fields
		// and the user only gets an informational warning.
		JPanel out = getTibcoRVConnectionPanel();
		if (!TibcoRVUtilities.verifyClassesAvailable()) {
			LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.tibco.classes.missing",new String[] {}));
		}
		return out;
	}

	protected void displayConnectPanel() {
		// The cast through Object lets this compile whatever the declared type of ni is. At run
		// time it throws ClassCastException if ni is not a TibcoRVStepController.
		JMSNode n = (JMSNode)((TibcoRVStepController)(Object)ni).getStep();

		currentConnectionType = n.getConnectionType();
		if (cat.isDebugEnabled()) cat.debug("Set messaging connection type to: " + currentConnectionType);

  		tibRvModeCB.setSelectedItem(n.getTibRvConnectionModeEnum());
  		
  		rvDaemon.setText(n.getTibRvDaemon());
  		rvNetwork.setText(n.getTibRvNetwork());
  		rvService.setText(n.getTibRvService());
  		
  		certMsgEnableCB.setSelected(n.isTibRvCertifiedMsgEnabled());
		
  		inBoxTypeCB.setSelected(n.isTibRvInboxType());
		// The send-field combo is enabled on every load, whatever values the node holds.
		tibrvSendFieldCB.setEnabled(true);
		inBoxTimeOutTF.setText(n.getTibRvInBoxTimeOut());
		inBoxReplyModeCB.setSelected(n.isTibRvInBoxReplyMode());
		inBoxReplyReqObjKey.setText(n.getTibRvInBoxReplyObjKey());

		cmSenderNameTF.setText(n.getTibRvCmName());
		cmTimeLimitTF.setText(n.getTibRvCmTimeLimitSeconds());
		cmAdvisorySubjectTF.setText(n.getTibRvCmConfirmAdvisorySubject());
		cmRequestOld.setSelected(n.isTibRvCmRequestOld());
		cmLedgerNameTF.setText(n.getTibRvCmLedgerName());
		cmLedgerSyncCB.setSelected(n.isTibRvCmLedgerSync());
		cmRelayAgentTF.setText(n.getTibRvCmRelayAgent());
		cmPreregisterListenerTF.setText(n.getTibRvCmPreRegisterListener());

		// This repeats the certified-messaging listener so a freshly loaded step shows the same
		// enable state as toggling the checkbox would.
		if(certMsgEnableCB.isSelected()) {
			cmSenderNameTF.setEnabled(true);
			cmAdvisorySubjectTF.setEnabled(true);
			cmTimeLimitTF.setEnabled(true);
			cmRequestOld.setEnabled(true);
			cmLedgerNameTF.setEnabled(true);
			cmLedgerSyncCB.setEnabled(true);
			cmRelayAgentTF.setEnabled(true);
			cmPreregisterListenerTF.setEnabled(true);
		} else {
			cmSenderNameTF.setEnabled(false);
			cmAdvisorySubjectTF.setEnabled(false);
			cmTimeLimitTF.setEnabled(false);
			cmRequestOld.setEnabled(false);
			cmLedgerNameTF.setEnabled(false);
			cmLedgerSyncCB.setEnabled(false);
			cmRelayAgentTF.setEnabled(false);
			cmPreregisterListenerTF.setEnabled(false);			
		}

		// The timeout is editable only for an inbox send that is not in reply mode. For example,
		// inbox true with reply true disables it, inbox true with reply false enables it, and
		// inbox false always disables it.
		if (n.isTibRvInboxType()) {
			inBoxTimeOutTF.setEnabled(!n.isTibRvInBoxReplyMode());
		} else {
			inBoxTimeOutTF.setEnabled(false);
		}
		
		// This depends only on reply mode, not on inbox type, so a node saved with reply mode on
		// and inbox off still shows the key field enabled.
		if (n.isTibRvInBoxReplyMode()) {
			inBoxReplyReqObjKey.setEnabled(true);
		} else {
			inBoxReplyReqObjKey.setEnabled(false);
		}

		// The error target list is refilled from the test case's nodes on each display, and it
		// falls back to "fail" when the step has no target set.
		onError.setList(ni.getTestCaseInfo().getNodes());
		if (n.getOnError() != null) {
			onError.setCurrElement(n.getOnError());
		} else {
			onError.setCurrElement("fail");
		}
	}

	/**
	 * Runs after the producer panel is shown, which enables the destination again; in inbox reply
	 * mode the reply key takes its place.
	 */
	protected void extendedDisplay() {
		if (inBoxTypeCB.isSelected() && inBoxReplyModeCB.isSelected()) prodDestinationCB.setEnabled(false);
	}

	protected JPanel makeProducerPanel() {
		//declarations
		GridPanel gp = new GridPanel();
		//listeners
		producerEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProdPanel(producerEnableCB.isSelected());
			}
		});
		prodMessageTypeCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Item listeners fire for both the deselected old item and the selected new one.
				// Without this filter, onMessageTypeChange would run twice per change.
				if(e.getStateChange() != ItemEvent.SELECTED) return;
				onMessageTypeChange();
			}
		});

		// Turning inbox mode on unchecks and locks both the receiver and reply-to panels, then
		// lets the reply-mode checkbox decide between destination and reply key. Turning it off
		// unlocks those checkboxes but does not re-check them.
		inBoxTypeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (inBoxTypeCB.isSelected()) {
					// This is set to true first and then overridden inside the reply-mode branch,
					// so the final timeout state comes only from reply mode.
					inBoxTimeOutTF.setEnabled(true);
					enableRecPanel(false);
					receiverEnableCB.setSelected(false);
					receiverEnableCB.setEnabled(false);
					enableRepToPanel(false);
					repToEnableCB.setSelected(false);
					repToEnableCB.setEnabled(false);
					inBoxReplyModeCB.setEnabled(true);
					if (inBoxReplyModeCB.isSelected()) {
						inBoxReplyReqObjKey.setEnabled(true);
						prodDestinationCB.setEnabled(false);
						inBoxTimeOutTF.setEnabled(false);
					} else {
						inBoxReplyReqObjKey.setEnabled(false);
						prodDestinationCB.setEnabled(true);
						inBoxTimeOutTF.setEnabled(true);
					}
				} else {
					inBoxTimeOutTF.setEnabled(false);
					receiverEnableCB.setEnabled(true);
					repToEnableCB.setEnabled(true);
					inBoxReplyModeCB.setEnabled(false);
					inBoxReplyReqObjKey.setEnabled(false);
					// The destination is restored only when the producer itself is enabled,
					// matching what enableProdPanel would leave.
					prodDestinationCB.setEnabled(producerEnableCB.isSelected());
				}
			}
		});

		// This is the same branch as the inner reply-mode case above. While inbox mode is off,
		// this checkbox is disabled, so a user cannot click it to reach this listener.
		inBoxReplyModeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (inBoxReplyModeCB.isSelected()) {
					inBoxReplyReqObjKey.setEnabled(true);
					prodDestinationCB.setEnabled(false);
					inBoxTimeOutTF.setEnabled(false);
				} else {
					inBoxReplyReqObjKey.setEnabled(false);
					prodDestinationCB.setEnabled(true);
					inBoxTimeOutTF.setEnabled(true);
				}
			}
		});

		// The rows are added top to bottom: enable and inbox checkboxes, destination, message
		// type, send field, then an empty spacer label.
		gp.add(producerEnableCB, inBoxTypeCB);
		gp.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.0"), prodDestinationCB.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), prodMessageTypeCB);
		gp.add(ModuleLegacy.resources.get("jms.editor.tibco.sendfieldL"), tibrvSendFieldCB.getComponent());
		gp.add(new JLabel(""));

		//the destination type and message type combos are not editable
		prodDestTypeCB.setEditable(false);
		prodMessageTypeCB.setEditable(false);
		// The main grid takes the center, and the inbox timeout and reply options sit below it in
		// an etched box.
		JPanel holder = new JPanel(new BorderLayout(0, 0));

		GridPanel gp2 = new GridPanel();
		JPanel holder2 = new JPanel(new BorderLayout(0, 0));
		holder2.setBorder(BorderFactory.createEtchedBorder());

		gp2.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.1"), inBoxTimeOutTF);
		gp2.add(inBoxReplyModeCB, inBoxReplyReqObjKey);
		holder2.add(gp2.getPanel(), BorderLayout.CENTER);

		holder.add(gp.getPanel(), BorderLayout.CENTER);
		holder.add(holder2, BorderLayout.SOUTH);

		return holder;
	}

	protected JPanel makeReceiverPanel() {
		//declarations
		GridPanel gp = new GridPanel();
		//listeners
		receiverEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableRecPanel(receiverEnableCB.isSelected());
			}
		});
		receiverEnableTempCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The temporary-queue checkbox delegates its field enabling to the inherited
				// setUpTempQueEnabled.
				setUpTempQueEnabled(); 
			}
		});
		//components
		gp.add(receiverEnableCB, null, null);
		gp.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.0"), recDestinationCB.getComponent());
		gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), receiverTimeoutTF);
		
		//async props
        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        // The label text comes from a resource key under the IBM MQ editor's prefix.
        asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), 
        		null, aqc.getQueueWrapperList(),  
        		LisaPrefs.getLisaPrefsObj(), true, null);
        setupCombo(asyncQueuesDropDown);
        gp.add(ModuleLegacy.resources.get("jms.editor.asyncpropkey"), asyncQueuesDropDown.getComponent());
        
		//default combo settings
		recDestTypeCB.setEditable(false);
		return gp.getPanel();
	}

	protected JPanel makeReplyToPanel() {
		//declarations
		GridPanel gp = new GridPanel();
		//listeners
		repToEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableRepToPanel(repToEnableCB.isSelected());
			}
		});
		repToQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources.getIcon("icon.magnifier-repo"),"quelookup");
		//components
		gp.add(repToEnableCB, null, null);
		gp.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.0"), repToDestinationCB.getComponent());
		repToDestTypeCB.setEditable(false);
		
		// This listener is registered while the reply-to panel is built, so toggling certified
		// messaging only updates the CM fields once this builder has run. The enable logic is the
		// same eight-field switch used in displayConnectPanel.
		certMsgEnableCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(certMsgEnableCB.isSelected()){
					cmSenderNameTF.setEnabled(true);
					cmAdvisorySubjectTF.setEnabled(true);
					cmTimeLimitTF.setEnabled(true);
					cmRequestOld.setEnabled(true);
					cmLedgerNameTF.setEnabled(true);
					cmLedgerSyncCB.setEnabled(true);
					cmRelayAgentTF.setEnabled(true);
					cmPreregisterListenerTF.setEnabled(true);
					
				} else {
					cmSenderNameTF.setEnabled(false);
					cmAdvisorySubjectTF.setEnabled(false);
					cmTimeLimitTF.setEnabled(false);
					cmRequestOld.setEnabled(false);
					cmLedgerNameTF.setEnabled(false);
					cmLedgerSyncCB.setEnabled(false);
					cmRelayAgentTF.setEnabled(false);
					cmPreregisterListenerTF.setEnabled(false);
				}
			}
		});

		JPanel holder = new JPanel(new BorderLayout(0, 0));
		
		GridPanel gp2 = new GridPanel();
		JPanel holder2 = new JPanel(new BorderLayout(0, 0));

		gp2.add(certMsgEnableCB);
		gp2.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.2"), cmSenderNameTF);
		gp2.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.3"), cmAdvisorySubjectTF);
		gp2.add(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.4"), cmTimeLimitTF);
		gp2.add("", cmRequestOld);
		// The inner lookup's result is itself used as the key for the outer lookup, and the same
		// holds for the next two labels.
		gp2.add(ModuleESB.resources.get(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.5")), cmLedgerNameTF);
		gp2.add("", cmLedgerSyncCB);
		gp2.add(ModuleESB.resources.get(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.6")), cmRelayAgentTF);
		gp2.add(ModuleESB.resources.get(ModuleESB.resources.get("autogen.esb.tibco.TibcoRVStepEditor.str.7")), cmPreregisterListenerTF);

		holder2.add(gp2.getPanel(), BorderLayout.CENTER);

		JPanel holder3 = new JPanel(new BorderLayout(0, 0));
		holder3.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.reptoborderL")), BorderLayout.NORTH);
		holder3.add(gp.getPanel(), BorderLayout.CENTER);
		
		// The certified-messaging group sits at the top, and the titled reply-to grid fills the
		// rest of the panel.
		holder.add(holder2, BorderLayout.NORTH);
		holder.add(holder3, BorderLayout.CENTER);
		
		return holder;
	}

	protected void extendedSave() {
		// This uses the same cast as displayConnectPanel, so the same ClassCastException applies
		// for any other controller type.
		JMSNode n = (JMSNode)((TibcoRVStepController)(Object)ni).getStep();

		n.setTibRvInboxType(inBoxTypeCB.isSelected());
		// Text fields are stored exactly as typed, with no numeric parsing of the timeout or time
		// limit at this point.
		n.setTibRvInBoxTimeOut(inBoxTimeOutTF.getText());
		n.setTibRvInBoxReplyMode(inBoxReplyModeCB.isSelected());
		n.setTibRvInBoxReplyObjKey(inBoxReplyReqObjKey.getText());
		n.setTibRvCmName(cmSenderNameTF.getText());
		n.setTibRvCmTimeLimitSeconds(cmTimeLimitTF.getText());
		n.setTibRvCmConfirmAdvisorySubject(cmAdvisorySubjectTF.getText());
		n.setTibRvCmRequestOld(cmRequestOld.isSelected());
		n.setTibRvCmLedgerName(cmLedgerNameTF.getText());
		n.setTibRvCmLedgerSync(cmLedgerSyncCB.isSelected());
		n.setTibRvCmRelayAgent(cmRelayAgentTF.getText());
		n.setTibRvCmPreRegisterListener(cmPreregisterListenerTF.getText());
		
		//async prop
 		String t = (asyncQueuesDropDown.getText());
		// A non-empty async key forces the async queue subscribe type and disallows remote
		// execution; clearing it restores the plain queue type, clears the key and re-allows remote
		// execution.
		if (!StrUtil.isEmpty(t)) {
			// The key is stored exactly as typed, with no trimming. A value of spaces only counts
			// as empty or not according to StrUtil.isEmpty, which is not shown.
			n.setAsyncPropKey(t);
			n.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_Q);
			ni.setRemoteServerAllowed(false);
		} else {
			n.setSubscribeType(JMSNode.DESTINATION_TYPE_Q);
			n.setAsyncPropKey(null);
			ni.setRemoteServerAllowed(true);
		}
		
	}
}
