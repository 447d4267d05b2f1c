/*
 * Provides the Swing editor for an Oracle AQ JMS step whose payloads are classes generated from a
 * queue's schema, on top of OracleAqJmsStepEditor. displayConnectPanel copies the
 * OracleAqJPubStep's publish and subscribe settings into combos, and saveConnectPanel writes them
 * back. The request payload travels through the node attribute "objStream": extendedDisplay puts
 * the step's DynObject there, doRequestEditor shows either its editor or a construct button, and
 * saveMessage copies the attribute back to the step. The generate buttons connect with the
 * connection fields, produce a payload class for the named queue and fill in its class name.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecController;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.DynObjectEditorBase;
import com.obvelor.lisa.dynexec.Utilities;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Given a @JMSNode test step, display and edit it with
 * a GUI.  This class will display the correct GUI and extract or save the
 * parameters.
 */
public class OracleAqJPubStepEditor extends OracleAqJmsStepEditor {

    /**
     * Fully qualified name of this class, held as a constant string.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.oracle.OracleAqJPubStepEditor";

    public static String NAME = "JMSNodeEditor";

    /**
     * Only QUEUE and ASYNC_QUEUE are offered for receiving; setup() installs this list in the
     * receive destination type combo.
     */
    public static final JMSNode.DestinationType[] AQ_SUBSCRIBER_DESTINATION_TYPE_LIST = new JMSNode.DestinationType[]{JMSNode.DestinationType.QUEUE, JMSNode.DestinationType.ASYNC_QUEUE};
    /**
     * Labels and titles are looked up from the resource bundle once, when the class loads.
     */
    private static final String text_subscribe_browse_cb = ModuleLegacy.resources.get("jms.editor.oracleaq.subscribebrowse");
    private static final String text_subscribe_advanced_b = ModuleLegacy.resources.get("jms.editor.oracleaq.subscribeAdvanced");
    private static final String text_publish_advanced = ModuleLegacy.resources.get("jms.editor.oracleaq.publishAdvanced");
    private static final String text_publish_advanced_title = ModuleLegacy.resources.get("jms.editor.oracleaq.publishadvanced.title");
    private static final String text_subscribe_advanced_title = ModuleLegacy.resources.get("jms.editor.oracleaq.subscribeadvanced.title");
    private static final String text_classes_missing = ModuleLegacy.resources.get("jms.editor.oracleaq.classes.missing");
    private static final String text_user = ModuleLegacy.resources.get("jms.editor.jndiuserL");
    private static final String text_password = ModuleLegacy.resources.get("jms.editor.jndipwdL");
    private static final String text_schema_name = ModuleLegacy.resources.get("jms.editor.oracle.schemaName");
    private static final String text_destination_name = ModuleLegacy.resources.get("jms.editor.destnameL");
    private static final String text_destination_type = ModuleLegacy.resources.get("jms.editor.desttypeL");
    private static final String text_timeout = ModuleLegacy.resources.get("jms.editor.replytimeoutval");
    private static final String text_async_prop_key = ModuleLegacy.resources.get("jms.editor.asyncpropkey");
    private static final String text_payload_class = ModuleLegacy.resources.get("jms.editor.oracleaq.payloadclass");
    private static final String text_consumer_name = ModuleLegacy.resources.get("jms.editor.oracleaq.consumername");
    private static final String text_correlation = ModuleLegacy.resources.get("jms.editor.oracleaq.correlation");
    private static final String text_message_id = ModuleLegacy.resources.get("jms.editor.oracleaq.messageid");
    private static final String text_condition_tab = ModuleLegacy.resources.get("jms.editor.oracleaq.subscribecondition.tab");
    private static final String text_condition_panel = ModuleLegacy.resources.get("jms.editor.oracleaq.subscribecondition.panel");
    private static final String text_generate_jpub_classes = ModuleLegacy.resources.get("jms.editor.oracleaq.jpub.generatebutton");
    private static final String text_generate_title = ModuleLegacy.resources.get("jms.editor.oracleaq.jpub.generatetitle");
    private static final String text_generate_message = ModuleLegacy.resources.get("jms.editor.oracleaq.jpub.generatemessage");
    private static final String text_generate_error = ModuleLegacy.resources.get("jms.editor.oracleaq.jpub.generateerror");


