/*
 * Provides the Swing editor for a webMethods Broker messaging step, built on the generic JMS node
 * editor. setup() sets which message types are offered and some base-editor flags, then adds a tab
 * listener. Whenever the message tab is shown for a MAPPED or WMBROKER type, that listener
 * rebuilds its content from a lazily created mapped-message or broker-event panel. extendedDisplay
 * copies node settings into the controls and extendedSave writes them back. preFillInputEditor
 * fills the message editor from the producer destination's definition; it runs when the current
 * model is clean or the force checkbox is ticked.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.common.data.DataTree;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.msg.MappedMessageEditor;
import com.obvelor.lisa.esb.webmethods.broker.BEUtils;
import com.obvelor.lisa.esb.webmethods.broker.BrokerEventRendererPanel;
import com.obvelor.lisa.esb.webmethods.broker.BrokerEventWrapper;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSNode.MessageType;
import com.obvelor.lisa.jms.JMSNodeEditor;
import com.obvelor.lisa.jms.wm.DocTypeListDialog;
import com.obvelor.lisa.jms.wm.WMUtilities;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * This class is the gui editor for the Webmethods Broker step.
 *
 */
public class WebmethodsBrokerStepEditor extends JMSNodeEditor {
    /**
     * Holds this class's fully qualified name as a string literal.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStepEditor";
    /**
     * When ticked, the next visit to the message tab runs preFillInputEditor even if the message
     * model is not clean; the tab listener clears it after use, so it applies once. Its enabled
     * state follows the producer panel through enableProdPanel.
     */
    protected JCheckBox forcePreFill = new JCheckBox(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.0"));
    /**
     * Set in processBrokerEventEditor and processWmBrokerListDialogFinished, from the node or as a
     * new wrapper. The tab listener reads it for the clean check and preFillInputEditor passes it
     * on.
     */
    protected BrokerEventWrapper currentBrokerEventWrapper;
    /**
     * Stored with setWmBrokerConvertResponse. Its selection decides whether the two conversion
     * radio buttons are enabled.
     */
    protected JCheckBox convertRsp = new JCheckBox(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.1"));
    /**
     * Shares a ButtonGroup with convert2String, so exactly one can be selected. Only this button's
     * state is saved; a selected convert2String is stored as false.
     */
    protected JRadioButton convert2XML = new JRadioButton(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.2"));
    protected JRadioButton convert2String = new JRadioButton(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.3"));

    /**
     * custom setup method
     */
    @Override
    protected void setup() {
        // Offers four message types, in this order. These and the flags below are assigned before
        // super.setup(), so they are already in place while the base setup runs.
        SUPPORTED_MESSAGE_TYPE_LIST = new JMSNode.MessageType[]{JMSNode.MessageType.WMBROKER, JMSNode.MessageType.MAPPED, JMSNode.MessageType.OBJECT, JMSNode.MessageType.MESSAGE};
        showSelctorQueryTab = true;
        usingConnectionTabs = false;
        autoEnableAsyncKey = true;
        super.setup();

        // Fires on every tab change but does work only when the message tab becomes selected with
        // MAPPED or WMBROKER chosen. For other types, whatever the message tab already holds stays
        // there.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MessageType msgType = (MessageType) prodMessageTypeCB.getSelectedItem();
                if (tabs.getSelectedComponent() == msgPanel && (msgType.equals(MessageType.MAPPED) || msgType.equals(MessageType.WMBROKER))) {
                    // The step is read through the controller each time, so the node that is
                    // current at that moment is used.
                    JMSNode n = (JMSNode) ((WebmethodsBrokerStepController) ni).getStep();
                    JPanel p = new JPanel();
                    p.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jms.editor.message.borderL")));
                    if (msgType.equals(MessageType.MAPPED)) {
                        // The mapped-message editor is built once and then reused, so
                        // currentMappedMessage is read from the node only on the first visit. Each
                        // visit wraps the same editor in a new group-box panel.
                        if (mappedMessagePanel == null) {
                            currentMappedMessage = n.getMappedMessage();
                            if (currentMappedMessage == null) {
                                // A node without a mapped message gets a fresh one of the
                                // webMethods broker type, so the editor never receives null.
                                currentMappedMessage = MappedMessage.getMappedMessage(MappedMessage.WEBMTHODS_BROKER_TYPE);
                            }
                            mappedMessagePanel = new MappedMessageEditor(currentMappedMessage);
                        }
                        p.setLayout(new BorderLayout(0, 0));
                        p.add(mappedMessagePanel, BorderLayout.CENTER);
                        // The base editor's fill button stays disabled for both custom message
                        // kinds; processBrokerEventEditor does the same for WMBROKER.
                        fillButton.setEnabled(false);
                        // Prefill runs automatically only for a clean message, or when forced.
                        // Clearing the checkbox afterwards stops a forced prefill from repeating
                        // on the next visit.
                        if ((currentMappedMessage != null && currentMappedMessage.isClean()) || forcePreFill.isSelected()) {
                            preFillInputEditor();
                            forcePreFill.setSelected(false);
                        }
                    } else if (msgType.equals(MessageType.WMBROKER)) {
                        boolean brokerPanelReady = true;
                        // Any failure while building the broker panel is logged and shown to the
                        // user instead of being propagated. The flag then blocks prefill, but
                        // panel p is still added to the tab.
                        try {
                            processBrokerEventEditor(p, n);
                        } catch (Throwable t) {
                            cat.error("Failed to process BrokerEvent meta data: ", t);
                            brokerPanelReady = false;
                            LisaGuiPanel.errorMsg(WebmethodsBrokerStepEditor.this, NAME, t.getMessage(), t);
                        }
                        if (brokerPanelReady && ((currentBrokerEventWrapper != null && currentBrokerEventWrapper.isClean()) || forcePreFill.isSelected())) {
                            preFillInputEditor();
                            forcePreFill.setSelected(false);
                        }
                    }
                    // Only one center component is kept: the panel added on the previous visit is
                    // removed before the new one goes in, and lastCenter records the new one for
                    // next time.
                    if (lastCenter != null) {
                        msgPanel.remove(lastCenter);
                    }
                    msgPanel.add(p, BorderLayout.CENTER);
                    lastCenter = p;
                }
            }
        });
    }

    /**
     * to display the brokerEvent editor
     * @param hostPanel
     * @param n
     * @throws Exception
     */
    @Override
    public void processBrokerEventEditor(JPanel hostPanel, JMSNode n) throws Exception {
        // The renderer panel is built only once. Its title comes from the wrapper's type name when
        // the wrapper holds an event tree; otherwise a resource string is used and no event object
        // is set.
        if (brokerEventPanel == null) {
            currentBrokerEventWrapper = n.getWmBrokerEvent();
            if (currentBrokerEventWrapper == null) {
                currentBrokerEventWrapper = new BrokerEventWrapper();
            }
            if (currentBrokerEventWrapper.getEventTree() != null) {
                DataTree td = currentBrokerEventWrapper.getEventTree();
                brokerEventPanel = new BrokerEventRendererPanel(currentBrokerEventWrapper.getTypeName(), true);
                ((BrokerEventRendererPanel) brokerEventPanel).setEventObject(td);
            } else {
                brokerEventPanel = new BrokerEventRendererPanel(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.4"), true);
            }
        }
        // Runs on every call, even when the panel already exists. Adding brokerEventPanel to a new
        // host takes it out of its previous Swing parent, because a component can have only one
        // parent.
        hostPanel.setLayout(new BorderLayout(0, 0));
        hostPanel.add(brokerEventPanel, BorderLayout.CENTER);
        fillButton.setEnabled(false);
    }

    /**
     * DocTypeListDialog listener to save currentSelectedTypeDef to DataTree
     * @param listDialog
     * @param n
     */
    @Override
    public void processWmBrokerListDialogFinished(DocTypeListDialog listDialog, JMSNode n) {
        // A cancelled dialog leaves the wrapper and its tree as they were.
        if (listDialog.isCanceled()) {
            return;
        }
        // The wrapper is taken from the node, or a new one is made when the node has none. Its
        // event tree is then replaced by a root converted from the selected type definition.
        currentBrokerEventWrapper = n.getWmBrokerEvent();
        if (currentBrokerEventWrapper == null) {
            currentBrokerEventWrapper = new BrokerEventWrapper();
        }
        DataTree dt = new DataTree();
        dt.setRootElement(BEUtils.eventDef2DataTree(null, listDialog.getCurrentSelectedTypeDef(), null));
        currentBrokerEventWrapper.setEventTree(dt);
    }

    @Override
    protected JComponent makeConnectInfoPanel() {
        // Reuses the base editor's broker connection panel. Missing webMethods classes produce an
        // info message, but the panel is returned either way.
        JPanel out = getWMBrokerConnectionPanel();

        if (!WMUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(connectionTabs, NAME, ModuleLegacy.resources.get("jms.editor.wn.classes.missing"));
        }

        return out;
    }

    /**
     * Builds the producer section in this order: enable checkbox, destination with JNDI browse,
     * message type, force-prefill box, then the deliver, client-ID and envelope-tag options.
     */
    protected JPanel makeProducerPanel() {
        GridPanel gp = new GridPanel();
        // Destination
        this.prodJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() { // $NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                doDestinationList(prodDestinationCB);
            }
        });
        this.producerEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableProdPanel(producerEnableCB.isSelected());
            }
        });
        prodMessageTypeCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A combo box also fires DESELECTED for the old item. Returning early here makes
                // the reset and type change run once per selection.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                // Forgetting the last prefilled destination makes the next prefill record the
                // destination again under the new message type.
                lastPubDestinationName = null;
                onMessageTypeChange();
            }
        });
        this.customPropertiesButton = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5")); // $NON-NLS-1$
        customPropertiesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCustomPropsDialog();
            }
        });
        gp.add(this.producerEnableCB, new JLabel(""));
        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.5"), this.prodDestinationCB.getComponent(), this.prodJNDIBrowseButton); // $NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), this.prodMessageTypeCB); // $NON-NLS-1$
        gp.add(forcePreFill);
        // Not editable, so only the listed message types can be chosen.
        prodMessageTypeCB.setEditable(false);
        //publish option
        // The listener is added once, with the panel, and kept for later displays.
        wmBrokerDeliverEnabledCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The client-ID field is editable only while delivery is ticked; extendedDisplay
                // sets the same state from the node.
                wmBrokerDeliverCID.setEnabled(wmBrokerDeliverEnabledCB.isSelected());
            }
        });
        gp.add(wmBrokerDeliverEnabledCB);
        gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerDeliverCIDL"), wmBrokerDeliverCID.getComponent()); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerEnvelopeTag"), wmBrokerEnvelopeTag.getComponent()); //$NON-NLS-1$
        return gp.getPanel();
    }

    protected JPanel makeReceiverPanel() {
        GridPanel gp = new GridPanel();
        // Destination
        this.recJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() { // $NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                doDestinationList(recDestinationCB);
            }
        });
        // The conversion options follow receiver enablement. The radio buttons are enabled only
        // when both the receiver and convertRsp are selected, and are disabled in every other
        // case.
        this.receiverEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableRecPanel(receiverEnableCB.isSelected());
                convertRsp.setEnabled(receiverEnableCB.isSelected());
                if (receiverEnableCB.isSelected() && convertRsp.isSelected()) {
                    convert2XML.setEnabled(receiverEnableCB.isSelected());
                    convert2String.setEnabled(receiverEnableCB.isSelected());
                } else {
                    convert2XML.setEnabled(false);
                    convert2String.setEnabled(false);
                }
            }
        });
        this.receiverEnableTempCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setUpTempQueEnabled();
            }
        });
        gp.add(this.receiverEnableCB, null, null);
        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.5"), this.recDestinationCB.getComponent(), this.recJNDIBrowseButton); // $NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), this.receiverTimeoutTF); // $NON-NLS-1$
        // AsyncQueue
        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        // The async-queue combo is pre-filled with the queue wrappers known to the current test
        // execution. Its text is what extendedSave stores as the async property key.
        this.asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null); // $NON-NLS-1$
        setupCombo(this.asyncQueuesDropDown);

        // Changing the receiver destination type re-evaluates whether the async property field is
        // enabled.
        recDestTypeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setUpAsyncPropTFEnabled();
            }
        });

        gp.add(ModuleLegacy.resources.get("jms.editor.asyncpropkey"), this.asyncQueuesDropDown.getComponent()); // $NON-NLS-1$
        //convert option
        convertRsp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                convert2XML.setEnabled(convertRsp.isSelected());
                convert2String.setEnabled(convertRsp.isSelected());

            }
        });
        // Only the two radio buttons are grouped. convertRsp is a separate checkbox that just
        // enables them.
        ButtonGroup bg = new ButtonGroup();
        JPanel convertP = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        convertP.add(convertRsp);
        convertP.add(convert2String);
        convertP.add(convert2XML);
        bg.add(convert2XML);
        bg.add(convert2String);
        gp.add(convertP);
        return gp.getPanel();
    }

    /**
     * Builds the reply-to section with an enable checkbox and destination name plus JNDI browse.
     * extendedDisplay and extendedUIControl keep the enable checkbox disabled.
     */
    protected JPanel makeReplyToPanel() {
        GridPanel gp = new GridPanel();
        // Destination
        this.repToJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() { // $NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                doDestinationList(repToDestinationCB);
            }
        });
        this.repToEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableRepToPanel(repToEnableCB.isSelected());
            }
        });
        this.repToQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() { // $NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                doDestinationQueList(repToDestinationCB, jndiConnFactCB);
            }
        });

        gp.add(this.repToEnableCB, null, null);
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), this.repToDestinationCB.getComponent(), this.repToJNDIBrowseButton); // $NON-NLS-1$

        return gp.getPanel();
    }

    // store data from form into node object
    protected void extendedSave() {
        // A non-empty async key switches the step to the async queue type and disallows a remote
        // server. Empty text, such as "", sets the plain queue type, clears the key and allows a
        // remote server.
        String t = this.asyncQueuesDropDown.getText();
        JMSNode n = (JMSNode) ((WebmethodsBrokerStepController) ni).getStep();
        if (!StrUtil.isEmpty(t)) {
            n.setAsyncPropKey(t);
            n.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_Q);
            ni.setRemoteServerAllowed(false);
        } else {
            n.setSubscribeType(JMSNode.DESTINATION_TYPE_Q);
            n.setAsyncPropKey(null);
            ni.setRemoteServerAllowed(true);
        }

        MessageType msgType = (MessageType) prodMessageTypeCB.getSelectedItem();
        // The broker event is saved only for WMBROKER once the renderer panel exists. It is
        // rebuilt from the rendered tree into a new wrapper that replaces the node's event;
        // otherwise the node's event is left unchanged.
        if (msgType.equals(MessageType.WMBROKER) && brokerEventPanel != null) {
            DataTree dt = new DataTree();
            dt.setRootElement(BEUtils.tree2DataTree(((BrokerEventRendererPanel) brokerEventPanel).getRootTreeNode()));
            BrokerEventWrapper bew = new BrokerEventWrapper(dt);
            n.setWmBrokerEvent(bew);
        }
        // response
        n.setWmBrokerConvertResponse(convertRsp.isSelected());
        // Only the XML choice is stored, so convert2String being selected is saved as false.
        n.setWmBrokerEventConvertRsp2XML(convert2XML.isSelected());
        //deliver option
        n.setWmBrokerDeliverEnabled(wmBrokerDeliverEnabledCB.isSelected());
        n.setWmBrokerDeliverCID(wmBrokerDeliverCID.getText());
        n.setWmBrokerEnvelopeTag(wmBrokerEnvelopeTag.getText());
    }

    // stuff the UI controls with data from the node
    protected void extendedDisplay() {
        JMSNode n = (JMSNode) ((WebmethodsBrokerStepController) ni).getStep();
        // The reply-to checkbox is kept disabled on every display.
        this.repToEnableCB.setEnabled(false);
        if (brokerEventPanel != null) {
            ((BrokerEventRendererPanel) brokerEventPanel).setTitle(prodDestinationCB.getText());
        }
        //convert rsp option
        convertRsp.setSelected(n.isWmBrokerConvertResponse());
        // Exactly one radio button ends up selected, which matches the ButtonGroup.
        if (n.isWmBrokerEventConvertRsp2XML()) {
            convert2XML.setSelected(true);
            convert2String.setSelected(false);
        } else {
            convert2XML.setSelected(false);
            convert2String.setSelected(true);
        }
        //checkbox
        if (!receiverEnableCB.isSelected()) {
            convert2XML.setEnabled(false);
            convert2String.setEnabled(false);
            convertRsp.setEnabled(false);
        } else {
            convertRsp.setEnabled(true);
            if (convertRsp.isSelected()) {
                convert2String.setEnabled(true);
                convert2XML.setEnabled(true);
            } else {
                convert2String.setEnabled(false);
                convert2XML.setEnabled(false);
            }
        }
        //publisher delivery option
        wmBrokerDeliverCID.setText(n.getWmBrokerDeliverCID());
        wmBrokerDeliverEnabledCB.setSelected(n.isWmBrokerDeliverEnabled());
        wmBrokerDeliverCID.setEnabled(n.isWmBrokerDeliverEnabled());
        wmBrokerEnvelopeTag.setText(n.getWmBrokerEnvelopeTag());
    }

    protected void enableProdPanel(boolean b) {
        super.enableProdPanel(b);
        // The force-prefill box is enabled and disabled together with the rest of the producer
        // panel.
        forcePreFill.setEnabled(b);
    }

    protected void extendedUIControl() {
        // Reapplies the permanent disabling of the reply-to checkbox whenever the base editor
        // refreshes its controls.
        this.repToEnableCB.setEnabled(false);
    }

    /**
     * Preset the broker event or mapped message editor fields with any available definition for the destination.
     */
    protected void preFillInputEditor() {
        // The destination is recorded as lastPubDestinationName, which the message-type listener
        // clears again. Every type other than WMBROKER is prefilled as a mapped message.
        String dest = prodDestinationCB.getText();
        lastPubDestinationName = dest;
        try {
            MessageType msgType = (MessageType) prodMessageTypeCB.getSelectedItem();
            if (msgType.equals(MessageType.WMBROKER)) {
                BEUtils.prefillBrokerEvent2Editor((BrokerEventRendererPanel) brokerEventPanel, currentBrokerEventWrapper, this.ni, lastPubDestinationName);
            } else {
                WMUtilities.prefillWMMappedMessage(currentMappedMessage, ni, lastPubDestinationName);
            }
        } catch (Exception e) {
            // Prefill failures are shown in an error dialog and not rethrown, so the tab change
            // that triggered them still completes.
            LisaGuiPanel.errorMsg(this, NAME, ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepEditor.str.6"), e);
        }
    }
}
