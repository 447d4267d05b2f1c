package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.ui.labels.AndroidDeviceLabelProvider;
import com.obvelor.lisa.mobile.utils.model.SourceException;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Selection dialog allowing selection of Android devices.
 * The Android objects are retrieved with the {@link Android} root object.
 * </p>
 * <p>
 * This dialog shows the devices that are not emulators.
 * </p>
 *
 * @see Android
 * @see AndroidDevice
 */
public class AndroidDeviceDialog extends ComboWithDetailsSelectionDialog<AndroidDevice> {
    private static final Log LOGGER = LogFactory.getLog(AndroidDeviceDialog.class);
    private static final String MSG_DESCRIPTION_DEVICE = "Select the device to use:";
    private static final String MSG_DEVICE = "Device:";
    private static final String MSG_KEY_VERSION = "Version";
    /**
     * Fixed instance returned by getSeparatorMarker(). The renderer draws a separator for any
     * combo item equal to it.
     */
    private static final AndroidDevice SEPARATOR = AndroidDeviceFactory.INSTANCE.create("--separator--", "--separator--",
            "--separator--", "--separator--");

    private static final long serialVersionUID = 1557815539426413064L;

    /**
     * While true, a doRefresh() reached during create() lists devices without calling
     * Android.INSTANCE.refresh() first.
     */
    private boolean inCreate = false;
    private boolean inRefresh = false;
    private JButton refreshButton;
    /** Last value given to setSelection(), applied when the refresh fills the combo later. */
    private Object requestedSelection;

    /**
     * Constructs the dialog with the given parent frame.
     * 
     * @param parent
     *            The parent frame.
     */
    public AndroidDeviceDialog(JFrame parent) {
        super(parent, AndroidDeviceLabelProvider.INSTANCE_WITH_NO_VERSION);
    }

    /**
     * Sets the descriptions and label to {@link #MSG_DESCRIPTION_DEVICE} and
     * {@link #MSG_DEVICE} respectively.
     *
     * @see #getSelection()
     * @see SelectionDialog#getResult()
     * @see com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog#create()
     */
    @Override
    public void create() {
        try {
            this.inCreate = true;
            super.create();
            setDescription(MSG_DESCRIPTION_DEVICE);
            setLabel(MSG_DEVICE);
        } finally {
            // Reset in finally, so a failing create() cannot leave later refreshes skipping
            // Android.INSTANCE.refresh().
            this.inCreate = false;
        }
    }

    /**
     * Creates a panel containing the "Refresh" button.
     * 
     * @see com.obvelor.lisa.mobile.ui.dialogs.ComboWithDetailsSelectionDialog#createPanelForActions()
     */
    @Override
    protected JPanel createPanelForActions() {
        JPanel panelForActions = new JPanel();
        panelForActions.setBorder(new EmptyBorder(0, 0, 10, 0));
        FlowLayout flowLayout = (FlowLayout) panelForActions.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        this.refreshButton = new JButton(BTN_REFRESH);
        this.refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doRefresh();
                refreshButton.requestFocusInWindow();
            }
        });
        panelForActions.add(this.refreshButton);
        return panelForActions;
    }

    /**
     * Creates a table model filling in the key-version pair with the version of
     * the currently selected device.
     * 
     * @see com.obvelor.lisa.mobile.ui.dialogs.ComboWithDetailsSelectionDialog#createTableModelForDetails()
     */
    @Override
    protected TableModel createTableModelForDetails() {
        final AndroidDevice selection = getSelection();
        String[] columns = new String[] { MSG_COLUMN_KEY, MSG_COLUMN_VALUE };
        // With no selection the table keeps its two column headers but has zero rows.
        final String[][] data = (selection == null ? new String[0][] : new String[][] { { MSG_KEY_VERSION, selection.getVersion() } });
        return new DefaultTableModel(data, columns) {
            private static final long serialVersionUID = 8881758105050264992L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Refreshes the device list.
     *
     * @see ComboWithDetailsSelectionDialog#doRefresh()
     * @see SelectionDialog#doRefresh()
     */
    @Override
    protected void doRefresh() {
        // Re-entry guard. The flag is cleared in the finally block, so a failed refresh does not
        // block later ones.
        if (this.inRefresh)
            return;
        this.inRefresh = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JButton okButton = getOkButton();
        if (okButton != null) {
            okButton.setEnabled(false);
        }
        // Copied into a final local because the worker reads it on a background thread, after
        // create() may already have reset the field.
        final boolean _inCreate = this.inCreate;
        SwingWorker<AndroidDevice[], Void> worker = new SwingWorker<AndroidDevice[], Void>() {
            @Override
            protected AndroidDevice[] doInBackground() throws Exception {
                if (!_inCreate) {
                    Android.INSTANCE.refresh();
                }
                return getDevices();
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the event thread once the worker has finished, so get() does
                    // not block. A failure inside doInBackground() arrives as ExecutionException
                    // and leaves the current model in place.
                    AndroidDevice[] devices = get();
                    // The selection is read before setModel() replaces the list. It is restored
                    // only if the new list holds an equal device; before the first list arrives,
                    // the one last passed to setSelection() is used.
                    Object selection = getSelection();
                    if (selection == null) {
                        selection = requestedSelection;
                    }
                    JComboBox<AndroidDevice> comboBox = getComboBox();
                    comboBox.setModel(new DefaultComboBoxModel<AndroidDevice>(devices));
                    if (selection != null) {
                        comboBox.setSelectedItem(selection);
                    }
                    refreshDetails();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("An error occurred while updating.", e);
                } finally {
                    // Runs on success and failure alike, so OK is re-enabled according to the
                    // current selection.
                    refreshButtons();
                    setCursor(Cursor.getDefaultCursor());
                    AndroidDeviceDialog.this.inRefresh = false;
                }
            }
        };
        worker.execute();
    }

    @Override
    public boolean setSelection(Object selection) {
        this.requestedSelection = selection;
        return super.setSelection(selection);
    }

    /**
     * Returns {@link AndroidDeviceSource#ANY} and {@link #SEPARATOR}, followed
     * by the available devices that are not emulators. Errors while listing the
     * devices are logged.
     */
    protected AndroidDevice[] getDevices() {
        List<AndroidDevice> result = new ArrayList<>();
        // ANY and the separator always lead the list, even when the query fails, so the combo is
        // never empty. Only non-emulator devices are appended after them.
        result.add(AndroidDeviceSource.ANY);
        result.add(SEPARATOR);
        try {
            AndroidDeviceSource deviceSource = Android.INSTANCE.getDeviceSource();
            List<AndroidDevice> filtered;
            List<AndroidDevice> queried = deviceSource.query();
            filtered = deviceSource.filter(queried, new AndroidDeviceSource.IsEmulator().negate());
            result.addAll(filtered);
        } catch (SourceException e) {
            LOGGER.error("An error occurred while retrieving the list of devices.", e);
        }
        return result.toArray(new AndroidDevice[0]);
    }

    /**
     * @see com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog#getSelection()
     */
    @Override
    public AndroidDevice getSelection() {
        return super.getSelection();
    }

    /**
     * @see ComboWithDetailsSelectionDialog#getSeparatorMarker()
     */
    @Override
    public AndroidDevice getSeparatorMarker() {
        return AndroidDeviceDialog.SEPARATOR;
    }
}