    protected JButton publishGenerateB = new JButton(text_generate_jpub_classes);
    /**
     * The preference key joins the runtime simple class name and the field name, for example
     * "OracleAqJPubStepEditor.publishPayloadClassCB", so a subclass keeps its history under
     * separate keys.
     */
    protected PrefillCombo publishPayloadClassCB = new PrefillCombo("" + getClass().getSimpleName() + ".publishPayloadClassCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo publishCorrelationCB = new PrefillCombo("" + getClass().getSimpleName() + ".publishCorrelationCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

    /**
     * Generates a payload class from the receive schema and destination; unlike the publish button
     * it does not rebuild the request editor.
     */
    protected JButton subscribeGenerateB = new JButton(text_generate_jpub_classes);
    protected PrefillCombo subscribePayloadClassCB = new PrefillCombo("" + getClass().getSimpleName() + ".subscribePayloadClassCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    
    // advanced dialog
    protected PrefillCombo subscribeConsumerNameCB = new PrefillCombo("" + getClass().getSimpleName() + ".subscribeConsumerNameCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo subscribeCorrelationCB = new PrefillCombo("" + getClass().getSimpleName() + ".subscribeCorrelationCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected PrefillCombo subscribeMessageIdCB = new PrefillCombo("" + getClass().getSimpleName() + ".subscribeMessageIdCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    protected JCheckBox isSubscribeBrowseCB = new JCheckBox(text_subscribe_browse_cb);
    /**
     * Created on first use by doSubscribeAdvancedDialog and reused afterwards, so its fields keep
     * their values between openings.
     */
    protected JDialog subscribeAdvancedJD = null;
    protected JButton subscribeAdvancedB = new JButton(text_subscribe_advanced_b);
    /**
     * Created on first use by doPublishAdvancedDialog and reused in the same way.
     */
    protected JDialog publishAdvancedJD = null;
    protected JButton publishAdvancedB = new JButton(text_publish_advanced);

    /**
     * Runs setupCombo on each of the six PrefillCombo fields that this class adds.
     */
    public OracleAqJPubStepEditor() {
        super();
        setupCombo(publishPayloadClassCB);
        setupCombo(publishCorrelationCB);
        setupCombo(subscribePayloadClassCB);
        setupCombo(subscribeConsumerNameCB);
        setupCombo(subscribeCorrelationCB);
        setupCombo(subscribeMessageIdCB);
    }

    protected void setup() {
        // The combo is replaced before super.setup() runs, so whatever super.setup does with
        // recDestTypeCB sees the two-entry list.
        recDestTypeCB = new JComboBox<JMSNode.DestinationType>(AQ_SUBSCRIBER_DESTINATION_TYPE_LIST);
        setupCombo(recDestTypeCB);
        
        super.setup();
    }

    protected String getSelectorQueryPanelTitle() {
        return text_condition_panel;
    }

    protected String getSelectorQueryTabTitle() {
        return text_condition_tab;
    }

    protected void displayConnectPanel() {
        super.displayConnectPanel();
        
        // ni is cast to OracleAqJPubStepController, so this editor works only with that controller
        // type.
        OracleAqJPubStep n = ((OracleAqJPubStepController) ni).getStep();
        publishPayloadClassCB.setText(n.getPublishPayloadClass());
        subscribePayloadClassCB.setText(n.getSubscribePayloadClass());
        publishCorrelationCB.setText(n.getPublishCorrelation());
        subscribeConsumerNameCB.setText(n.getSubscribeConsumerName());
        subscribeCorrelationCB.setText(n.getSubscribeCorrelation());
        subscribeMessageIdCB.setText(n.getSubscribeMessageId());
        isSubscribeBrowseCB.setSelected(n.isSubscribeBrowse());
    }

    /**
     * The advanced dialog values are taken from the combos here, not when the dialog closes, so
     * closing the dialog with OK or with Cancel saves the same values.
     */
    protected void saveConnectPanel() {
        super.saveConnectPanel();
        
        OracleAqJPubStep n = ((OracleAqJPubStepController) ni).getStep();
        n.setPublishPayloadClass(publishPayloadClassCB.getText());
        n.setSubscribePayloadClass(subscribePayloadClassCB.getText());
        n.setPublishCorrelation(publishCorrelationCB.getText());
        n.setSubscribeConsumerName(subscribeConsumerNameCB.getText());
        n.setSubscribeCorrelation(subscribeCorrelationCB.getText());
        n.setSubscribeMessageId(subscribeMessageIdCB.getText());
        n.setSubscribeBrowse(isSubscribeBrowseCB.isSelected());
        try {
    		// Payloads here are always objects, so the message type is set to object on every
    		// save, whatever the inherited panel held.
    		n.setMsgType(JMSNode.MESSAGE_TYPE_OBJECT);
    	} catch (TestDefException e) { }
    }

    /**
     * Copies the step's request object into the "objStream" attribute, which doRequestEditor and
     * saveMessage read. When the step has none, the attribute keeps whatever it held.
     */
    protected void extendedDisplay() {
        super.extendedDisplay();
        
        // request 
        OracleAqJPubStep n = ((OracleAqJPubStepController) ni).getStep();
        DynObject d = n.getDynObjectRequest();
        
        if ( d != null ) {
            ni.putAttribute("objStream", d);
        }
        // With reset false, the object's editor is shown if "objStream" holds one, otherwise the
        // construct button.
        doRequestEditor(false);
    }
    
    /**
     * Writes back the object from "objStream", which may be null, for example after the payload
     * class changed and the attribute was removed.
     */
    protected void saveMessage() {
        OracleAqJPubStep n = ((OracleAqJPubStepController) ni).getStep();
        DynObject d = (DynObject) ni.getAttribute("objStream");
        n.setDynObjectRequest(d);
    }

    /**
     * The dialog is built once. Its OK and Cancel panel listener only disposes it, and Enter and
     * Escape are bound to the OK and Cancel buttons.
     */
    protected void doSubscribeAdvancedDialog() {
        if (subscribeAdvancedJD == null) {
            subscribeAdvancedJD = new JDialog(LisaFrame.getMe(), text_subscribe_advanced_title);
            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    subscribeAdvancedJD.dispose();
                }
            });
            ITKODialog.addEnterToButton(ok.getOk());
            ITKODialog.addEscToButton(ok.getCancel());
            subscribeAdvancedJD.getContentPane().add(makeSubscribeAdvancedPanel(), BorderLayout.CENTER);
            subscribeAdvancedJD.getContentPane().add(ok, BorderLayout.SOUTH);
            // Keeps the dialog at least 500 pixels wide, and keeps the height its layout asks for.
            subscribeAdvancedJD.setMinimumSize(new Dimension(500, subscribeAdvancedJD.getMinimumSize().height));
        }
        SwingMisc.showDialogBox(this, subscribeAdvancedJD, true);
    }

    /**
     * Same lazy construction as the subscribe dialog; it holds only the publish correlation combo.
     */
    protected void doPublishAdvancedDialog() {
        if (publishAdvancedJD == null) {
            publishAdvancedJD = new JDialog(LisaFrame.getMe(), text_publish_advanced_title);
            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    publishAdvancedJD.dispose();
                }
            });
            ITKODialog.addEnterToButton(ok.getOk());
            ITKODialog.addEscToButton(ok.getCancel());
            publishAdvancedJD.getContentPane().add(makePublishAdvancedPanel(), BorderLayout.CENTER);
            publishAdvancedJD.getContentPane().add(ok, BorderLayout.SOUTH);
            publishAdvancedJD.setMinimumSize(new Dimension(500, publishAdvancedJD.getMinimumSize().height));
        }
        SwingMisc.showDialogBox(this, publishAdvancedJD, true);
    }

    protected JComponent makeConnectInfoPanel() {
        // if we don't have the Oracle classes, let's tell someone
        if (!OracleUtilities.verifyAqClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME, text_classes_missing);
        }
        
        GridPanel gp = new GridPanel();
        // Rows are the AQ URL, driver, user and password. generateJPubClass reads these same
        // fields to connect.
        gp.add(ModuleESB.resources.get("autogen.esb.oracle.OracleAqJmsStepEditor.str.5"), oracleAqJmsUrlCB.getComponent());
        gp.add(ModuleESB.resources.get("autogen.esb.oracle.OracleAqJmsStepEditor.str.6"), oracleAqJmsDriverCB.getComponent());
        gp.add(text_user, userCB.getComponent());
        gp.add(text_password, passwordTF);

        GridPanel two = new GridPanel();
        JPanel hold = new JPanel(new BorderLayout(0, 0));
        JPanel hold2 = new JPanel(new BorderLayout(0, 0));
        // The listener is attached each time this panel is built.
        killAllEnginesB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopAllActionCalled();
            }
        });
        hold.add(keepRefCB, BorderLayout.NORTH);
        setupShareStateListeners();
        JPanel butts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        butts.add(killAllEnginesB);
        hold2.add(butts, BorderLayout.EAST);
        two.add(hold);
        two.add(hold2);
        gp.add(two.getPanel());
        return gp.getPanel();
    }

    /**
     * Builds the publish side: enable box, schema, destination, generate button, payload class and
     * advanced button.
     */
    protected JPanel makeProducerPanel() {
        GridPanel gp = new GridPanel();
        producerEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableProdPanel(producerEnableCB.isSelected());
            }
        });
        publishAdvancedB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doPublishAdvancedDialog();
            }
        });
        gp.add(producerEnableCB, null);
        gp.add(text_schema_name, publishDestinationSchemaCB.getComponent(), null);
        gp.add(text_destination_name, prodDestinationCB.getComponent(), null);
        JPanel butts1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        butts1.add(publishGenerateB);
        gp.add(butts1);
        // Runs generation inside a processing dialog. On success the class name is filled in and
        // doRequestEditor(true) replaces the request editor with the construct button for the new
        // class.
        publishGenerateB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    LisaGuiPanel.doProcessingDialog(text_generate_title, OracleAqJPubStepEditor.this, text_generate_message, new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            String className = generateJPubClass(publishDestinationSchemaCB.getText(), prodDestinationCB.getText());
                            publishPayloadClassCB.setText(className);
                            
                            doRequestEditor(true);
                        }
                    }, false);
                } catch (Throwable t) {
                    // Failures from the processing dialog are reported with the generate title and
                    // error text.
                    LisaGuiPanel.errorMsg(OracleAqJPubStepEditor.this, text_generate_title, text_generate_error, t);
                }
            }
        });
        gp.add(ModuleLegacy.resources.get("jms.editor.oracleaq.payloadclass"), publishPayloadClassCB.getComponent());
        // Remembers the class name on focus gain. On focus loss a changed name that is not empty
        // drops the old object and shows the construct button. For example, "a.B" to "a.C" resets;
        // "a.B" to an empty string or back to "a.B" leaves the object alone.
        publishPayloadClassCB.addFocusListener(new FocusListener() {
            private String oldValue;
            public void focusGained(FocusEvent e) {
                oldValue = publishPayloadClassCB.getText();
            }
            public void focusLost(FocusEvent e) {
                String value = publishPayloadClassCB.getText();
                if ( !StrUtil.isEmpty(value) && !value.equals(oldValue) ){
                    // The object of the old class is dropped, so it is not saved either.
                    ni.removeAttribute("objStream");
                    doRequestEditor(true);
                }
            }
        });
        JPanel butts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        butts.add(publishAdvancedB);
        gp.add(butts);
        return gp.getPanel();
    }

    /**
     * Left empty because the message type is always object, so there is nothing to react to.
     */
    protected void onMessageTypeChange() {}

    /**
     * Builds the receive side. Its async queue combo is filled from the queue wrappers known to
     * this test's TestExec.
     */
    protected JPanel makeReceiverPanel() {
        GridPanel gp = new GridPanel();
        receiverEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableRecPanel(receiverEnableCB.isSelected());
            }
        });
        receiverEnableTempCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setUpTempQueEnabled();
            }
        });
        subscribeAdvancedB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSubscribeAdvancedDialog();
            }
        });
        gp.add(receiverEnableCB, null, null);
        gp.add(text_schema_name, subscribeDestinationSchemaCB.getComponent());
        gp.add(text_destination_name, recDestinationCB.getComponent());
        gp.add(text_destination_type, recDestTypeCB, null);
        gp.add(text_timeout, receiverTimeoutTF);
        // ni must already have test case info with a TestExec here, or the async queue list cannot
        // be looked up.
        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null);
        setupCombo(asyncQueuesDropDown);
        // Each change of destination type calls setUpAsyncPropTFEnabled, so the async queue field
        // follows the QUEUE or ASYNC_QUEUE choice.
        recDestTypeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setUpAsyncPropTFEnabled();
            }
        });
        gp.add(text_async_prop_key, asyncQueuesDropDown.getComponent());
        
        JPanel butts1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        butts1.add(subscribeGenerateB);
        gp.add(butts1);
        // Like the publish button, but it only fills in the subscribe payload class, since
        // received payloads have no request editor.
        subscribeGenerateB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    LisaGuiPanel.doProcessingDialog(text_generate_title, OracleAqJPubStepEditor.this, text_generate_message, new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            String className = generateJPubClass(subscribeDestinationSchemaCB.getText(), recDestinationCB.getText());
                            subscribePayloadClassCB.setText(className);
                        }
                    }, false);
                } catch (Throwable t) {
                    LisaGuiPanel.errorMsg(OracleAqJPubStepEditor.this, text_generate_title, text_generate_error, t);
                }
            }
        });
        gp.add(text_payload_class, subscribePayloadClassCB.getComponent());
        JPanel butts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        butts.add(subscribeAdvancedB);
        gp.add(butts);
        gp.add(autoExtractPayLoadCB);
        
        // don't let user edit the destination type
        recDestTypeCB.setEditable(false);
        
        return gp.getPanel();
    }

    /**
     * Content of the subscribe advanced dialog: consumer name, correlation, message id and the
     * browse box.
     */
    protected JPanel makeSubscribeAdvancedPanel() {
        GridPanel gp = new GridPanel();
        gp.add(text_consumer_name, subscribeConsumerNameCB.getComponent());
        gp.add(text_correlation, subscribeCorrelationCB.getComponent());
        gp.add(text_message_id, subscribeMessageIdCB.getComponent());
        gp.add(isSubscribeBrowseCB);
        return gp.getPanel();
    }

    protected JPanel makePublishAdvancedPanel() {
        GridPanel gp = new GridPanel();
        gp.add(text_correlation, publishCorrelationCB.getComponent());
        return gp.getPanel();
    }

    // will not use Lisa's reply to panel
    protected JPanel makeReplyToPanel() {
        return null;
    }

    /**
     * Adds this class's receive controls, including the advanced dialog's fields, to the inherited
     * enable and disable.
     */
    protected void enableRecPanel(boolean b) {
        super.enableRecPanel(b);
        subscribeGenerateB.setEnabled(b);
        subscribePayloadClassCB.setEnabled(b);
        subscribeConsumerNameCB.setEnabled(b);
        subscribeCorrelationCB.setEnabled(b);
        subscribeMessageIdCB.setEnabled(b);
        isSubscribeBrowseCB.setEnabled(b);
        subscribeAdvancedB.setEnabled(b);
    }

    protected void enableProdPanel(boolean b) {
        super.enableProdPanel(b);
        publishGenerateB.setEnabled(b);
        publishDestinationSchemaCB.setEnabled(b);
        publishPayloadClassCB.setEnabled(b);
        publishCorrelationCB.setEnabled(b);
        publishAdvancedB.setEnabled(b);
        // requestEditorPanel exists only after doRequestEditor has run, so this may be called
        // before any request editor is built.
        if (requestEditorPanel != null) {
            requestEditorPanel.setEnabled(b);
        }
    }

    /**
     * Each connection field and the queue schema and name go through the test's parseInState
     * before use. The connection then goes to JPubUtilities, whose returned class name is passed
     * back to the caller.
     */
    protected String generateJPubClass(String queueSchema, String queueName) throws Exception {
        TestExec ts = ni.getTestCaseInfo().getTestExec();
        String url = ts.parseInState(oracleAqJmsUrlCB.getText());
        String driver = ts.parseInState(oracleAqJmsDriverCB.getText());
        String username = ts.parseInState(userCB.getText());
        String password = ts.parseInState(passwordTF.getText());
        queueSchema = ts.parseInState(queueSchema);
        queueName = ts.parseInState(queueName);
        return JPubUtilities.generatePayloadClassForQueue(url, driver, username, password, queueSchema, queueName);
    }

