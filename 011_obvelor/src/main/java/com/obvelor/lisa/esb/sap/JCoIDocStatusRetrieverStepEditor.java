/*
 * Swing editor for the IDoc status retriever step, with one tab that holds the destination
 * selector, the timeout, polling interval and transaction ID combos, and an on-timeout step
 * dropdown. display loads the step's values into the widgets and falls back to defaults when a
 * value is empty. isEditorValid returns one message or null, and save writes the widgets back into
 * the same step object that the base class holds as stepBase. execute validates, saves and then
 * runs a test run through JCoIDocSenderStepEditor.execTest.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/**
 * The editor for the JCoIDocStatusRetrieverStep. 
 */
public class JCoIDocStatusRetrieverStepEditor extends JCoStepEditorBase {

    @NonNls
    final public static String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStepEditor";

    static {
        // The inherited logger is pointed at this subclass when the class loads.
        cat = LogFactory.getLog(JCoIDocStatusRetrieverStepEditor.class);
    }

    /**
     * Defaults are kept as text for the combos; the int copies below are the fallback when a
     * combo's text is not a number.
     */
    private static final String DEFAULT_TIMEOUT = "600";
    private static final String DEFAULT_POLLING_INTERVAL = "30";
    private static final String DEFAULT_TRANSACTION_ID = "{{lisa.SAP_TRANSACTION_ID}}";
    private static final int DEFAULT_TIMEOUT_INT = Integer.parseInt(DEFAULT_TIMEOUT);
    private static final int DEFAULT_POLLING_INTERVAL_INT = Integer.parseInt(DEFAULT_POLLING_INTERVAL);

    /**
     * The same object as stepBase, typed as the concrete step so its timeout, polling and
     * transaction ID accessors can be used.
     */
    private JCoIDocStatusRetrieverStep receiverStep;
    private PrefillCombo timeoutCB;
    private PrefillCombo pollingIntervalCB;
    private PrefillCombo transIdCB;
    private JPanel execholderP2;

    private NodeListDropdown onTimeout = new NodeListDropdown(ModuleESB.resources.get("sap.jco.idoc.status.retriever.on.timeout.col"));

    /**
     * The controller and step are set before setupBasePanel builds the widgets, and the panel
     * built there becomes the only tab.
     */
    protected void setup() {
        ni = (TestNodeInfo) getController();
        stepBase = receiverStep = ((JCoIDocStatusRetrieverStepController)ni).getStep();
        NAME = receiverStep.getTypeName();
        setupBasePanel();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.add(ModuleESB.resources.get("sap.jco.base.base"), basePanel);
        add(tabs, BorderLayout.CENTER);


        // A destination asset with no advanced connection settings gets the SAPUtils client
        // defaults, so the step always starts with some.
        if(stepBase.getDestAsset().getAdvancedConnSettings(false) == null ) {
        	stepBase.getDestAsset().setAdvancedConnSettings(SAPUtils.getDefaultClientAdvancedConnectionProperties(), false);
        }
    }

