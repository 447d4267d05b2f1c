/*
 * Shows every running test in a table and lets the user stop, kill, optimize or view the selected
 * one. A self-rescheduling pulse refreshes the table while the panel is on screen. Each refresh
 * fetches the coordinators and formats the rows on a background thread, then swaps both allTests
 * and the table rows on the event thread. This keeps a selected row index pointing at the matching
 * element of allTests, which the button handlers rely on. The set of buttons follows the current
 * user's permissions and is rebuilt whenever LisaSecurityManager reports a user change.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * displays all running tests
 *
 */
@SuppressWarnings("unchecked")
class AllRunningTests
        extends JPanel implements ActionListener, PulseCallback, PropertyChangeListener {

    /**
     * Shared logger for refresh failures and for problems opening the optimizer or the run view.
     */
    protected static Log cat = LogFactory.getLog(AllRunningTests.class);

    /**
     * Dialog title reused by every info, error and confirmation message this panel shows.
     */
    private static final String title = ModuleLegacy.resources.get("rtest.title");

    private JButton stopButton;
    private JButton killButton;
    private JButton optimizeButton;
    private JButton viewButton;
    /**
     * Coordinators behind the table rows, where row i is element i; it is empty until the first
     * background fetch completes and is replaced only on the event thread.
     */
    private Vector allTests;
    private JTable testsTable;
    private JPanel buttonPanel;

    /**
     * Builds the table and buttons first, then schedules the first pulse, which drives all later
     * refreshes.
     */
    public AllRunningTests(LisaUIManager manager) {

        setup();

        Pulse.addOneTimer(10, this);

    }  /** End: AllRunningTests */

    /**
     * Rebuilds the table only while the panel is visible; otherwise it just queries the registry
     * and discards the result.
     */
    public void pulse() {
        try {
            if (isShowing())
                buildTestTable();
            else
                TestAdmin.getTestRegistry();

        } finally {
            // Rescheduling inside finally keeps the refresh cycle going even when the body throws.
            Pulse.addOneTimer(10, this);
        }
    }

    /**
     * Creates the table model once, then starts a new thread on every call to fetch and format
     * rows, and hands the result to the event thread.
     */
    private void buildTestTable() {
        if (allTests == null)
            allTests = new Vector();
        // Six headers fix the row width; the values filled per row below must follow this same
        // order.
        final String cols[] = {ModuleLegacy.resources.get("rtest.col.test"),
                ModuleLegacy.resources.get("rtest.col.status"),
                ModuleLegacy.resources.get("rtest.col.start"),
                ModuleLegacy.resources.get("rtest.col.instances"),
                ModuleLegacy.resources.get("rtest.col.avgTime"),
                ModuleLegacy.resources.get("rtest.col.timeLeft")};
        // The table is created lazily on the first call, which comes from setup, so it exists
        // before setup wraps it in a scroll pane.
        if (testsTable == null) {
            testsTable = new RunningTestsJTable(new DefaultTableModel(cols, 0));
            StripedTableCellRenderer.installInTable(testsTable);
        }

        // Registry and coordinator calls run here, off the event thread, so the Swing UI does not
        // wait on them.
        Thread t = new Thread("Refresh Registry Tables") {

            public void run() {
                try {
                    TestRegistry treg = TestAdmin.getTestRegistry();
                    Vector fetched = new Vector();
                    if (treg != null) {
                        // The list is fetched only when a registry exists. It replaces allTests on
                        // the event thread together with the table rows built from it.
                        fetched = TestAdmin.allRunningTests();
                    }
                    // A final copy is needed because fetched is reassigned and the inner Runnable
                    // can only capture an effectively final variable.
                    final Vector tests = fetched;
                    // One row for each running test.
                    final String[][] testData = new String[tests.size()][cols.length];

                    String s;
                    long start;
                    TestRunInfo tr;
                    // Reset for each row and incremented six times, once per column, matching
                    // cols.length.
                    int col = 0;
                    int size = tests.size();
                    // The array has one row per test, so every running test is shown.
                    for (int i = 0; i < size && i < testData.length; i++) {
                        col = 0;
                        Coordinator c = (Coordinator) tests.elementAt(i);
                        testData[i][col++] = c.getRunName();
                        // Status 1 is initialising, 2 is running and 3 is ended; only a running
                        // test supplies stats, so the other states leave the instances and
                        // average-time cells blank.
                        switch (c.getStatus()) {
                            case 1:
                                s = ModuleLegacy.resources.get("rtest.col.2.value.init");
                                tr = null;
                                break;
                            case 2:
                                s = ModuleLegacy.resources.get("rtest.col.2.value.running");
                                tr = c.getTestStats();
                                break;
                            case 3:
                                s = ModuleLegacy.resources.get("rtest.col.2.value.ended");
                                tr = null;
                                break;
                            default:
                                s = ModuleLegacy.resources.get("rtest.col.2.value.unknown");
                                tr = null;
                                break;
                        }
                        testData[i][col++] = s;
                        start = c.getStartTime();
                        // A start time of 0 or less shows the not-available text instead of a 1970
                        // epoch date.
                        if (start <= 0) {
                            testData[i][col++] = ModuleLegacy.resources.get("rtest.col.6.value.na");
                        } else {
                            testData[i][col++] = new Date(start).toString();
                        }
                        if (tr == null) {
                            testData[i][col++] = "";
                            testData[i][col++] = "";
                        } else {
                            testData[i][col++] = String.valueOf(tr.getInstances());
                            testData[i][col++] = String.valueOf(tr.getAvgTime());
                        }
                        // The start variable is reused for the estimated end time, with the same
                        // not-available rule for values of 0 or less.
                        start = c.getEstimatedEndTime();
                        if (start <= 0) {
                            testData[i][col++] = ModuleLegacy.resources.get("rtest.col.6.value.na");
                        } else {
                            testData[i][col++] = new Date(start).toString();
                        }
                    }

                    // The table model and allTests are changed only on the event thread, together,
                    // so the rows and the list never disagree.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // With no registry, nothing is replaced, and both the old rows and the
                            // old allTests stay in place.
                            if (treg != null) {
                                allTests = tests;
                                DefaultTableModel dm = (DefaultTableModel) testsTable.getModel();
                                final int currSize = dm.getRowCount();
                                int selected = testsTable.getSelectedRow();
                                if (currSize > 0) {
                                    // Rows are cleared and added directly in the data vector, and
                                    // a single fireTableDataChanged then tells the table to redraw
                                    // once.
                                    dm.getDataVector().removeAllElements();
                                }
                                if (testData.length > 0) {
                                    Vector v = dm.getDataVector();
                                    // Each String[] row becomes a row Vector, the form
                                    // DefaultTableModel keeps internally.
                                    v.addAll(convertToVector(testData));
                                }
                                dm.fireTableDataChanged();
                                // The selection is restored only when the row count is unchanged.
                                // Otherwise the old index could point at a different test or fall
                                // past the end.
                                if (selected > -1 && testData.length == currSize) {
                                    testsTable.setRowSelectionInterval(selected, selected);
                                }
                            }
                        }
                    });

                } catch (RemoteException e) {
                    // ok
                } catch (Exception e) {
                    // Any other failure while fetching or formatting is logged; a RemoteException
                    // is dropped silently, and the table keeps its previous rows.
                    cat.error(ModuleLegacy.resources.get("rtest.runningtestsdata.error"), e);
                }
            }
        };

        t.start();
    }

    /**
     * Registers for user changes, then builds the table before the scroll pane that needs it, and
     * finally adds the buttons the current user may use.
     */
    private void setup() {

        LisaSecurityManager.addPropertyChangeListener(this);

        setLayout(new BorderLayout());

        buildTestTable();

        final JScrollPane jp = new JScrollPane(testsTable);

        add(jp, BorderLayout.CENTER);
        testsTable.setGridColor(Color.gray);

        // The four buttons are created next but are placed in this panel only by
        // updateButtonPanel, according to permissions.
        buttonPanel = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));

        stopButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.stopTest.tt"), ModuleLegacy.resources.getIcon("icon.red-stop"), this);

        killButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.killTest.tt"), ModuleLegacy.resources.getIcon("icon.circle-slash"), this);

        optimizeButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.optimizeTest.tt"), ModuleLegacy.resources.getIcon("icon.graph"), this);

        viewButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.viewTest.tt"), ModuleLegacy.resources.getIcon("icon.magnifier"), this);

        updateButtonPanel();

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns the selected row, or -1 after telling the user to pick a test first.
     */
    private int getSelTest() {
        final int i = testsTable.getSelectedRow();
        if (i < 0) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("rtest.selecttestfirst.msg"));
        }
        return i;
    }

    /**
     * Stop and kill share doStopTest; which button fired decides the kill flag passed to it.
     */
    public void actionPerformed(ActionEvent e) {
        int i = -1;
        if (e.getSource().equals(stopButton) || e.getSource().equals(killButton)) {
            if ((i = getSelTest()) >= 0)
                doStopTest(i, e.getSource() == killButton);
        } else if (e.getSource().equals(optimizeButton)) {
            if ((i = getSelTest()) >= 0)
                doOptimizer(i);
        } else if (e.getSource().equals(viewButton)) {
            if ((i = getSelTest()) >= 0)
                doTestRunPanel(i);
        }
    }

    /**
     * Asks for confirmation naming the run and the action word, then ends the test; declining
     * leaves the test running.
     */
    private void doStopTest(int test, boolean kill) {
        try {
            // The selected row is used as an index into allTests. A row outside the current list is
            // reported by the ArrayIndexOutOfBoundsException handler as an invalid selection.
            Coordinator c = (Coordinator) allTests.elementAt(test);
            // The first value is the kill or stop word and the second is the run name, both filled
            // into the confirmation message.
            final Object[] fill = {(kill ? ModuleLegacy.resources.get("rtest.kill.word") : ModuleLegacy.resources.get("rtest.stop.word")),
                    c.getRunName()};
            if (!LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("rtest.confirmstop", fill)))
                return;
            c.endTest(kill);
        } catch (ArrayIndexOutOfBoundsException aoe) {
            // Covers a selected row that no longer exists in allTests.
            final String msg = ModuleLegacy.resources.get("rtest.testselectnotvalid.error");
            LisaGuiPanel.errorMsg(this, title, msg);
        } catch (Exception e) {
            // Any other failure, including one from endTest, is shown with the exception message
            // appended to the error text.
            final String msg = ModuleLegacy.resources.get("rtest.stoping.errorex") + e.getMessage();
            LisaGuiPanel.errorMsg(this, title, msg, e);
        }
    }

    /**
     * Only a TestCoordinator can be optimized; other coordinators get an info message, and a match
     * opens an optimizer tab titled with the run name.
     */
    private void doOptimizer(int test) {
        try {
            Coordinator c = (Coordinator) allTests.elementAt(test);
            if (!(c instanceof TestCoordinator)) {
                LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.gui.AllRunningTests.str.0"));
                return;
            }
            TestCoordinator tc = (TestCoordinator) c;
            LoadOptimizerFrame lof = new LoadOptimizerFrame(tc);

            LisaFrame.getLisaMainPanel().addOptimizerPanelTab(
                    c.getRunName(), ModuleLegacy.resources.getIcon("icon.graph"), lof, null);
        } catch (ArrayIndexOutOfBoundsException aoe) {
            // An invalid row here is only logged, unlike doStopTest, which shows the error to the
            // user.
            cat.error(ModuleLegacy.resources.get("gui.runningtests.badtest"));
        } catch (Exception e) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.badloadop"), e);
        }
    }

    /**
     * Shows the selected coordinator in the main panel and then refreshes the main panel's
     * registry label.
     */
    private void doTestRunPanel(int test) {
        try {
            Coordinator c = (Coordinator) allTests.elementAt(test);
            LisaFrame.getLisaMainPanel().showCoordinator(c, false);
            LisaFrame.getLisaMainPanel().setTestRegistryLabel();
        } catch (ArrayIndexOutOfBoundsException aoe) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.badtest"));
        } catch (Exception e) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.loadtestprob"), e);
        }
    }

    // Converts a two-dimensional array into a vector of row vectors.
    private static Vector convertToVector(Object[][] anArray) {
        // A null array gives null; otherwise each row becomes its own Vector through the
        // one-dimensional overload.
        if (anArray == null)
            return null;
        Vector v = new Vector(anArray.length);
        for (int i = 0; i < anArray.length; i++) {
            v.addElement(convertToVector(anArray[i]));
        }
        return v;
    }

    /**
     * Copies element references into a new Vector of the same length; the elements themselves are
     * not copied.
     */
    protected static Vector convertToVector(Object[] anArray) {
        if (anArray == null) {
            return null;
        }
        Vector v = new Vector(anArray.length);
        for (int i = 0; i < anArray.length; i++) {
            v.addElement(anArray[i]);
        }
        return v;
    }

    /**
     * Keeps the buttons in the order stop, kill, optimize, view, adding or removing each one to
     * match the current user's permissions.
     */
    private void updateButtonPanel() {
        boolean hasStopTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_TEST, false);
        boolean hasKillTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.KILL_TEST, false);
        boolean hasOptimizeTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.OPTIMIZE_TEST, false);
        boolean hasViewTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST, false);
        // Set when any button is added or removed, so layout and repaint happen only when the
        // panel actually changed.
        boolean componentAddedOrRemoved = false;

        if (hasStopTestPermission) {
            if (!buttonPanel.isAncestorOf(stopButton)) {
                buttonPanel.add(stopButton, 0);
                componentAddedOrRemoved = true;
            }
        } else if (buttonPanel.isAncestorOf(stopButton)) {
            buttonPanel.remove(stopButton);
            componentAddedOrRemoved = true;
        }

        if (hasKillTestPermission) {
            if (!buttonPanel.isAncestorOf(killButton)) {
                // Kill is inserted one position after the index SwingMisc reports for stop,
                // keeping it to the right of stop.
                buttonPanel.add(killButton, SwingMisc.getComponentIndex(stopButton) + 1);
                componentAddedOrRemoved = true;
            }
        } else if (buttonPanel.isAncestorOf(killButton)) {
            buttonPanel.remove(killButton);
            componentAddedOrRemoved = true;
        }

        if (hasOptimizeTestPermission) {
            if (!buttonPanel.isAncestorOf(optimizeButton)) {
                // Optimize goes right after whichever of stop or kill sits later, so it follows
                // both when both are present.
                final int addIndex = Math.max(SwingMisc.getComponentIndex(stopButton), SwingMisc.getComponentIndex(killButton)) + 1;
                buttonPanel.add(optimizeButton, addIndex);
                componentAddedOrRemoved = true;
            }
        } else if (buttonPanel.isAncestorOf(optimizeButton)) {
            buttonPanel.remove(optimizeButton);
            componentAddedOrRemoved = true;
        }

        if (hasViewTestPermission) {
            if (!buttonPanel.isAncestorOf(viewButton)) {
                // View is appended last.
                buttonPanel.add(viewButton);
                componentAddedOrRemoved = true;
            }
        } else if (buttonPanel.isAncestorOf(viewButton)) {
            buttonPanel.remove(viewButton);
            componentAddedOrRemoved = true;
        }

        // After adding or removing children, revalidate recomputes the layout and repaint redraws
        // the panel.
        if (componentAddedOrRemoved) {
            buttonPanel.revalidate();
            buttonPanel.repaint();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Only "user" property events whose source is the LisaSecurityManager class trigger a
        // rebuild; the rebuild is queued on the event thread, whichever thread fired the event.
        if (propertyChangeEvent != null && LisaSecurityManager.class == propertyChangeEvent.getSource() && "user".equals(propertyChangeEvent.getPropertyName())) {

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateButtonPanel();
                }
            });
        }
    }
}  /** End: AllRunningTests */
