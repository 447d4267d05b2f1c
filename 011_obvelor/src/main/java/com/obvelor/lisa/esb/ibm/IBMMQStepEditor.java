/*
 * Provides the Swing editor for an IBM MQ step, adding MQ connection fields, producer and receiver
 * panels and MQ extended message property dialogs to the base JMS node editor. The display methods
 * read the step's JMSNode by casting ni to IBMMQStepController and copy its values into the
 * widgets, and extendedSave copies the MQ-specific values back. The two extended property tables
 * are created only when their dialogs are first opened, so saving skips them until then. keepRefCB
 * drives shareProducerCB through one shared listener, and resetShareSessionEnabled clears and
 * locks both when the receiver uses an async destination type.
 */
package com.obvelor.lisa.esb.ibm;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSNodeEditor;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBMMQStepEditor extends JMSNodeEditor {
    
    /**
     * The fully qualified class name of this class.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.ibm.IBMMQStepEditor";
    
    /**
     * Used as the title of the info message that makeConnectInfoPanel shows when the MQ classes
     * are unavailable.
     */
    public static String NAME = "IBMMQStepEditor";

    /**
     * On the producer panel its action depends on the selected MQ mode, so one button serves both
     * the JMS property dialog and the MQ extended property dialog.
     */
    protected JButton extMsgPropsB = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.0", new String[]{})); //$NON-NLS-1$
    protected JButton subscribeExtMsgPropsB = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.1", new String[]{})); //$NON-NLS-1$
    /**
     * Loaded from the step in extendedDisplay and written back in extendedSave.
     */
    protected JCheckBox useCorrIDCB = new JCheckBox(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.2", new String[]{})); //$NON-NLS-1$

    /**
     * Created on the first call to displayConnectPanel and then reused, because
     * removeChangeListener can only detach the same instance.
     */
    private ChangeListener keepRefSyncListener = null;

    protected void setup() {
        // The flag is set before super.setup() so that the value is already in place when the base
        // setup runs.
        showSelctorQueryTab = true;
        super.setup();
    }

    /**
     * Overridden to allow MQ specific connection stuff
     */
    protected JComponent makeConnectInfoPanel() {
        // The panel is built and returned even when the MQ classes are missing; in that case the
        // user only gets an info message.
        JPanel out = getMQConnectionPanel();
        if (!MQUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, IBMMQStepEditor.NAME, ModuleLegacy.resources.get("jms.editor.mq.classes.missing", new String[]{})); //$NON-NLS-1$
        }
        return out;

    }

    /**
     * Copies the step's connection settings into the connection widgets; ni must be an
     * IBMMQStepController, otherwise the cast throws ClassCastException.
     */
    protected void displayConnectPanel() {
        
        // ni should be !null
        JMSNode n = (JMSNode)((IBMMQStepController)ni).getStep();
        
        currentConnectionType = n.getConnectionType();
        
        if (cat.isDebugEnabled()) {
            cat.debug("Set JMS connection type to: " + currentConnectionType); //$NON-NLS-1$
        }
        
        
        mqHostCB.setText(n.getMqHost());
        // The numeric port is turned into text by concatenating it with an empty string.
        mqPortCB.setText(n.getMqPort() + ""); //$NON-NLS-1$
        mqChannelCB.setText(n.getMqChannel());
        mqQManagerCB.setText(n.getMqQManager());
        // An empty CCID, or the value "-1", is shown as a blank field; any other value, for
        // example "500", is shown as it is.
        if (StrUtil.isEmpty(n.getMqCCID()) || n.getMqCCID().equals("-1")) { //$NON-NLS-1$
            mqCCIDCB.setText(""); //$NON-NLS-1$
        } else {
            mqCCIDCB.setText(n.getMqCCID());
        }

        userCB.setText(n.getUser());
        passwordTF.setText(n.getPassword());
        
        mqSecurityExitCB.setText(n.getMqSecurityExit());
        mqSendExitCB.setText(n.getMqSendExit());
        mqReceiveExitCB.setText(n.getMqReceiveExit());
        
        // The mode is selected first, then the exits button state is refreshed, which only has an
        // effect once exitsB exists.
        mqModeCB.setSelectedItem(n.getMqConnectionModeEnum());
        setMQAdvancedButtonActiveState();
        
        mqQMOverrideCB.setText(n.getMqOverrideQMan());
        
        // The on-error choices are the test case's nodes; a step with no on-error target shows
        // "fail".
        onError.setList(ni.getTestCaseInfo().getNodes());
        if (n.getOnError() != null) {
            onError.setCurrElement(n.getOnError());
        } else {
            onError.setCurrElement("fail"); //$NON-NLS-1$
        }
        // shareProducerCB starts out matching keepRefCB, and the listener below keeps it matching
        // after later changes.
        keepRefCB.setSelected(n.isKeepRef(null));
        shareProducerCB.setSelected(keepRefCB.isSelected());
        // One shared listener is removed and added again on each call, so repeated displays
        // never stack listeners.
        if (keepRefSyncListener == null) {
            keepRefSyncListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    shareProducerCB.setSelected(keepRefCB.isSelected());
                }
            };
        }
        keepRefCB.removeChangeListener(keepRefSyncListener);
        keepRefCB.addChangeListener(keepRefSyncListener);
        
        /*
         * If this is an async receiver than there is no session to keep
         * so clear out the button from here
         */
        keepRefCB.setEnabled(!n.isSubscribeEnabled() || !n.isAsyncReceiver());
    }

    /**
     * Builds the producer grid row by row (enable and transaction boxes, destination with JNDI
     * browse, destination type with queue browse, message type, queue manager override, and the
     * extended properties button) and wires each control's listener.
     */
    protected JPanel makeProducerPanel() {
        GridPanel gp = new GridPanel();
        prodJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi", new String[]{}), //$NON-NLS-1$
                ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() { //$NON-NLS-1$ //$NON-NLS-2$
                    public void actionPerformed(ActionEvent e) {
                        doDestinationList(prodDestinationCB);
                    }
                });
        
        producerEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableProdPanel(producerEnableCB.isSelected());
            }
        });

        prodQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que", new String[]{}), //$NON-NLS-1$
                ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() { //$NON-NLS-1$ //$NON-NLS-2$
                    public void actionPerformed(ActionEvent e) {
                        doDestinationQueList(prodDestinationCB, jndiConnFactCB);
                    }
                });

        
        
        prodMessageTypeCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // An item change fires one event for the item deselected and one for the item
                // selected; returning on the first makes onMessageTypeChange run once for each
                // change.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                onMessageTypeChange();
            }
        });
        
        customPropertiesButton = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5", new String[]{})); //$NON-NLS-1$
        customPropertiesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCustomPropsDialog();
            }
        });

        gp.add(producerEnableCB, producerEnableTransCB);
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL", new String[]{}), prodDestinationCB.getComponent(), prodJNDIBrowseButton); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL", new String[]{}), prodDestTypeCB, prodQueBrowseButton); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL", new String[]{}), prodMessageTypeCB); //$NON-NLS-1$
        gp.add(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.6", new String[]{}), mqQMOverrideCB.getComponent()); //$NON-NLS-1$
        extMsgPropsB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With JMS mode selected the generic custom properties dialog opens; any other
                // mode opens the MQ extended message dialog.
                if (JMSNode.IbmMqMode.JMS.equals(mqModeCB.getSelectedItem())) {
                    doCustomPropsDialog();
                } else {
                    doMqExtMsgDialog();
                }
            }
        });
        extMsgPropsB.setToolTipText(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.7", new String[]{})); //$NON-NLS-1$
        // A right-aligned FlowLayout with zero gaps pushes the button to the right edge of its
        // grid row.
        JPanel emp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        emp.add(extMsgPropsB);
        gp.add(emp);

        // Making these combos non-editable limits them to their listed values.
        prodDestTypeCB.setEditable(false);
        prodMessageTypeCB.setEditable(false);
        
        return gp.getPanel();
    }

    /**
     * Builds the receiver grid; ni must already be set, because the async queue dropdown is filled
     * from the control bound to the test case's test exec.
     */
    protected JPanel makeReceiverPanel() {

        GridPanel gp = new GridPanel();
        recJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi", new String[]{}), //$NON-NLS-1$
                ModuleLegacy.resources.getIcon("icon.magnifier"), "jndilookup", new ActionListener() { //$NON-NLS-1$ //$NON-NLS-2$
                    public void actionPerformed(ActionEvent e) {
                        doDestinationList(recDestinationCB);
                    }
                });
        
        receiverEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableRecPanel(receiverEnableCB.isSelected());
            }
        });
        

        recQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que", new String[]{}), //$NON-NLS-1$
                ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() { //$NON-NLS-1$ //$NON-NLS-2$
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
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL", new String[]{}), recDestinationCB.getComponent(), recJNDIBrowseButton); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL", new String[]{}), recDestTypeCB, recQueBrowseButton); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval", new String[]{}), receiverTimeoutTF); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.mq.tempqmodelL", new String[]{}), mqTempModelCB.getComponent()); //$NON-NLS-1$

        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8", new String[]{}), null, aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null); //$NON-NLS-1$
        setupCombo(asyncQueuesDropDown);

        // Changing the destination type re-evaluates both the async property field and whether the
        // session can be shared.
        recDestTypeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setUpAsyncPropTFEnabled();
                resetShareSessionEnabled();
            }
        });

        gp.add(ModuleLegacy.resources.get("jms.editor.asyncpropkey", new String[]{}), asyncQueuesDropDown.getComponent()); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.durablekey", new String[]{}), durableKeyCB.getComponent()); //$NON-NLS-1$
        gp.add(ModuleLegacy.resources.get("jms.editor.rec.session.mode", new String[]{}), receiverSessionModeCB); //$NON-NLS-1$
        gp.add(receiverEnableTempCB);
        gp.add(autoExtractPayLoadCB);
        gp.add(useCorrIDCB);

        // Opens the subscribe-side extended properties dialog, which is separate from the
        // producer-side one.
        subscribeExtMsgPropsB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doMqSubscribeExtMsgDialog();
            }
        });
        subscribeExtMsgPropsB.setToolTipText(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.9", new String[]{})); //$NON-NLS-1$
        JPanel emp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        emp.add(subscribeExtMsgPropsB);
        gp.add(emp);

        recDestTypeCB.setEditable(false);
        return gp.getPanel();
    }

    /**
     * Receiver off: keepRefCB is enabled. Receiver on with an async destination type: both share
     * boxes are cleared and keepRefCB is disabled. Any other type: keepRefCB is enabled. The
     * selected item must be a non-null DestinationType, otherwise the cast or isAsync() throws.
     */
    private void resetShareSessionEnabled() {
        if (!receiverEnableCB.isSelected()) {
            // if rec is not on then session method is irrelevant
            keepRefCB.setEnabled(true);
        } else {
            JMSNode.DestinationType selected = (JMSNode.DestinationType)recDestTypeCB.getSelectedItem();
            if (selected.isAsync()) {
                keepRefCB.setSelected(false);
                // Set explicitly so that the producer box is also cleared when displayConnectPanel
                // has not yet attached the sync listener.
                shareProducerCB.setSelected(false);
                keepRefCB.setEnabled(false);
            } else {
                keepRefCB.setEnabled(true);
            }
        }
    }

    // Overridden to fix sharing with async queues
    protected void enableRecPanel(boolean b) {
        // The base class applies the enable state first, so the share-session check below sees the
        // new receiver state.
        super.enableRecPanel(b);
        resetShareSessionEnabled();
    }

    /**
     * Enables the exits button only when MQ classes are available; before the GUI has created
     * exitsB this does nothing.
     */
    protected void setMQAdvancedButtonActiveState() {
        // gui not yet init
        if (exitsB == null) {
            return;
        }
        if (MQUtilities.verifyClassesAvailable()) {
            exitsB.setEnabled(true);
        } else {
            exitsB.setEnabled(false);
        }
    }

    /**
     * Built on first use and reused afterwards, so its table, and any edits in it, persist between
     * openings.
     */
    protected JDialog mqExtendedMsgPropsJD = null;

    protected void doMqExtMsgDialog() {
        if (mqExtendedMsgPropsJD == null) {
            mqExtendedMsgPropsJD = new JDialog(LisaFrame.getMe());
            // The OK/Cancel listener only disposes the dialog; the table values are read later, in
            // extendedSave.
            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mqExtendedMsgPropsJD.dispose();
                }
            });
            mqExtendedMsgPropsJD.getContentPane().add(makeMqExtendedMsgPropsPanel(), "Center"); //$NON-NLS-1$
            mqExtendedMsgPropsJD.getContentPane().add(ok, "South"); //$NON-NLS-1$
        }
        SwingMisc.showDialogBox(this, mqExtendedMsgPropsJD, true);
    }
    
    /**
     * The table field is assigned before displayExtMsgPropertiesPanel runs, because that method
     * does nothing while the field is null.
     */
    protected JPanel makeMqExtendedMsgPropsPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.10", new String[]{})), "North"); //$NON-NLS-1$ //$NON-NLS-2$
        mqExtMsgPropertiesTable = new ParametersJTablePanel(false);
        mqExtMsgPropertiesTable.setPopupCommandsEnabled(true);
        p.add(mqExtMsgPropertiesTable, "Center"); //$NON-NLS-1$
        displayExtMsgPropertiesPanel();
        return p;
    }
    
    /**
     * Fills the table from the step's extended properties; a null or empty list (size 0) is
     * replaced with the engine's default list. Does nothing until the table exists.
     */
    protected void displayExtMsgPropertiesPanel() {
        // n should be !null
        JMSNode n = (JMSNode)((IBMMQStepController)ni).getStep();
        if (mqExtMsgPropertiesTable != null) {
            ParameterList pl = n.getMqExtMsgProperties();
            if (pl == null || pl.size() < 1) {
                pl = MQJavaEngine.buildDefaultExtMsgParameterList();
            }
            mqExtMsgPropertiesTable.setParameters(pl);
        }
    }

    protected JDialog mqSubscribeExtendedMsgPropsJD = null;

    /**
     * Same lazy build-once, reuse-later pattern as doMqExtMsgDialog, for the subscribe-side
     * properties.
     */
    protected void doMqSubscribeExtMsgDialog() {
        if (mqSubscribeExtendedMsgPropsJD == null) {
            mqSubscribeExtendedMsgPropsJD = new JDialog(LisaFrame.getMe());
            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mqSubscribeExtendedMsgPropsJD.dispose();
                }
            });
            mqSubscribeExtendedMsgPropsJD.getContentPane().add(makeMqSubscribeExtendedMsgPropsPanel(), "Center"); //$NON-NLS-1$
            mqSubscribeExtendedMsgPropsJD.getContentPane().add(ok, "South"); //$NON-NLS-1$
        }
        SwingMisc.showDialogBox(this, mqSubscribeExtendedMsgPropsJD, true);
    }

    /**
     * Both tables stay null until their dialogs are first opened; extendedSave then leaves the
     * step's stored lists unchanged.
     */
    protected ParametersJTablePanel mqExtMsgPropertiesTable;
    protected ParametersJTablePanel mqSubscribeExtMsgPropertiesTable;

    /**
     * The table field is assigned before the display call, which checks that field for null.
     */
    protected JPanel makeMqSubscribeExtendedMsgPropsPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.11", new String[]{})), "North"); //$NON-NLS-1$ //$NON-NLS-2$
        mqSubscribeExtMsgPropertiesTable = new ParametersJTablePanel(false);
        mqSubscribeExtMsgPropertiesTable.setPopupCommandsEnabled(true);
        p.add(mqSubscribeExtMsgPropertiesTable, "Center"); //$NON-NLS-1$
        displaySubscribeExtMsgPropertiesPanel();
        return p;
    }

    /**
     * A null or empty subscribe list falls back to the engine's default subscribe list; does
     * nothing while the table is null.
     */
    protected void displaySubscribeExtMsgPropertiesPanel() {
        // n should be !null
        JMSNode n = (JMSNode)((IBMMQStepController)ni).getStep();
        if (mqSubscribeExtMsgPropertiesTable != null) {
            ParameterList pl = n.getMqSubscribeExtMsgProperties();
            if (pl == null || pl.size() < 1) {
                pl = MQJavaEngine.buildDefaultSubscribeExtMsgParameterList();
            }
            mqSubscribeExtMsgPropertiesTable.setParameters(pl);
        }
    }

    /**
     * The temp queue model field is only overwritten when the step has a non-empty value;
     * otherwise it keeps its current text.
     */
    protected void extendedDisplay() {
        // n should be !null
        JMSNode n = (JMSNode)((IBMMQStepController)ni).getStep();
        useCorrIDCB.setSelected(n.isMqUseCorreclationIDOnSubscribe());
        repToMqQueueMan.setText(n.getMqReplyToQueueManagerName());
        if (!StrUtil.isEmpty(n.getMqTempQueueModel())) {
            mqTempModelCB.setText(n.getMqTempQueueModel());
        }
    }

    /**
     * The property tables are written back only if their dialogs were built; the queue manager
     * override and correlation-ID flag are always written.
     */
    protected void extendedSave() {
        // n should be !null
        JMSNode n = (JMSNode)((IBMMQStepController)ni).getStep();
        if (mqExtMsgPropertiesTable != null) {
            n.setMqExtMsgProperties(mqExtMsgPropertiesTable.getTableModel().getParameters());
        }
        if (mqSubscribeExtMsgPropertiesTable != null) {
            n.setMqSubscribeExtMsgProperties(mqSubscribeExtMsgPropertiesTable.getTableModel().getParameters());
        }
        n.setMqOverrideQMan(mqQMOverrideCB.getText());
        n.setMqUseCorreclationIDOnSubscribe(useCorrIDCB.isSelected());
    }

}