    protected void setupBasePanel() {
        // Each combo's preference key is the class name plus a field suffix, so stored entries
        // stay separate per field.
        timeoutCB = new PrefillCombo(getClass().getName() + ".timeout", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        pollingIntervalCB = new PrefillCombo(getClass().getName() + ".pollingInterval", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        transIdCB = new PrefillCombo(getClass().getName() + ".transactionId", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        super.setupBasePanel();
        onTimeout.setAllowEmpty(false);
        onTimeout.setAllowProperty(true);
        // execholderP2 must exist before addOtherBaseComps runs below, because that method adds it
        // to the grid.
        execholderP2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        execholderP2.add(onTimeout);
        GridPanel serverConn = new GridPanel(6);
        serverConn.add(ModuleESB.resources.get("sap.jco.dest.asset.destination.col"), selector);
        addOtherBaseComps(serverConn);
        basePanel = new JPanel();
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
        basePanel.add(serverConn.getPanel());
        
    }

    protected String getTestButtonLabel() {
        return ModuleESB.resources.get("sap.jco.base.test.conn");
    }

    protected void addOtherBaseComps(GridPanel serverConn) {
        serverConn.add(ModuleESB.resources.get("sap.jco.idoc.status.retriever.timeout.col"), timeoutCB.getComponent());
        serverConn.add(ModuleESB.resources.get("sap.jco.idoc.status.retriever.polling.interval.col"), pollingIntervalCB.getComponent());
        serverConn.add(ModuleESB.resources.get("sap.jco.idoc.status.retriever.transaction.id.col"), transIdCB.getComponent());
        
        // The base class's execute holder and the on-timeout holder get rows with no label.
        serverConn.add("", execholderP);
        serverConn.add("", execholderP2); // add on timeout field
    }

    /**
     * @see com.obvelor.lisa.esb.sap.JCoStepEditorBase#execute()
     */
    protected void execute() {
        // On a validation message nothing is saved or run.
        String msg = isEditorValid();
        if ( ! StringUtils.isEmpty(msg)) {
            LisaGuiPanel.infoMsg(this, NAME, msg);
            return;
        }
        // Saving first makes the test run use what is in the widgets, not what was stored before.
        save();
        JCoIDocSenderStepEditor.execTest(receiverStep, this);
    }

    public void display() {
        super.display();
        // An empty stored value is shown as its default, so a new step shows 600, 30 and the
        // transaction ID property reference.
        String timeout = receiverStep.getTimeout();
        if (StringUtils.isEmpty(timeout)) {
            timeout = DEFAULT_TIMEOUT;
        }
        timeoutCB.setText(timeout);
        String pollingIntvl = receiverStep.getPollingInterval();
        if (StringUtils.isEmpty(pollingIntvl)) {
            pollingIntvl = DEFAULT_POLLING_INTERVAL;
        }
        pollingIntervalCB.setText(pollingIntvl);
        String transactId = receiverStep.getTransactionId();
        if (StringUtils.isEmpty(transactId)) {
            transactId = DEFAULT_TRANSACTION_ID;
        }
        transIdCB.setText(transactId);
        // The list is rebuilt from the test case's nodes on each display, so steps added since the
        // last display can be picked.
        onTimeout.setList(ni.getTestCaseInfo().getNodes());
        // Default to abort when no timeout step is set.
        String temp = receiverStep.getTimeoutNode();
        // With no timeout step stored, the dropdown shows "abort".
        if (StrUtil.isEmpty(temp)) {
            temp = "abort";
        } 
        onTimeout.setCurrentNodeName(temp);
    }

    public String isEditorValid() {
        String msg = null;
        String core = ModuleESB.resources.get("sap.jco.base.missing.value");
        // missing becomes a comma-separated list of absent fields; with an asset chosen but no
        // timeout or transaction ID, the message is core + "timeout, transaction id" + ".", using
        // the resource texts.
        String missing = selector.getRefAsset() != null ? "" : ModuleESB.resources.get("sap.jco.dest.asset.destination.asset.missing");
        if (StrUtil.isEmpty(new String(timeoutCB.getText()))) {
            missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.idoc.status.retriever.timeout");
        }
        if (StrUtil.isEmpty(new String(pollingIntervalCB.getText()))) {
            missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.idoc.status.retriever.polling.interval");
        }
        if (StrUtil.isEmpty(new String(transIdCB.getText()))) {
            missing += (missing.isEmpty() ? "" : ", ") + ModuleESB.resources.get("sap.jco.idoc.status.retriever.transaction.id");
        }
        if ( ! missing.isEmpty()) {
            msg = core + missing + ".";
        } else if (getTimeoutInt() <= getPollingIntervalInt()) {
            msg = ModuleESB.resources.get("sap.jco.idoc.status.retriever.timeout.less.than.polling.interval");
        } else if (onError.getCurrentNode() == null) {
            msg = ModuleESB.resources.get("sap.jco.base.need.on.error.value");
        }
        return msg;
    }

    public void save() {
        super.save();
        // Numbers pass through the fallback parsers, so timeout "abc" is stored as "600"; the
        // transaction ID is stored as typed, so it may hold a property reference.
        receiverStep.setTimeout(new Integer(getTimeoutInt()).toString());
        receiverStep.setPollingInterval(new Integer(getPollingIntervalInt()).toString());
        receiverStep.setTransactionId(transIdCB.getText());
        String node = onTimeout.getCurrentNodeName();
        // If the selected name equals the step's type name, a name produced by generateName is
        // stored instead.
        if (node.equals(receiverStep.getTypeName())) {
            node = receiverStep.generateName();
        }
        receiverStep.setTimeoutNode(node);
    }

    public void setOnTimeout(String timeoutNode) {
        // The controller calls this when the timeout connection is moved to another step.
        onTimeout.setCurrElement(timeoutNode);
    }

    private int getTimeoutInt() {
        int timeoutInt;
        try {
            // parseInt also throws NumberFormatException on null or empty text, so those inputs
            // get the default too; negative numbers are accepted as they are.
            timeoutInt = Integer.parseInt(timeoutCB.getText());
        } catch (NumberFormatException e) {
            timeoutInt = DEFAULT_TIMEOUT_INT;
        }
        return timeoutInt;
    }

    private int getPollingIntervalInt() {
        int pollingIntervalInt;
        try {
            pollingIntervalInt = Integer.parseInt(pollingIntervalCB.getText());
        } catch (NumberFormatException e) {
            pollingIntervalInt = DEFAULT_POLLING_INTERVAL_INT;
        }
        return pollingIntervalInt;
    }

}
