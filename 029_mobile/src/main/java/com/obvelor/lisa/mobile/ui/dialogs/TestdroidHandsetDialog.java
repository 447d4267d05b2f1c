/*
 * Shows a combo box of handsets fetched from a remote source, plus a read-only table of the
 * selected handset's properties. The constructor only creates the source from host, user name and
 * password. doRefresh then queries and filters on a SwingWorker and rebuilds the combo as ANY, a
 * separator and the matches. create() sets inCreate around the base-class build so that a refresh
 * made then keeps the source's cache, whereas a Refresh click clears it before querying. On a
 * failed load the combo holds only ANY, getError reports the message and an error box is shown.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSourceFactory;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.labels.TestdroidHandsetLabelProvider;
import com.obvelor.lisa.mobile.utils.function.Predicate;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestdroidHandsetDialog extends ComboWithDetailsSelectionDialog<TestdroidHandset> {

    /**
     * Error texts; the CAUSE pattern is filled by MessageFormat with the localized message of the
     * source's own exception.
     */
    private static final String ERR_CONNECT = Messages.getString("TestdroidHandsetDialog.ErrConnect"); //$NON-NLS-1$
    private static final String ERR_CONNECT_CAUSE = Messages.getString("TestdroidHandsetDialog.ErrConnectCause"); //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(TestdroidHandsetDialog.class);

    private static final String MSG_DESCRIPTION = Messages.getString("TestdroidHandsetDialog.MsgDescription"); //$NON-NLS-1$
    private static final String MSG_DEVICE = Messages.getString("TestdroidHandsetDialog.MsgDevice"); //$NON-NLS-1$
    /**
     * Labels for the six key rows of the details table, in the order createTableModelForDetails
     * uses.
     */
    private static final String MSG_KEY_DEVICE_ID = Messages.getString("TestdroidHandsetDialog.KeyDeviceId"); //$NON-NLS-1$
    private static final String MSG_KEY_MANUFACTURER = Messages.getString("TestdroidHandsetDialog.KeyManufacturer"); //$NON-NLS-1$
    private static final String MSG_KEY_MODE = Messages.getString("TestdroidHandsetDialog.KeyMode"); //$NON-NLS-1$
    private static final String MSG_KEY_MODEL = Messages.getString("TestdroidHandsetDialog.KeyModel"); //$NON-NLS-1$
    private static final String MSG_KEY_OS = Messages.getString("TestdroidHandsetDialog.KeyOS"); //$NON-NLS-1$
    private static final String MSG_KEY_OS_VERSION = Messages.getString("TestdroidHandsetDialog.KeyOSVersion"); //$NON-NLS-1$

    /**
     * Placed between ANY and the handsets when the filtered result is non-empty;
     * getSeparatorMarker returns it.
     */
    private static final TestdroidHandset SEPARATOR = TestdroidHandsetFactory.INSTANCE.create("--separator--"); //$NON-NLS-1$

    /**
     * 420 pixels wide, 130 high; getSizeForDetails returns it.
     */
    private static final Dimension SIZE_DETAILS = new Dimension(420, 130);

    /**
     * Cleared at the start of each doRefresh and set only when a load fails.
     */
    private String error;

    /**
     * True only during create(); decides whether doRefresh clears the cache.
     */
    private boolean inCreate = false;

    /**
     * Chosen in the combo once create() has built it.
     */
    private TestdroidHandset initialSelection;

    /**
     * Guard held for the whole of doRefresh; a nested call returns early.
     */
    private boolean inRefresh = false;

    /**
     * Given to the source's filter each refresh; handsets it rejects are not listed.
     */
    private Predicate<TestdroidHandset> predicate;

    private JButton refreshButton;

    /**
     * Created once from the constructor's credentials and reused by every refresh.
     */
    private TestdroidHandsetSource source;

    /**
     * Logs host and user name, never the password, and builds the source without querying it.
     */
    public TestdroidHandsetDialog(JFrame owner, String hostName, String userName, String password, Predicate<TestdroidHandset> predicate, TestdroidHandset initialSelection) {
        super(owner, TestdroidHandsetLabelProvider.INSTANCE);
        LOGGER.debug(String.format("init: hostName: %s", hostName)); //$NON-NLS-1$
        LOGGER.debug(String.format("init: userName: %s", userName)); //$NON-NLS-1$
        this.source = TestdroidHandsetSourceFactory.INSTANCE.create(hostName, userName, password);
        this.predicate = predicate;
        this.initialSelection = initialSelection;
    }

    @Override
    public void create() {
        // Setting the flag before super.create() and clearing it in finally keeps it true only for
        // this build, even when the build throws.
        try {
            this.inCreate = true;
            super.create();
            setDescription(MSG_DESCRIPTION);
            setLabel(MSG_DEVICE);
            // Done last so the handset is chosen in the combo that super.create() produced.
            getComboBox().setSelectedItem(this.initialSelection);
        } finally {
            this.inCreate = false;
        }
    }

    @Override
    protected JPanel createPanelForActions() {
        JPanel panelForActions = new JPanel();
        // Only the bottom edge gets 10 pixels of space; the FlowLayout cast holds because that is
        // a new JPanel's layout.
        panelForActions.setBorder(new EmptyBorder(0, 0, 10, 0));
        FlowLayout flowLayout = (FlowLayout) panelForActions.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        this.refreshButton = new JButton(SelectionDialog.BTN_REFRESH);
        this.refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button was disabled during the refresh, so focus is requested back after
                // doRefresh returns.
                doRefresh();
                TestdroidHandsetDialog.this.refreshButton.requestFocusInWindow();
            }
        });
        panelForActions.add(this.refreshButton);
        return panelForActions;
    }

    @Override
    protected TableModel createTableModelForDetails() {
        TestdroidHandset selection = getSelection();
        // No selection means no details, so null is returned.
        if (selection == null) {
            return null;
        }
        String[] columns = new String[] { MSG_COLUMN_KEY, MSG_COLUMN_VALUE };
        // The device id goes through String.valueOf to become cell text; the other getters are
        // used as they are.
        String[][] data = new String[][] {
        // @formatter: off
                { MSG_KEY_DEVICE_ID, String.valueOf(selection.getDeviceId()) }, { MSG_KEY_MANUFACTURER, selection.getManufacturer() }, { MSG_KEY_MODE, selection.getMode() },
                { MSG_KEY_MODEL, selection.getModel() }, { MSG_KEY_OS, selection.getOs() }, { MSG_KEY_OS_VERSION, selection.getVersion() }
                // @formatter: on
        };
        return new DefaultTableModel(data, columns) {
            private static final long serialVersionUID = -1076229000564269200L;

            // Cells cannot be edited; the table only shows values.
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    protected void doRefresh() {
        LOGGER.debug("doRefresh: begin"); //$NON-NLS-1$
        // Prevents two refreshes from running at once.
        if (this.inRefresh) {
            LOGGER.debug("doRefresh: alredy in refresh, returning"); //$NON-NLS-1$
            return;
        }
        this.inRefresh = true;
        // Marks the load as busy; buttons are null-checked because either may not exist yet.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.error = null;
        JButton okButton = getOkButton();
        if (okButton != null) {
            okButton.setEnabled(false);
        }
        JButton refreshButton = getRefreshButton();
        if (refreshButton != null) {
            refreshButton.setEnabled(false);
        }
        try {
            // Final copy read by the background task: outside create() the cache is cleared so
            // Refresh fetches again.
            final boolean _inCreate = this.inCreate;
            SwingWorker<TestdroidHandset[], Void> worker = new SwingWorker<TestdroidHandset[], Void>() {
                @Override
                protected synchronized TestdroidHandset[] doInBackground() throws Exception {
                    LOGGER.debug("doRefresh/inBackground: begin"); //$NON-NLS-1$
                    if (!_inCreate) {
                        LOGGER.debug("doRefresh/inBackground: clear cache"); //$NON-NLS-1$
                        TestdroidHandsetDialog.this.source.clearCache();
                    }
                    LOGGER.debug(String.format("doRefresh/inBackground: source.hostName=%s", TestdroidHandsetDialog.this.source.getHostName())); //$NON-NLS-1$
                    LOGGER.debug(String.format("doRefresh/inBackground: source.userName=%s", TestdroidHandsetDialog.this.source.getUserName())); //$NON-NLS-1$
                    // Example: 4 handsets queried, 1 kept by the predicate, gives [ANY, SEPARATOR,
                    // h1]; 0 kept gives [ANY] alone.
                    List<TestdroidHandset> queryResult = TestdroidHandsetDialog.this.source.query();
                    queryResult = TestdroidHandsetDialog.this.source.filter(queryResult, TestdroidHandsetDialog.this.predicate);
                    List<TestdroidHandset> items = new ArrayList<TestdroidHandset>();
                    items.add(TestdroidHandset.ANY);
                    if (queryResult.size() > 0) {
                        items.add(SEPARATOR);
                        items.addAll(queryResult);
                    }
                    LOGGER.debug("doRefresh/inBackground: end"); //$NON-NLS-1$
                    return items.toArray(new TestdroidHandset[0]);
                }
            };
            worker.execute();
            // Waits for the background task; an exception it threw comes back wrapped in an
            // ExecutionException.
            TestdroidHandset items[] = worker.get();
            // Selection taken before the model swap and set again after it, so a refresh tries to
            // keep the current pick.
            TestdroidHandset selection = getSelection();
            JComboBox<TestdroidHandset> combo = getComboBox();
            combo.setModel(new DefaultComboBoxModel<TestdroidHandset>(items));
            if (selection != null) {
                combo.setSelectedItem(selection);
            }
            // Updates the details table to match the combo's new selection.
            refreshDetails();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("doRefresh: an error occurred while connecting to Testdroid", e); //$NON-NLS-1$
            // Failure leaves ANY as the only and selected entry.
            TestdroidHandset items[] = new TestdroidHandset[] { TestdroidHandset.ANY };
            JComboBox<TestdroidHandset> combo = getComboBox();
            combo.setModel(new DefaultComboBoxModel<TestdroidHandset>(items));
            combo.setSelectedItem(TestdroidHandset.ANY);
            // The wrapped cause decides the box: the source's exception shows its own message,
            // anything else the generic text.
            Throwable cause = e.getCause();
            this.error = e == null ? "" : e.getLocalizedMessage(); //$NON-NLS-1$
            if (cause instanceof TestdroidException) {
                JOptionPane.showMessageDialog(this, MessageFormat.format(ERR_CONNECT_CAUSE, ((TestdroidException) cause).getLocalizedMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, ERR_CONNECT, getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            // Always runs: Refresh re-enabled, refreshButtons() called, default cursor restored
            // and the guard released.
            if (refreshButton != null) {
                refreshButton.setEnabled(true);
            }
            refreshButtons();
            setCursor(Cursor.getDefaultCursor());
            this.inRefresh = false;
        }
        LOGGER.debug("doRefresh: end"); //$NON-NLS-1$
    }

    /**
     * Null unless the last refresh failed.
     */
    public String getError() {
        return this.error;
    }

    /**
     * Null until createPanelForActions creates the button.
     */
    protected JButton getRefreshButton() {
        return this.refreshButton;
    }

    @Override
    public TestdroidHandset getSeparatorMarker() {
        return SEPARATOR;
    }

    @Override
    public Dimension getSizeForDetails() {
        return SIZE_DETAILS;
    }
}
