/*
 * Builds the Swing editor for an Oracle AQ JMS step on top of the generic JNDI JMS editor, adding
 * combo boxes for the JDBC URL, the driver and the three destination schemas. displayConnectPanel
 * copies the step's values into these boxes, and saveConnectPanel writes the box text back through
 * the step's setters; both let the parent handle the shared fields first. The panel builders place
 * each schema box next to the destination it qualifies. The enable overrides switch each schema
 * box on and off together with its producer, receiver or reply-to section.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Oracle AQ JMS implementation of the base JMS Editor.
 * 
 * 
 */
public class OracleAqJmsStepEditor extends GeneralJndiJmsStepEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.oracle.OracleAqJmsStepEditor"; //$NON-NLS-1$
    
    public static String NAME = "JMSNodeEditor";

    /**
     * Each combo's key is the runtime simple class name plus a field suffix, so a subclass gets
     * its own keys; values are drawn from system properties and the shared preferences object.
     */
    @NonNls
    protected PrefillCombo oracleAqJmsUrlCB = new PrefillCombo(this.getClass().getSimpleName() + ".oracleAqJmsUrlCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    @NonNls
    protected PrefillCombo oracleAqJmsDriverCB = new PrefillCombo(this.getClass().getSimpleName() + ".oracleAqJmsDriverCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    @NonNls
    protected PrefillCombo publishDestinationSchemaCB = new PrefillCombo(this.getClass().getSimpleName() + ".publishDestinationSchemaCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    @NonNls
    protected PrefillCombo subscribeDestinationSchemaCB = new PrefillCombo(this.getClass().getSimpleName() + ".subscribeDestinationSchemaCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    @NonNls
    protected PrefillCombo replyToSchemaCB = new PrefillCombo(this.getClass().getSimpleName() + ".replyToSchemaCB", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

    /**
     * Field initializers run before this constructor body, so every combo already exists when
     * setupCombo is applied.
     */
    public OracleAqJmsStepEditor() {
        setupCombo(oracleAqJmsUrlCB);
        setupCombo(oracleAqJmsDriverCB);
        setupCombo(publishDestinationSchemaCB);
        setupCombo(subscribeDestinationSchemaCB);
        setupCombo(replyToSchemaCB);
    }

    protected void displayConnectPanel() {
        super.displayConnectPanel();
        // The step comes from the controller held in ni; either cast throws ClassCastException if
        // the editor is attached to another kind of controller or step.
        OracleAqJmsStep step = (OracleAqJmsStep) ((AbstractOracleAqJmsStepController) (Object) ni).getStep();
        oracleAqJmsUrlCB.setText(step.getOracleAqJmsUrl());
        oracleAqJmsDriverCB.setText(step.getOracleAqJmsDriver());
        publishDestinationSchemaCB.setText(step.getPublishDestinationSchema());
        subscribeDestinationSchemaCB.setText(step.getSubscribeDestinationSchema());
        replyToSchemaCB.setText(step.getReplyToSchema());
    }

    /**
     * Stores each box's text as it is. The engine later parses the URL, driver and schemas through
     * test state when it connects.
     */
    protected void saveConnectPanel() {
        super.saveConnectPanel();
        OracleAqJmsStep step = (OracleAqJmsStep) ((AbstractOracleAqJmsStepController) (Object) ni).getStep();
        step.setOracleAqJmsUrl(oracleAqJmsUrlCB.getText());
        step.setOracleAqJmsDriver(oracleAqJmsDriverCB.getText());
        step.setPublishDestinationSchema(publishDestinationSchemaCB.getText());
        step.setSubscribeDestinationSchema(subscribeDestinationSchemaCB.getText());
        step.setReplyToSchema(replyToSchemaCB.getText());
    }

    protected JComponent makeConnectInfoPanel() {
        // Shows a notice but still builds the panel when the AQ JMS classes are missing, so the
        // step can still be edited.
        if (!OracleUtilities.verifyAqJmsClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.oracleaq.classes.missing"));
        }
        GridPanel gp = new GridPanel();
        gp.add(ModuleESB.resources.get("autogen.esb.oracle.OracleAqJmsStepEditor.str.5"), oracleAqJmsUrlCB.getComponent());
        gp.add(ModuleESB.resources.get("autogen.esb.oracle.OracleAqJmsStepEditor.str.6"), oracleAqJmsDriverCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.jndiuserL"), userCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.jndipwdL"), passwordTF);
        GridPanel two = new GridPanel();
        JPanel hold = new JPanel(new BorderLayout(0, 0));
        JPanel hold2 = new JPanel(new BorderLayout(0, 0));
        killAllEnginesB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopAllActionCalled();
            }
        });
        // shareProducerCB takes the default centre slot of the BorderLayout, and keepRefCB sits
        // north of it.
        hold.add(shareProducerCB);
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

    protected JPanel makeProducerPanel() {
        GridPanel gp = new GridPanel();
        producerEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableProdPanel(producerEnableCB.isSelected());
            }
        });
        // Reacts only to SELECTED events. A combo change also fires DESELECTED for the old item,
        // which would otherwise call onMessageTypeChange a second time.
        prodMessageTypeCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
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
        // The schema box sits directly above the destination name it qualifies, matching how the
        // engine passes the schema and the name together to OracleUtilities.getQueue.
        gp.add(ModuleLegacy.resources.get("jms.editor.oracle.schemaName"), publishDestinationSchemaCB.getComponent(), null);
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), prodDestinationCB.getComponent(), null);
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), prodDestTypeCB, null);
        gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), prodMessageTypeCB);
        JPanel cph = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        cph.add(customPropertiesButton);
        gp.add(cph);
        // The type combos are made non-editable, so only the listed choices can be picked.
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
                setUpTempQueEnabled();
            }
        });
        gp.add(receiverEnableCB, null, null);
        // As in the producer panel, the subscribe schema box comes before the subscribe
        // destination name.
        gp.add(ModuleLegacy.resources.get("jms.editor.oracle.schemaName"), subscribeDestinationSchemaCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), recDestinationCB.getComponent());
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), recDestTypeCB, null);
        gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), receiverTimeoutTF);
        // The async queue choices come from the control for the running test's executor, so ni
        // must be set before this panel is built; a new combo replaces asyncQueuesDropDown on each
        // build.
        AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
        asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, aqc.getQueueWrapperList(), LisaPrefs.getLisaPrefsObj(), true, null);
        setupCombo(asyncQueuesDropDown);
        recDestTypeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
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
     * When temporary queues are on, the engine ignores the subscribe destination and schema. The
     * schema box is therefore disabled while the temp box is checked and enabled again when it is
     * cleared.
     */
    protected void setUpTempQueEnabled() {
        super.setUpTempQueEnabled();
        if (receiverEnableTempCB.isSelected()) {
            // The null checks cover a call made while the field is still unset, for example if a
            // superclass constructor reaches this override before the field initializers run.
            if (subscribeDestinationSchemaCB != null) {
                subscribeDestinationSchemaCB.setEnabled(false);
            }
        } else {
            if (subscribeDestinationSchemaCB != null) {
                subscribeDestinationSchemaCB.setEnabled(true);
            }
        }
    }

    protected JPanel makeReplyToPanel() {
        GridPanel gp = new GridPanel();
        repToEnableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableRepToPanel(repToEnableCB.isSelected());
            }
        });
        gp.add(repToEnableCB, null, null);
        gp.add(ModuleLegacy.resources.get("jms.editor.oracle.schemaName"), replyToSchemaCB.getComponent(), null);
        gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), repToDestinationCB.getComponent(), null);
        gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), repToDestTypeCB, null);
        repToDestTypeCB.setEditable(false);
        return gp.getPanel();
    }

    /**
     * Switches the reply-to name and schema boxes along with whatever the parent switches.
     */
    protected void enableRepToPanel(boolean enabled) {
        super.enableRepToPanel(enabled);
        repToDestinationCB.setEnabled(enabled);
        replyToSchemaCB.setEnabled(enabled);
    }

    /**
     * Keeps the subscribe schema box in step with the rest of the receiver section.
     */
    @Override
    protected void enableRecPanel(boolean enabled) {
        super.enableRecPanel(enabled);
        subscribeDestinationSchemaCB.setEnabled(enabled);
    }

    /**
     * Keeps the publish schema box in step with the rest of the producer section.
     */
    protected void enableProdPanel(boolean enabled) {
        super.enableProdPanel(enabled);
        publishDestinationSchemaCB.setEnabled(enabled);
    }

}
