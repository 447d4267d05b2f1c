/*
 * Dialog for choosing an iOS device or simulator, filtered by device family and minimum iOS
 * version, with a details table showing the chosen device's version. doRefresh loads the list on a
 * SwingWorker thread and fills the combo on the event thread. While it runs, the wait cursor is
 * shown, the OK button is disabled, and repeated calls are ignored. getDevices builds the list as
 * ANY first, then the family's devices, then iPads when iPhones are targeted, with a separator
 * before each non-empty group. The selection carried over to the new list is the current one, else
 * the constructor's selection, else the first real device.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.ios.Ios;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.labels.IosDeviceLabelProvider;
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
 * Dialog for iOS Device selection
 * 
 * @see IosDevice
 */
public class IosDeviceDialog extends ComboWithDetailsSelectionDialog<IosDevice> {
    private static final Log LOGGER = LogFactory.getLog(IosDeviceDialog.class);

    private static final String MSG_COLUMN_KEY = Messages.getString("IosDeviceDialog.ColumnKey"); //$NON-NLS-1$
    private static final String MSG_COLUMN_VALUE = Messages.getString("IosDeviceDialog.ColumnValue"); //$NON-NLS-1$
    private static final String MSG_DESCRIPTION_DEVICE = Messages.getString("IosDeviceDialog.MsgDescriptionDevice"); //$NON-NLS-1$
    private static final String MSG_DESCRIPTION_SIMULATOR = Messages.getString("IosDeviceDialog.MsgDescriptionSimulator"); //$NON-NLS-1$
    private static final String MSG_DEVICE = Messages.getString("IosDeviceDialog.MsgDevice"); //$NON-NLS-1$
    private static final String MSG_KEY_VERSION = Messages.getString("IosDeviceDialog.KeyVersion"); //$NON-NLS-1$
    private static final String MSG_SIMULATOR = Messages.getString("IosDeviceDialog.MsgSimulator"); //$NON-NLS-1$

    /**
     * A single shared sentinel device used as the separator marker. The combo listener matches it
     * with equals, and done() matches it by identity.
     */
    private static final IosDevice SEPARATOR = IosDeviceFactory.INSTANCE.create(IosDeviceFamily.ANY, "--separator--", null, //$NON-NLS-1$
            false, null);

    private static final long serialVersionUID = -4784723777934794333L;
    private MobileAssetData data;
    /**
     * True only while create runs, so the first load skips the device source refresh.
     */
    private boolean inCreate = false;
    /**
     * Guards against overlapping loads. It is set in doRefresh and cleared only in the worker's
     * done().
     */
    private boolean inRefresh = false;
    private IosDevice initialSelection;
    private IosDeviceFamily iosDeviceFamily;

    private IosVersion minVersion;

    private JButton refreshButton;

    /**
     * Create an IosDeviceDialog
     * 
     * @param owner
     *            the owner frame
     * @param data
     *            the asset data
     * @param iosDeviceFamily
     *            Filter to display only given device family
     * @param minVersion
     *            the minimal version
     * @param selection
     *            The selected device. null if nothing is selected
     */
    public IosDeviceDialog(JFrame owner, MobileAssetData data, IosDeviceFamily iosDeviceFamily, IosVersion minVersion,
            IosDevice selection) {
        super(owner, new IosDeviceLabelProvider(data));
        this.data = data;
        this.iosDeviceFamily = iosDeviceFamily;
        this.minVersion = minVersion;
        // Runs before create, when the combo does not exist yet, so the argument is also kept for
        // the first refresh.
        this.initialSelection = selection;
        setSelection(selection);
    }

    @Override
    public void create() {
        try {
            inCreate = true;
            super.create();

            // Title texts are chosen by the target, after the base UI exists. Any other target
            // keeps the texts set by the base class.
            switch (data.getTarget()) {
            case SIMULATOR:
                setDescription(MSG_DESCRIPTION_SIMULATOR);
                setLabel(MSG_SIMULATOR);
                break;
            case ATTACHED_DEVICE:
                setDescription(MSG_DESCRIPTION_DEVICE);
                setLabel(MSG_DEVICE);
                break;
            default:
                break;
            }
        } finally {
            // Cleared in finally, so an exception in create cannot leave later refreshes thinking
            // they run during creation.
            inCreate = false;
        }
    }

    @Override
    protected JPanel createPanelForActions() {
        JPanel panelForActions = new JPanel();
        panelForActions.setBorder(new EmptyBorder(0, 0, 10, 0));
        FlowLayout flowLayout = (FlowLayout) panelForActions.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);

