/*
 * Shows a Hawk browser inside a dialog, lets the user preview a method's result, and collects the
 * method return attributes the user picks, handing them back as a list of HawkMonitorInfo.
 * doDialog builds a Walker, whose constructor runs setup inside a processing dialog to open the
 * Hawk console, register this panel for agent and error events, and build the tree, tables and
 * split panes. Agent and rulebase events fill the tree, and selecting a method leaf fills the
 * parameter, identity filter and return tables through doSelectChange. Invoke builds arguments
 * from the parameter table and either calls the method directly or subscribes, then polls
 * invokeFinished until a SubscriptionHandler callback sets it. selectedMonitors is shared by the
 * selected-monitors table model and the dialog's return value, and cleanUpWalker is run after the
 * dialog closes to shut down the agent monitor and manager.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.console.hawkeye.AgentID;
import COM.TIBCO.hawk.console.hawkeye.AgentInstance;
import COM.TIBCO.hawk.console.hawkeye.AgentManager;
import COM.TIBCO.hawk.console.hawkeye.AgentMonitor;
import COM.TIBCO.hawk.console.hawkeye.AgentMonitorEvent;
import COM.TIBCO.hawk.console.hawkeye.AgentMonitorListener;
import COM.TIBCO.hawk.console.hawkeye.ConsoleError;
import COM.TIBCO.hawk.console.hawkeye.ErrorExceptionEvent;
import COM.TIBCO.hawk.console.hawkeye.ErrorExceptionListener;
import COM.TIBCO.hawk.console.hawkeye.RuleBaseListMonitorEvent;
import COM.TIBCO.hawk.console.hawkeye.RuleBaseListMonitorListener;
import COM.TIBCO.hawk.console.hawkeye.TIBHawkConsole;
import COM.TIBCO.hawk.talon.Agent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;
import COM.TIBCO.hawk.talon.TabularData;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main window that appears for monitor creation.
 */
public class Walker extends JPanel implements AgentMonitorListener, ErrorExceptionListener, RuleBaseListMonitorListener, SubscriptionHandler {
    private static Log log = LogFactory.getLog(Walker.class);

    /**
     * Used as the dialog title and as the title of every processing dialog and message box this
     * panel opens.
     */
    private static final String title = "Hawk Object Attribute Viewer";

    /**
     * Connection settings handed to TibHawkConsoles.createConsole when setup runs.
     */
    private HawkConnection hawkConnection;

    /**
     * Created in setup and null until then, which is why cleanUpWalker checks the manager and
     * monitor for null.
     */
    private TIBHawkConsole hawkConsole;
    private AgentManager agentManager;
    private AgentMonitor agentMonitor;

    /**
     * main splits the tree from the right-hand side, tables splits the method area from the
     * selected monitors, and methodTables splits the tabs from the return values table.
     */
    private JSplitPane main, methodTables, tables;

    /**
     * The same list object is given to the selected-monitors table model and returned to
     * doDialog's caller, so entries added here show in the table after a refresh and reach the
     * caller without copying.
     */
    private ArrayList<HawkMonitorInfo> selectedMonitors = new ArrayList<HawkMonitorInfo>();

    /**
     * -1 means no divider position has been recorded yet; resetDividers treats any mainDivLoc
     * below 10 as unset and falls back to fixed positions.
     */
    private int mainDivLoc = -1;
    private int tablesDivLoc = -1;
    private int methodTablesDivLoc = -1;