// request handling
    
    private JPanel requestEditorPanel = null;

    /**
     * Removes the previous panel first, so that only one request component sits in msgPanel's
     * center. With reset true, or when "objStream" is empty, it shows a construct button.
     * Otherwise it shows the object's editor and records the object under "last_key" for
     * applyPrevCalls.
     */
    private void doRequestEditor(boolean reset) {
            try {
            if (requestEditorPanel != null) {
                msgPanel.remove(requestEditorPanel);
            }
    
            DynObject d = (DynObject) ni.getAttribute("objStream");
            boolean notYet = reset;
            if (d == null) {
                notYet = true;
            }
            if (notYet) {
                JPanel p = new JPanel(new GridBagLayout());
                // A group box with an empty title frames the single construct button.
                p.setBorder(Borders.createGroupBox(""));
    
                JButton getIt = new JButton(ModuleLegacy.resources.get("dynexec.deed.ctrobjB"));
                getIt.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        makeNewObj();
                    }
                });
                GridBagHelper.addRow2GB(p, new JLabel(), getIt);
                requestEditorPanel = p;
            } else {
                DynObjectEditorBase se = d.getSwingEditor(false);
                se.setObject(ni, d);
                ni.putTransientAttribute("last_key", d);
                requestEditorPanel = se;
            }
    
            msgPanel.add(requestEditorPanel, BorderLayout.CENTER);
    
            // Repaints only when the panel is visible; a hidden panel shows the new content when
            // it is next displayed.
            if (msgPanel.isVisible()) {
                SwingMisc.repaintContainer(msgPanel);
            }
        } catch (Exception ex) {
            // Errors while building the editor are reported rather than thrown, and the old panel
            // has already been removed at this point.
            LisaGuiPanel.errorMsg(this, DynExecController.NAME, ModuleLegacy.resources.get("dynexec.deed.exeditingMsg"), ex);
        }
    }
    
    /**
     * Builds a new request object from the publish payload class name. It stores the object,
     * copies matching calls from the previous object and then shows its editor.
     */
    private void makeNewObj()
    {
        try {
            String nc = publishPayloadClassCB.getText();

            cat.debug("Loading dynclass named: " + nc);
            DynObject d = DynObject.makeDynObjectOf(nc, ni.getTestCaseInfo().getTestExec(), ni, this);

            // A null object means nothing was built, so the attribute and editor are left
            // unchanged.
            if (d == null) {
                cat.info("Object was not constructed, so we will ignore the request.");
                return;
            }

            ni.putAttribute("objStream", d);

            // Must run after "objStream" is set, because applyPrevCalls reads the new object from
            // that attribute.
            applyPrevCalls();
            doRequestEditor(false);
        } catch (Throwable tw) {
            // Class loading problems get a class-not-found message naming the class parsed from
            // the error; any other failure gets the generic construction message.
            if (Utilities.isClasspathIssue(tw)) {
                LisaGuiPanel.errorMsg(this, DynExecController.NAME, ModuleLegacy.resources.get("dynexec.deed.classnotfoundMsg") + Utilities.parseForClassString(tw), tw);
            } else {
                LisaGuiPanel.errorMsg(this, DynExecController.NAME, ModuleLegacy.resources.get("dynexec.deed.badmakedynobjMsg"), tw);
            }
        }
    }

    /**
     * Carries calls recorded on the previous object under "last_key" over to the new object in
     * "objStream". Only calls compatible with the new value class are moved; each one is marked
     * not yet made and retargeted before being added. It does nothing if either object or the call
     * list is null.
     */
    private void applyPrevCalls() {
        ComplexObj last = (ComplexObj) ni.getAttribute("last_key");
        ComplexObj co = (ComplexObj) ni.getAttribute("objStream");

        if ((last == null) || (co == null) || (last.getCalls() == null)) {
            return;
        }
        for (Call c : last.getCalls()) {
            try {
                if (c.isCompatibleWith(co.getValueClass())) {
                    c.setIsCallMade(false);
                    c.setTargetObject(co);
                    co.addCall(c);
                }
            } catch (Exception ex) {
                cat.error(ex);
            }
        }
    }
}