        refreshButton = new JButton(BTN_REFRESH);
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs a full reload, including the device source refresh, because inCreate is
                // false here. A click during a running load is ignored by the inRefresh guard.
                doRefresh();
                refreshButton.requestFocusInWindow();
            }
        });
        panelForActions.add(refreshButton);

        return panelForActions;
    }

    @Override
    protected TableModel createTableModelForDetails() {
        IosDevice selection = getSelection();
        String[] columns = new String[] { MSG_COLUMN_KEY, MSG_COLUMN_VALUE };
        String[][] data;
        // With no selection the table has no rows. Otherwise it has one read-only row with the
        // selected device's version.
        if (selection == null) {
            data = new String[0][];
        } else {
            data = new String[][] { { MSG_KEY_VERSION, selection.getVersion() } };
        }
        return new DefaultTableModel(data, columns) {
            private static final long serialVersionUID = 7957543790815610208L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    @Override
    protected void doRefresh() {
        if (inRefresh) {
            return;
        }
        inRefresh = true;

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JButton okButton = getOkButton();
        if (okButton != null) {
            // The OK button stays disabled until done() calls refreshButtons.
            okButton.setEnabled(false);
        }

        // inCreate is copied now because create's finally clears it before the background thread
        // reads it.
        final boolean _inCreate = inCreate;
        SwingWorker<IosDevice[], Void> worker = new SwingWorker<IosDevice[], Void>() {
            @Override
            protected IosDevice[] doInBackground() throws Exception {
                if (!_inCreate) {
                    // Asks the device source to refresh only for later reloads. The first load
                    // during create uses whatever the source already holds.
                    Ios.INSTANCE.refresh();
                }
                return getDevices();
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread after the worker finishes, so get() returns at
                    // once.
                    IosDevice[] devices = get();
                    IosDevice selection = getSelection();
                    // Falls back to the constructor's selection, because setSelection could not
                    // apply it before the combo existed.
                    if (selection == null) {
                        selection = initialSelection;
                    }

                    JComboBox<IosDevice> combo = getComboBox();
                    // A new DefaultComboBoxModel built from an array selects its first element,
                    // IosDevice.ANY, until a selection is made below.
                    combo.setModel(new DefaultComboBoxModel<>(devices));
                    if (selection == null) {
                        for (IosDevice device : devices) {
                            // Skips null, ANY and the separator. For [ANY, SEP, d1, d2], d1 is
                            // selected. If there is no real device, ANY stays selected.
                            if (device != null && device != IosDevice.ANY && device != SEPARATOR) {
                                combo.setSelectedItem(device);
                                break;
                            }
                        }
                    } else {
                        // In a non-editable combo, a device missing from the new list leaves the
                        // selection on the model's first element.
                        combo.setSelectedItem(selection);
                    }
                    refreshDetails();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("An error occurred while updating.", e); //$NON-NLS-1$
                    // On failure the old combo model is kept. The finally block still restores the
                    // buttons, the cursor and the guard.
                    return;
                } finally {
                    refreshButtons();
                    setCursor(Cursor.getDefaultCursor());
                    inRefresh = false;
                }
            }
        };
        worker.execute();
    }

    /**
     * getDevices is used by the dialog to get the list of available devices.
     */
    protected IosDevice[] getDevices() {
        List<IosDevice> result = new ArrayList<>();

        // Add item for ANY
        result.add(IosDevice.ANY);

        try {
            IosDeviceSource source = Ios.INSTANCE.getDeviceSource();
            List<IosDevice> available = source.query();
            boolean simulator = data.getTarget() == Target.SIMULATOR;

            // add devices from the targeted device family
            List<IosDevice> devices = source.filter(available, iosDeviceFamily, simulator, minVersion);
            // A separator is added only before a non-empty group. For the iPhone family with two
            // iPhones and one iPad, the list is [ANY, SEP, i1, i2, SEP, p1].
            if (devices.size() > 0) {
                result.add(SEPARATOR);
            }
            result.addAll(devices);

            // also add iPad devices when the iPhone family is targeted
            if (iosDeviceFamily == IosDeviceFamily.IPHONE) {
                List<IosDevice> ipad = source.filter(available, IosDeviceFamily.IPAD, simulator, minVersion);
                if (ipad.size() > 0) {
                    result.add(SEPARATOR);
                }
                result.addAll(ipad);
            }
        } catch (SourceException e) {
            // Errors from query or filter are logged. Devices already added stay in the returned
            // list.
            LOGGER.error("An error occurred while retrieving the list of devices.", e); //$NON-NLS-1$
        }

        return result.toArray(new IosDevice[0]);
    }

    @Override
    public IosDevice getSelection() {
        return super.getSelection();
    }

    @Override
    public IosDevice getSeparatorMarker() {
        return SEPARATOR;
    }
}