    /**
     * Shows the walker modally and returns the monitors the user picked, or an empty list when the
     * dialog was cancelled or closed without OK.
     */
    public static java.util.List doDialog(Component owner, HawkConnection hawkConnection) throws LisaException {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(title);

        // the dialog holds one of these.
        final Walker w = new Walker(owner, hawkConnection);
        // A one-element array lets the anonymous OK listener record confirmation while the local
        // variable itself stays final.
        final boolean[] confirmed = { false };

        // use the Ok/Cancel panel
        OkCancelPanel okc = new OkCancelPanel();

        // glue together the walker and OK/cancel buttons.
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(w, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        // Enter triggers OK and Escape triggers Cancel, so both go through the listeners below.
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);

        // both action listeners just close the dlg. The data is obtained after
        // the return
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // An empty selection is allowed only after the user confirms; answering no returns
                // without disposing, so the dialog stays open.
                List l = w.getSelectedMonitorsInfos();
                if (l.size() == 0) {
                    if (!LisaGuiPanel.askYesNo(dlg, title, "You selected no attributes.  Do you want to continue anyway?"))
                        return;
                }
                // Set before dispose so the code after showDialogBox sees the OK outcome.
                confirmed[0] = true;
                dlg.dispose();
            }
        });

        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dlg.dispose();
            }
        });

        // show the dlg.
        Component dad = LisaFrame.getMe();
        // The dialog is sized from the application's main frame rather than from the owner passed
        // in.
        Dimension d = SwingMisc.getAlmostAsBigAs(dad);
        SwingMisc.showDialogBox(dad, dlg, true, d);
        // The lines from here on read the dialog's outcome, so they rely on showDialogBox
        // returning once the dialog is closed; cleanup runs whether OK or Cancel was chosen.
        w.cleanUpWalker();
        // Cancel and window close leave confirmed false, so the shared list is emptied and the
        // caller gets an empty list.
        if (!confirmed[0])
            w.getSelectedMonitorsInfos().clear();
        // Returns the live selectedMonitors list, not a copy.
        return w.getSelectedMonitorsInfos();

    }

    /**
     * Builds the UI inside a processing dialog. Errors thrown by setup are logged inside the
     * callback, the console is shut down, and the error is passed on to the caller as a
     * LisaException.
     */
    public Walker(Component owner, HawkConnection hawkConnection) throws LisaException {

        this.hawkConnection = hawkConnection;

        // setup runs inside the processing callback so the user sees progress while the console
        // connects and the tree is built.
        try {
            LisaGuiPanel.doProcessingDialog(title, owner, "Fetching Hawk Objects...", new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    try {
                        Walker.this.setup();
                    } catch (Throwable t) {
                        log.error("Hawk Walker Error :: ", t);
                        Walker.this.cleanUpWalker();
                        throw t;
                    }
                }
            });

        } catch (LisaException le) {
            // A LisaException is rethrown unchanged so it is not wrapped twice; any other
            // Throwable is wrapped with its message and cause kept.
            throw le;
        } catch (Throwable tw) {
            throw new LisaException(tw.getMessage(), tw);
        }

    }

    /**
     * Called both from the constructor's failure path and from doDialog after the dialog closes;
     * the null checks cover a setup that failed before the manager or monitor was created.
     */
    public void cleanUpWalker() {
        if (agentMonitor != null) {
            agentMonitor.removeAgentMonitorListener(this);
            agentMonitor.shutdown();
        }
        if (agentManager != null) {
            agentManager.shutdown();
        }
    }

    /**
     * Returns the live list backing the selected-monitors table.
     */
    public List getSelectedMonitorsInfos() {
        return selectedMonitors;
    }

    /**
     * Holds the invoke results; processMethodReturn empties and refills it on each result.
     */
    private JPanel invokePanel = new JPanel(new BorderLayout(0, 0));
    private MethodParameterListTableModel methodtm;
    private BrandedTable methodTable;

    private IdentityFilterListTableModel identitytm;
    private BrandedTable identityTable;

    private MethodReturnListTableModel methodRettm;
    private BrandedTable methodRetTable;

    private SelectedMonitorsListTableModel seltm;
    private BrandedTable selectedMonitorsTable;

    /**
     * Arguments for the next invoke or subscription, rebuilt by createMethodArgs; null when the
     * method takes no parameters.
     */
    private DataElement[] methodArgs;
    /**
     * Set by setMicroAgent; when no ID matches the selected agent it keeps the value from an
     * earlier invoke.
     */
    private MicroAgentID microAgent;
    private MethodInvocation methodInvocation;
    /**
     * The current subscription; the SubscriptionHandler callbacks act only on events whose
     * subscription equals this one.
     */
    private Subscription subscription;
    /**
     * Volatile so a value written by a subscription callback is visible to the polling loop in
     * invokeCurrentParameters, whatever thread each runs on.
     */
    private volatile boolean invokeFinished;

    /**
     * Connects to Hawk and builds the whole UI; any failure is wrapped in a LisaException, and the
     * constructor then runs cleanUpWalker.
     */
    private void setup() throws LisaException {

        // The tree model wraps root, which starts with a loading label and is filled in later by
        // agent and rulebase events.
        TreeModel tm = new DefaultTreeModel(root);
        try {

            hawkConsole = TibHawkConsoles.createConsole(hawkConnection);

            agentManager = hawkConsole.getAgentManager();
            agentMonitor = hawkConsole.getAgentMonitor();

            // Listeners are registered before initialize so that events the monitor raises once it
            // starts reach this panel.
            agentMonitor.addAgentMonitorListener(this);

            agentMonitor.addErrorExceptionListener(this);

            agentManager.initialize();
            agentMonitor.initialize();

            tree = new ITKOTree(tm);
            tree.setCellRenderer(new HawkAgentTreeCellRenderer());
            JScrollPane treej = new JScrollPane(tree);
            // Each selection change rebuilds the right-hand side inside a processing dialog,
            // because filling the tables reads method descriptors.
            tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent te) {
                    try {
                        LisaGuiPanel.doProcessingDialog(title, tree, "Reading Object Attributes...", new ProcessingCallback() {
                            public void doCallback(Object o) throws Throwable {
                                Walker.this.doSelectChange();
                            }
                        });

                    } catch (Throwable tw) {
                    }
                }
            });

            // One handler serves both branded tables: add comes from the return values table and
            // delete from the selected monitors table, since each table has the other action
            // disabled.
            BrandedTableHandler bth = new BrandedTableHandler() {
                public void addRow(JTable currentOfTable) {
                    Walker.this.addSelectedAttrib();
                }

                public void delRow(JTable currentOfTable) {
                    Walker.this.delSelectedAttrib();
                }

                public void moveRowUp(JTable currentOfTable) {
                }

                public void moveRowDown(JTable currentOfTable) {
                }

                public void dblClick(JTable onTable, int row, int col) {
                }
            };

            JTabbedPane jt = new JTabbedPane(JTabbedPane.BOTTOM);

            methodtm = new MethodParameterListTableModel();
            // The parameter and identity filter tables get no handler, so their add and delete
            // actions do not reach addSelectedAttrib or delSelectedAttrib.
            methodTable = new BrandedTable(null, methodtm, true, "Method Parameters");

            identitytm = new IdentityFilterListTableModel();
            identityTable = new BrandedTable(null, identitytm, true, "Identity Field Filters");

            jt.add("Methods", methodTable);
            jt.add("Identity Filters", identityTable);

            jt.add("Invoke View", getInvokePanel());

            methodRettm = new MethodReturnListTableModel();
            methodRetTable = new BrandedTable(bth, methodRettm, true, "Method Return Values");
            
            // Only the add action stays enabled on the return values table; single selection
            // matches addSelectedAttrib, which reads one selected row.
            methodRetTable.getDelAction().setEnabled(false);
            methodRetTable.getUpAction().setEnabled(false);
            methodRetTable.getDownAction().setEnabled(false);
            methodRetTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
            methodTables = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jt, methodRetTable);

            seltm = new SelectedMonitorsListTableModel(selectedMonitors);
            selectedMonitorsTable = new BrandedTable(bth, seltm, true, "Selected Monitors");
            // Only the delete action stays enabled here, so this table can remove monitors but not
            // add or reorder them.
            selectedMonitorsTable.getAddAction().setEnabled(false);
            selectedMonitorsTable.getUpAction().setEnabled(false);
            selectedMonitorsTable.getDownAction().setEnabled(false);

            // The right side of main is replaced by doSelectChange at the end of setup with either
            // the tables or the documentation panel.
            main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treej, tables);

            tables = new JSplitPane(JSplitPane.VERTICAL_SPLIT, methodTables, selectedMonitorsTable);

            // Resizing either table records the current divider positions, so resetDividers can
            // restore the user's layout after the right-hand side is swapped.
            methodTable.addComponentListener(new ComponentListener() {
                public void componentResized(ComponentEvent event) {
                    harvestDivLocs();

                }

                public void componentMoved(ComponentEvent event) {
                }

                public void componentShown(ComponentEvent event) {
                }

                public void componentHidden(ComponentEvent event) {
                }
            });

            selectedMonitorsTable.addComponentListener(new ComponentListener() {
                public void componentResized(ComponentEvent event) {
                    harvestDivLocs();
                }

                public void componentMoved(ComponentEvent event) {
                }

                public void componentShown(ComponentEvent event) {
                }

                public void componentHidden(ComponentEvent event) {
                }
            });

            selectPanel = new JPanel(new BorderLayout(0, 0)); // holds all RHS when type is selected.
            selectPanel.add(tables, BorderLayout.CENTER);

            // Shown whenever the selection is empty or is not a method leaf.
            docRHS = new DocoPanel("Object Attribute Viewer", "Please select a method associated with an Agent and MicroAgent in the tree to the left.");

            this.setLayout(new BorderLayout());
            this.add(main, BorderLayout.CENTER);

            // With nothing selected yet, doSelectChange puts docRHS on the right, and
            // resetDividers applies the default positions because mainDivLoc is still -1.
            resetDividers();
            doSelectChange();

        } catch (Throwable t) {
            throw new LisaException("Failed to start the Hawk viewer. ", t);
        }

    }

    /**
     * Builds the Invoke View tab: a results title, the shared invokePanel in the centre and an
     * Invoke button that runs invokeCurrentParameters inside a processing dialog.
     */
    private JPanel getInvokePanel() {

        JPanel out = new JPanel(new BorderLayout(0, 0));
        out.add(ClientUtils.getTitlePanel("Results"), BorderLayout.NORTH);

        JPanel button = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JButton invokeB = new JButton("Invoke");

        invokeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    LisaGuiPanel.doProcessingDialog(title, tree, "Waiting for data return...", new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            Walker.this.invokeCurrentParameters();
                        }
                    }, true);

                } catch (Throwable tw) {
                }
            }
        });

        button.add(invokeB);

        out.add(invokePanel, BorderLayout.CENTER);
        out.add(button, BorderLayout.SOUTH);

        return out;

    }

    /**
     * The monitor built by the last invoke; subscription callbacks pass it to processMethodReturn
     * for logging.
     */
    private HawkMonitorInfo monitorInfo = null;
    /**
     * One text area reused for error, empty and unsupported results.
     */
    private JTextArea compDataView = new JTextArea();

    /**
     * Builds a monitor from the selected method leaf and the parameter tables, runs the method
     * once either directly or through a subscription, and blocks until a result has been shown.
     */
    private void invokeCurrentParameters() {

        invokeFinished = false;

        // Assumes a method leaf is selected; createMethodExecCapableInfo casts this node and its
        // two parents to method, micro agent and agent types.
        DefaultMutableTreeNode treeSelection = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

        Object o = treeSelection.getUserObject();

        monitorInfo = createMethodExecCapableInfo(o, treeSelection);

        try {

            // The manager returns every micro agent ID with this name across agents, so
            // setMicroAgent then picks the one on the agent in the tree path.
            MicroAgentID[] maids = agentManager.getMicroAgentIDs(monitorInfo.getMicroAgent());
            if (maids.length == 0) {
                LisaGuiPanel.errorMsg(this, "Invoke error", "Unable to find the Hawk Micro Agent: " + monitorInfo.getMicroAgent(), null);
                return;
            }
            setMicroAgent(maids, monitorInfo);

            createMethodArgs(monitorInfo);

            if (monitorInfo.isAsync()) {
                // MUST SUBSCRIBE
                if (subscription != null) {
                    Subscription old = subscription;
                    subscription = null;
                    old.cancel();
                }
                MethodSubscription mas = new MethodSubscription(monitorInfo.getMethod(), methodArgs);
                // The result arrives later through onData, onError or onTermination, each of which
                // sets invokeFinished.
                this.subscription = agentManager.subscribe(microAgent, mas, this, null);

            } else {
                methodInvocation = new MethodInvocation(monitorInfo.getMethod(), methodArgs);

                // A null output leaves invokePanel unchanged; invokeFinished is set either way so
                // the wait loop below is skipped.
                MicroAgentData output = agentManager.invoke(microAgent, methodInvocation);
                if (output != null)
                    processMethodReturn(output.getData(), monitorInfo);
                invokeFinished = true;

            }

            // loop and wait for the invoke to complete
            while (!invokeFinished) {
                if (log.isDebugEnabled())
                    log.debug("Waiting for Hawk method reurn...");
                Thread.sleep(1000);
            }

            // Refreshes the panel after its children were replaced by processMethodReturn.
            invokePanel.updateUI();

        } catch (Exception e) {
            // Any exception from lookup, invoke, subscribe or the sleep is reported in a message
            // box instead of being thrown to the button handler.
            LisaGuiPanel.errorMsg(this, "Invoke error", "There was an error Invoking the method...", e);
        }

    }

    /**
     * Picks the micro agent ID whose agent matches the monitor's DNS, name and Hawk domain; all
     * three must be equal, and the first match wins.
     */
    private void setMicroAgent(MicroAgentID[] maids, HawkMonitorInfo monitorInfo) {

        if ((maids == null) || (maids.length < 1))
            return;

        // we find and set the MicroAgentID that the user selected for this monitor set.
        Agent id = null;
        String dns = null;
        String name = null;
        String dom = null;

        for (int i = 0; i < maids.length; i++) {
            id = maids[i].getAgent();
            dns = id.getDns();
            name = id.getName();
            dom = id.getHawkDomain();
            // equals is called on the agent's values, so a null DNS, name or domain from the agent
            // would throw here.
            if ((dns.equals(monitorInfo.getAgentDNS())) && (name.equals(monitorInfo.getAgentName())) && (dom.equals(monitorInfo.getAgentHawkDomain()))) {
                microAgent = maids[i];
                break;
            }
        }

    }

    /**
     * Converts the parameter strings into typed data elements in list order. With no parameters,
     * methodArgs is cleared to null.
     */
    private void createMethodArgs(HawkMonitorInfo monitorInfo) {

        methodArgs = null;
        ArrayList l = monitorInfo.getParamters();
        if ((l == null) || (l.size() <= 0))
            return; // no parameters to assemble for this method.

        methodArgs = new DataElement[l.size()];

        DataElement p = null;
        HawkMethodParameterInfo info = null;
        Iterator i = l.iterator();
        int z = 0;
        while (i.hasNext()) {
            info = (HawkMethodParameterInfo) i.next();

            String pName = info.getParameterName();
            String param = info.getParameterValue();

            try {

                // A null or empty value becomes "" so the type checks below always have a string
                // to parse.
                if (StrUtil.isEmpty(param)) {
                    param = "";
                }

                // Integer parameters whose name contains "nterval" after the first character, such
                // as "Interval", get "3" when left empty; other empty Integer or Long values fail
                // to parse and fall into the catch below.
                if (info.getParameterType().equals("java.lang.Integer")) {
                    // set this to 3 for "sampling interval"

                    if (pName.indexOf("nterval") > 0) {
                        if (StrUtil.isEmpty(param))
                            param = "3";
                    }

                    // Only the exact class names java.lang.Integer and java.lang.Long are parsed;
                    // any other type is passed on as a string.
                    p = new DataElement(info.getParameterName(), new Integer(param));
                } else if (info.getParameterType().equals("java.lang.Long")) {
                    p = new DataElement(info.getParameterName(), new Long(param));
                } else {
                    p = new DataElement(info.getParameterName(), new String(param));
                }

            } catch (Throwable t) {

                if (log.isDebugEnabled())
                    log.debug("Failed to set a Hawk method parameter to the proper type.  We are using defaults.", t);
                // A value that cannot be parsed becomes an empty string element, so the method is
                // still invoked with every parameter present. For example, a Long parameter typed
                // as "abc" is sent as "".
                p = new DataElement(info.getParameterName(), new String(""));
            }

            // z tracks the slot, so arguments keep the order of the parameter list.
            methodArgs[z] = p;
            z++;

        }

    }

    /**
     * Replaces the Invoke View contents with a view of one method result, chosen by the result's
     * runtime type; callers refresh the panel afterwards.
     */
    public void processMethodReturn(Object ret, HawkMonitorInfo info) {

        invokePanel.removeAll();

        if (ret instanceof CompositeData) {

            CompositeData compData = (CompositeData) ret;
            DataElement[] data = compData.getDataElements();

            DataElement e = null;
            // Each composite element becomes one row: its name in the first column and its value
            // in the second, so three elements give a 3 by 2 table.
            Object[][] dataArr = new Object[data.length][2];
            for (int i = 0; i < data.length; i++) {
                e = data[i];
                dataArr[i][0] = e.getName();
                dataArr[i][1] = e.getValue();
            }

            String[] columnNames = { "Attribute Name", "Attribute Value" };
            JTable view = new JTable(dataArr, columnNames);
            JScrollPane js = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            invokePanel.add(js);

        } else if (ret instanceof TabularData) {

            TabularData tabData = (TabularData) ret;
            // Tabular results keep the column names and rows that the result supplies.
            String[] columnNames = tabData.getColumnNames();
            Object[][] table = tabData.getAllData();
            JTable view = new JTable(table, columnNames);
            JScrollPane js = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            invokePanel.add(js);

        } else if (ret instanceof MicroAgentException) {

            // This case is reached from onError and onTermination, which pass the
            // MicroAgentException itself as the result.
            MicroAgentException exc = (MicroAgentException) ret;
            String msg = "Error getting Hawk metrics: " + exc.getMessage();
            log.error(msg, exc);
            compDataView.setText(msg);
            compDataView.setCaretPosition(0);
            invokePanel.add(compDataView);

        } else if (ret == null) {

            // A null result shows an empty text area rather than leaving the previous result
            // visible.
            compDataView.setText("");
            invokePanel.add(compDataView);
            if (log.isDebugEnabled())
                log.debug("We are getting null from a metric collection for Hawk: MONITOR >>> " + info.toString());

        } else {
            // Any other type is shown as a message and logged as a warning.
            String msg = "Hawk method execution is retuning an unknow or supported type: MONITOR >>> " + info.toString();
            log.warn(msg);
            compDataView.setText(msg);
            compDataView.setCaretPosition(0);
            invokePanel.add(compDataView);
        }

    }

    // SUBSCRIPTION HANDLER

    public void onTermination(Subscription s, MicroAgentException e) {
        // Only the current subscription completes the wait; a terminated older subscription is
        // ignored.
        if (s.equals(subscription)) {
            processMethodReturn(e, this.monitorInfo);
            invokeFinished = true;
        }
    }

    /**
     * Nothing is done when an error clears, so the wait loop continues until data, an error or
     * termination arrives.
     */
    public void onErrorCleared(Subscription s) {
    }

    /**
     * An error on the current subscription is shown in the panel and ends the wait.
     */
    public void onError(Subscription s, MicroAgentException e) {
        if (s.equals(subscription)) {
            processMethodReturn(e, this.monitorInfo);
            invokeFinished = true;
        }
    }

    /**
     * Only events from the current subscription complete the wait in invokeCurrentParameters.
     * Events from cancelled or other subscriptions are just logged.
     */
    public void onData(Subscription s, MicroAgentData data) {

        // A null data event neither updates the panel nor ends the wait.
        if (data != null) {
            if (s.equals(subscription)) {
                processMethodReturn(data.getData(), this.monitorInfo);
                invokeFinished = true;

            } else {
                if (log.isDebugEnabled())
                    log.debug("Got a Hawk subscription event that wasn't the one we were listening for...");
            }

        }

    }

    // END SUBSCRIPTION HANDLER

    private void doSelectChange() {

        // Chooses the right-hand side from the tree selection: the method tables for a method
        // leaf, the documentation panel otherwise, or a notice when the method cannot be rendered.
        TreePath tp = tree.getSelectionPath();
        if (tp == null) {
            rhs = docRHS;
        } else {
            DefaultMutableTreeNode d = (DefaultMutableTreeNode) tp.getLastPathComponent();

            // Only childless nodes with a user object qualify; method nodes never get children, so
            // they pass this check.
            if ((d.getUserObject() != null) && d.getChildCount() == 0) {

                if (d.getUserObject() instanceof MethodDescriptor) {
                    try {
                        // The tables divider is read before the models change and restored after,
                        // so refilling the tables does not move it.
                        int lastLoc = tables.getDividerLocation();
                        methodtm.setMethods((MethodDescriptor) d.getUserObject());
                        identitytm.setIdentityFields((MethodDescriptor) d.getUserObject());
                        methodRettm.setMethodReturns((MethodDescriptor) d.getUserObject());

                        rhs = selectPanel;
                        tables.setDividerLocation(lastLoc);

                    } catch (Exception ex) {
                        // If any model rejects the method, a notice replaces the tables for this
                        // selection only; docRHS is left unchanged.
                        rhs = new DocoPanel("Object Attribute Viewer", "This is not a supported monitor type. ");
                        if (log.isDebugEnabled())
                            log.debug("Failed to render a Hawk method: ", ex);
                    }

                } else {
                    rhs = docRHS;
                }

            } else {
                rhs = docRHS;
            }

        }
        main.setRightComponent(rhs);

        // Reapplies the last harvested divider positions, or the defaults if none were recorded,
        // after the right component is swapped.
        resetDividers();

        SwingMisc.repaintContainer(this);

    }

    /**
     * Builds a monitor from a method node by walking up the tree: the parent must hold a
     * MicroAgentDescriptor and the grandparent an AgentID, otherwise a ClassCastException is
     * thrown.
     */
    private HawkMonitorInfo createMethodExecCapableInfo(Object o, DefaultMutableTreeNode treeSelection) {

        HawkMonitorInfo mon = new HawkMonitorInfo(); 

        mon.setMethod(((MethodDescriptor) o).getName());
        mon.setAsync(((MethodDescriptor) o).isAsync());

        DefaultMutableTreeNode ma = (DefaultMutableTreeNode) treeSelection.getParent();
        o = ma.getUserObject();
        mon.setMicroAgent(((MicroAgentDescriptor) o).getName());

        DefaultMutableTreeNode a = (DefaultMutableTreeNode) ma.getParent();
        o = a.getUserObject();
        mon.setAgentName(((AgentID) o).getName());
        mon.setAgentDNS(((AgentID) o).getDns());
        mon.setAgentHawkDomain(((AgentID) o).getHawkDomain());

        // Parameters and identity filters are taken from the tables as currently edited, so edits
        // made before invoking or adding are included.
        mon.setParamters(methodtm.getCurrentParameters());
        mon.setIdentityFilters(identitytm.getCurrentIdentityFilters());

        return mon;
    }

    /**
     * Adds the return value selected in the return values table as a new monitor, unless a monitor
     * with the same text form is already in the list.
     */
    private void addSelectedAttrib() {

        DefaultMutableTreeNode treeSelection;
        Object o;

        int row = methodRetTable.getTable().getSelectedRow();
        if (row == -1) {
            LisaGuiPanel.infoMsg(this, title, "Please select a method return value to monitor.");
            return;
        }

        treeSelection = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

        // A null selection is reported to the user; a non-method node would still fail in
        // createMethodExecCapableInfo's casts.
        if (treeSelection == null) {
            LisaGuiPanel.infoMsg(this, title, "The current selection is not a valid monitor.  Please select a counter type value.");
            return;
        }

        o = treeSelection.getUserObject();

        HawkMonitorInfo mon = createMethodExecCapableInfo(o, treeSelection);

        String attr = methodRettm.getAttributeName(methodRetTable.getTable().getSelectedRow());
        mon.setAttribute(attr);

        String attrD = methodRettm.getAttributeDescription(methodRetTable.getTable().getSelectedRow());
        mon.setAttributeDescription(attrD);

        // Duplicates are detected by comparing toString results, so two monitors count as the same
        // only when their text forms are equal.
        if (doesMonitorExist(mon.toString())) {
            log.info("That attribute is already selected.");
            return;
        }

        selectedMonitors.add(mon);
        seltm.refresh();

    }

    /**
     * Linear scan of selectedMonitors comparing each entry's toString with newOne; an empty list
     * returns false at once.
     */
    private boolean doesMonitorExist(String newOne) {
        if ((selectedMonitors == null) || (selectedMonitors.size() < 1))
            return false;

        HawkMonitorInfo info = null;
        Iterator i = selectedMonitors.iterator();
        while (i.hasNext()) {
            info = (HawkMonitorInfo) i.next();
            if (info.toString().equals(newOne)) {
                return true;
            }

        }

        return false;
    }

    private void delSelectedAttrib() {
        // The table model was built on selectedMonitors, so the selected row index is used
        // directly as the list index.
        int row = selectedMonitorsTable.getTable().getSelectedRow();
        if (row == -1) {
            LisaGuiPanel.infoMsg(this, title, "Please select a monitor to remove.");
            return;
        }
        selectedMonitors.remove(row);
        seltm.refresh();
    }

    /**
     * Until a divider position larger than 9 has been harvested, fixed positions are used: tables
     * at 400, methodTables at 150 and main at 350; afterwards the harvested values are applied.
     */
    private void resetDividers() {

        // small heuristic to keep divs opened on creation
        if (mainDivLoc < 10) {
            tables.setDividerLocation(400);
            methodTables.setDividerLocation(150);
            main.setDividerLocation(350);

        } else {

            tables.setDividerLocation(tablesDivLoc);
            methodTables.setDividerLocation(methodTablesDivLoc);
            main.setDividerLocation(mainDivLoc);
        }
    }

    /**
     * Records the current position of each split pane; the null checks cover resize events
     * arriving while the panes are not yet built.
     */
    private void harvestDivLocs() {
        log.debug("Harvesting DivLocs...");
        if (main != null)
            mainDivLoc = main.getDividerLocation();

        if (tables != null)
            tablesDivLoc = tables.getDividerLocation();

        if (methodTables != null)
            methodTablesDivLoc = methodTables.getDividerLocation();
    }

    /**
     * The component currently on the right side of main.
     */
    private Component rhs;

    private DocoPanel docRHS; // documentation RHS

    private JPanel selectPanel; // holds all RHS when type is selected.

    /**
     * Shows the agent and rulebase folders under root; nodes are added to it directly and the view
     * is refreshed with updateUI.
     */
    private JTree tree;

    /**
     * agentNameCache holds agent ID strings and ruleNameCache holds agent ID plus rulebase name
     * strings; both stop an agent or rulebase from being listed twice.
     */
    private ArrayList agentNameCache = new ArrayList();
    private ArrayList ruleNameCache = new ArrayList();

    /**
     * Label given to root once the first agent or rulebase arrives.
     */
    public static final String rootTreeNameLoaded = "Discovered Hawk Agents and Rulebases";

    private AgentListTreeNode agentNode = new AgentListTreeNode("Agents", true);
    private RulebaseListTreeNode ruleBaseNode = new RulebaseListTreeNode("Rulebases", true);
    /**
     * Placeholder label shown until the first agent or rulebase replaces it with
     * rootTreeNameLoaded.
     */
    private DefaultMutableTreeNode root = new DefaultMutableTreeNode("Loading Objects Please wait...", true);

    /**
     * Copies only the agent's name, DNS and Hawk domain, which is all getAgentID and the tree
     * caches need.
     */
    private HawkMonitorInfo buildMonitorInfoFromInstance(AgentInstance ai) {

        AgentID id = ai.getAgentID();
        HawkMonitorInfo mon = new HawkMonitorInfo();
        mon.setAgentName(id.getName());
        mon.setAgentDNS(id.getDns());
        mon.setAgentHawkDomain(id.getHawkDomain());
        return mon;
    }

    /**
     * Expired agents are only logged; their nodes and cache entries stay in place.
     */
    public void onAgentExpired(AgentMonitorEvent ae) {
        AgentInstance ai = ae.getAgentInstance();
        HawkMonitorInfo mon = buildMonitorInfoFromInstance(ai); 

        if (log.isDebugEnabled())
            log.debug("We received an expire event (but doing nothing) for the Hawk Agent named: " + mon.getAgentID());

    }

    /**
     * Adds the live agent with its status micro agents to the tree through addAgent.
     */
    public void onAgentAlive(AgentMonitorEvent ae) {
        AgentInstance ai = ae.getAgentInstance();
        AgentID id = ai.getAgentID();
        MicroAgentID[] mids = ai.getStatusMicroAgents();
        HawkMonitorInfo mon = buildMonitorInfoFromInstance(ai);

        addAgent(mon, id, mids);
    }

    /**
     * Adds one agent node with its micro agents and methods under the Agents folder; an agent ID
     * already in agentNameCache is skipped.
     */
    private void addAgent(HawkMonitorInfo mon, AgentID id, MicroAgentID[] mids) {

        String aID = mon.getAgentID();

        if (agentNameCache.contains(aID)) {
            if (log.isDebugEnabled())
                log.debug("Received a AgentAlive event for a Agent we already have cached :: " + aID);
            return; // stops double listings
        }

        agentNameCache.add(aID);

        // agent discovered for TALON
        AgentTreeNode agent = new AgentTreeNode(id, true);

        // micro agents, which collect metrics, stats and methods.
        MicroAgentID mid = null;
        if (mids != null) {
            // A micro agent that cannot be described is logged and skipped, and the rest of the
            // agent's micro agents are still added.
            for (int i = 0; i < mids.length; i++) {
                try {
                    mid = mids[i];
                    addMicroAgent2Tree(agent, mid);
                } catch (Exception e) {
                    log.error("Failed to add a microAgent to the Hawk viewer.", e);
                }
                if (log.isDebugEnabled())
                    log.debug("Added Hawk MicroAgent: " + mids[i].toString());
            }
        }

        boolean expand = false;

        // we add the folder
        if (root.getChildCount() == 0) {
            this.root.setUserObject(rootTreeNameLoaded);

            expand = true; // we want to auto Open the root of the tree at first..

            root.add(agentNode);
        }

        // add the agent to the folder
        agentNode.add(agent);

        // Nodes were added directly rather than through the model, so the whole tree UI is
        // refreshed.
        tree.updateUI();

        if (expand) {
            // Row 0 is root and row 1 is the first folder under it, so both are opened for the
            // first entry.
            tree.expandRow(0);
            tree.expandRow(1);
        }
    }

    public void onRuleBaseRemoved(RuleBaseListMonitorEvent rbe) {
        AgentInstance ai = rbe.getAgentInstance();
        HawkMonitorInfo mon = buildMonitorInfoFromInstance(ai);

        // Removes the key built from the agent ID plus rulebase name, as entries are stored, and
        // drops one tree node with that rulebase name.
        String ruleName = rbe.getRuleBaseStatus().getName();
        if (ruleNameCache.remove(mon.getAgentID() + ruleName)) {
            for (int i = 0; i < ruleBaseNode.getChildCount(); i++) {
                if (ruleName.equals(((DefaultMutableTreeNode) ruleBaseNode.getChildAt(i)).getUserObject())) {
                    ruleBaseNode.remove(i);
                    tree.updateUI();
                    break;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("We received an expire event an removing the Hawk Agent named: " + mon.getAgentID());
        }

    }

    /**
     * Adds a rulebase node under the Rulebases folder, keyed by agent ID plus rulebase name so
     * equal names on different agents are cached separately.
     */
    public void onRuleBaseAdded(RuleBaseListMonitorEvent rbe) {
        AgentInstance ai = rbe.getAgentInstance();

        AgentID id = ai.getAgentID();

        HawkMonitorInfo mon = new HawkMonitorInfo();
        mon.setAgentName(id.getName());
        mon.setAgentDNS(id.getDns());
        mon.setAgentHawkDomain(id.getHawkDomain());

        String aID = mon.getAgentID();
        String ruleName = rbe.getRuleBaseStatus().getName();

        // For an agent ID "A" and rulebase "R" the key is "AR"; a second added event for that key
        // is ignored.
        if (ruleNameCache.contains(aID + ruleName)) {
            if (log.isDebugEnabled())
                log.debug("Received a RuleAdded event for a Rulebase we already have cached :: " + aID);
            return; // stops double listings
        }

        ruleNameCache.add(aID + ruleName);

        RulebaseTreeNode rulebase = new RulebaseTreeNode(ruleName, false);

        boolean expand = false;

        // we add the folder
        if (ruleBaseNode.getParent() == null) {
            this.root.setUserObject(rootTreeNameLoaded);

            expand = true; // we want to auto Open the root of the tree at first..

            root.add(agentNode);
            root.add(ruleBaseNode);
        }

        ruleBaseNode.add(rulebase);

        tree.updateUI();

        if (expand) {
            tree.expandRow(0);
            tree.expandRow(1);
        }

    }

    /**
     * Console errors are only logged at debug level and do not change the tree.
     */
    public void onErrorExceptionEvent(ErrorExceptionEvent ee) {
        ConsoleError ce = ee.getConsoleError();

        if (log.isDebugEnabled())
            log.debug("HAWK Console ERROR Event Received: >>>>", ce);
    }

    /**
     * Asks the agent manager to describe the micro agent, then adds one method node per descriptor
     * beneath it; a failure from describe is thrown to the caller.
     */
    public void addMicroAgent2Tree(DefaultMutableTreeNode agent, MicroAgentID m) throws Exception {

        MicroAgentDescriptor ad = agentManager.describe(m);

        MicroAgentTreeNode micro = new MicroAgentTreeNode(ad, true);
        MethodTreeNode method = null;

        MethodDescriptor[] methods = ad.getMethodDescriptors();
        MethodDescriptor md = null;

        agent.add(micro);

        // add methods
        if ((methods != null) && (methods.length > 0)) {

            for (int i = 0; i < methods.length; i++) {

                md = methods[i];

                // Method nodes get no children, so doSelectChange treats them as leaves.
                method = new MethodTreeNode(md, true);
                micro.add(method);

            }

        }

    }

    /**
     * Draws each tree node with an icon and text chosen from the node's class, or from the type of
     * its user object, and paints its own selection border.
     */
    static class HawkAgentTreeCellRenderer extends JLabel implements TreeCellRenderer {

        private static ImageIcon root = ResourceLoader.loadIcon("hawkMainFrame16.png");

        private static ImageIcon agentListFolder = ResourceLoader.loadIcon("hawkAgentFolder.png");
        private static ImageIcon agentListFolderOpen = ResourceLoader.loadIcon("hawkAgentFolderOpen.png");
        private static ImageIcon ruleBseListFolder = ResourceLoader.loadIcon("hawkRulebaseFolder.png");
        private static ImageIcon ruleBseListFolderOpen = ResourceLoader.loadIcon("hawkRulebaseFolderOpen.png");

        private static ImageIcon agent = ResourceLoader.loadIcon("hawkAgent.png");
        private static ImageIcon agentOpen = ResourceLoader.loadIcon("hawkAgentOpen.png");
        private static ImageIcon microAgent = ResourceLoader.loadIcon("hawkMicroAgent.png");
        private static ImageIcon microAgentOpen = ResourceLoader.loadIcon("hawkMicroAgentOpen.png");
        private static ImageIcon method = ResourceLoader.loadIcon(Strings.get("icon.call-root", "doc.gif"));

        private static ImageIcon rule = ResourceLoader.loadIcon("hawkRuleBase.png");

        /**
         * Fallback icon for values that are not DefaultMutableTreeNode.
         */
        private static Icon dLeaf = new DefaultTreeCellRenderer().getLeafIcon();
        /**
         * Remembered from the last render call so paint knows whether to draw the dashed border.
         */
        private boolean selected;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            this.selected = selected;
            // The filled highlight is used only when the row is selected and the tree has focus;
            // otherwise the label is transparent with black text.
            if (selected && tree.hasFocus()) {

                // do the "selected row border" rendering here. Instead,
                // we need a custom text Label because this L&F is odd
                setOpaque(true);
                setBackground(ClientUtils.DARK_BLUE);
                setForeground(ClientUtils.WHITE);

            } else {
                setOpaque(false);
                setForeground(Color.BLACK);
            }

            // A null value or any other node class is drawn as a plain leaf with a placeholder
            // text.
            if (value == null || !(value instanceof DefaultMutableTreeNode)) {
                setIcon(dLeaf);
                setText("<no data>");
                return this;
            }

            DefaultMutableTreeNode dn = (DefaultMutableTreeNode) value;
            Object o = dn.getUserObject();

            // The node without a parent is root, which is checked before the folder classes.
            if (dn.getParent() == null) { 
                setIcon(root);
                setText(value.toString());

            } else if (value instanceof AgentListTreeNode) {
                if (expanded) {
                    setIcon(agentListFolderOpen); // hawkAgentFolderOpen
                } else {
                    setIcon(agentListFolder); // hawkAgentFolder.png
                }
                setText(value.toString());

            } else if (value instanceof RulebaseListTreeNode) {
                if (expanded) {
                    setIcon(ruleBseListFolderOpen); // hawkRulebaseFolderOpen
                } else {
                    setIcon(ruleBseListFolder); //hawkRulebaseFolder
                }
                setText(value.toString());

            } else if (value instanceof RulebaseTreeNode) {
                setIcon(rule); // hawkRuleBase.png
                setText(value.toString()); 

            } else if (o instanceof AgentID) {
                if (expanded) {
                    setIcon(agentOpen); // hawkAgentOpen.png
                } else { // not open
                    setIcon(agent); // hawkAgent.png
                }
                AgentID ai = (AgentID) o;
                String name = ai.getName();
                String dns = ai.getDns();
                String hawkDomain = ai.getHawkDomain();

                // An empty DNS or domain is shown as "default", so an agent named agent1 with
                // neither is shown as "agent1  [default, default] ".
                if (StrUtil.isEmpty(dns))
                    dns = "default";
                    
                if (StrUtil.isEmpty(hawkDomain))
                    hawkDomain = "default";
                    
                setText(name + "  [" + hawkDomain + ", " + dns + "] ");
                setToolTipText(ai.toString());

            } else if (o instanceof MicroAgentDescriptor) {
                if (expanded) {
                    setIcon(microAgentOpen); // hawkMicroAgentOpen.png
                } else {
                    setIcon(microAgent); // hawkMicroAgent.png
                }

                setText(((MicroAgentDescriptor) o).getName());
                setToolTipText(((MicroAgentDescriptor) o).toFormattedString());

            } else if (o instanceof MethodDescriptor) {
                setIcon(method);
                setText(((MethodDescriptor) o).getName());
                setToolTipText(((MethodDescriptor) o).getDescription());
            } else {
                setText(value.toString());
            }

            return this;
        }

        /**
         * Paints the label, then the dashed border around the text only, then a white strip behind
         * the icon so the selection colour covers only the text.
         */
        public void paint(Graphics g) {
            super.paint(g);
            if (this.selected) {
                // we draw our own border.
                int imageOffset = getLabelStart();
                g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
                BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0, getWidth() - imageOffset, getHeight());
            }
            g.setColor(ClientUtils.WHITE);
            Icon ic = getIcon();
            if (ic != null) {
                // The strip is the icon width plus 2 pixels wide and runs the full height, so the
                // icon sits on white even when the row is highlighted.
                g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
                getIcon().paintIcon(this, g, 0, 0);
            }
        }

        /**
         * Returns where the text starts: with a 16 pixel icon and a gap of 4 it is 16 + 3 = 19,
         * and it is 0 when there is no icon or no text.
         */
        private int getLabelStart() {
            Icon currentI = getIcon();
            if (currentI != null && getText() != null) {
                return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
            }
            return 0;
        }
    }

}
