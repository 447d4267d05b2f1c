package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.appurify.AppurifyClient;
import com.obvelor.lisa.mobile.appurify.AppurifyClientException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeSource;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.labels.AppurifyDeviceTypeLabelProvider;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * <p>
 * Allows user to select an {@link AppurifyDeviceType} through a dialog.
 * </p>
 */
public class AppurifyDeviceTypeDialog extends ComboWithDetailsSelectionDialog<AppurifyDeviceType> {
    private static final String ERR_CONNECT = Messages.getString("AppurifyDeviceTypeDialog.ErrConnect"); //$NON-NLS-1$
    private static final String ERR_CONNECT_CAUSE = Messages.getString("AppurifyDeviceTypeDialog.ErrConnectCause"); //$NON-NLS-1$
    private static final Log LOGGER = LogFactory.getLog(AppurifyDeviceTypeDialog.class);
    private static final String MSG_DESCRIPTION = Messages.getString("AppurifyDeviceTypeDialog.Description"); //$NON-NLS-1$
    private static final String MSG_KEY_ALL_DEVICES_COUNT = Messages.getString("AppurifyDeviceTypeDialog.MsgKeyDevices"); //$NON-NLS-1$
    private static final String MSG_KEY_AVAILABLE_DEVICES_COUNT = Messages
            .getString("AppurifyDeviceTypeDialog.MsgKeyAvailable"); //$NON-NLS-1$
    private static final String MSG_KEY_BRAND = Messages.getString("AppurifyDeviceTypeDialog.KeyBrand"); //$NON-NLS-1$
    private static final String MSG_KEY_BUSY_DEVICES_COUNT = Messages.getString("AppurifyDeviceTypeDialog.MsgKeyBusy"); //$NON-NLS-1$
    private static final String MSG_KEY_CARRIER = Messages.getString("AppurifyDeviceTypeDialog.KeyCarrier"); //$NON-NLS-1$
    private static final String MSG_KEY_DEVICE_FAMILY = Messages.getString("AppurifyDeviceTypeDialog.MsgKeyFamily"); //$NON-NLS-1$
    private static final String MSG_KEY_DEVICE_TYPE_ID = Messages.getString("AppurifyDeviceTypeDialog.KeyID"); //$NON-NLS-1$
    private static final String MSG_KEY_HAS_AVAILABLE_DEVICE = Messages.getString("AppurifyDeviceTypeDialog.KeyUsable"); //$NON-NLS-1$
    private static final String MSG_KEY_IS_API = Messages.getString("AppurifyDeviceTypeDialog.MsgKeyApi"); //$NON-NLS-1$
    private static final String MSG_KEY_IS_MANUAL = Messages.getString("AppurifyDeviceTypeDialog.MsgKeyManual"); //$NON-NLS-1$
    private static final String MSG_KEY_IS_ROOTED = Messages.getString("AppurifyDeviceTypeDialog.MsgKeyRooted"); //$NON-NLS-1$
    private static final String MSG_KEY_OS_NAME = Messages.getString("AppurifyDeviceTypeDialog.KeyOsName"); //$NON-NLS-1$
    private static final String MSG_KEY_OS_VERSION = Messages.getString("AppurifyDeviceTypeDialog.KeyOsVersion"); //$NON-NLS-1$
    private static final String MSG_SELECTION = Messages.getString("AppurifyDeviceTypeDialog.Selection"); //$NON-NLS-1$

    /**
     * Fixed instance returned by getSeparatorMarker(). It is inserted into the list only when at
     * least one device type matches.
     */
    private static final AppurifyDeviceType SEPARATOR = AppurifyDeviceTypeFactory.INSTANCE
            .create("separator"); //$NON-NLS-1$

    private static final long serialVersionUID = 1079051705776819891L;
    /**
     * Size of the details table area, 420 wide by 160 high.
     */
    private static final Dimension SIZE_DETAILS = new Dimension(420, 160);

    private AppurifyDeviceType template;
    private String developerKey;
    private String error;
    /**
     * While true, doRefresh() fills the list before returning, because callers of create() read
     * getError() and set the selection right after it.
     */
    private boolean inCreate = false;
    private boolean inRefresh = false;
    private JButton refreshButton;
    private String secret;
    private boolean strictBrandMatch;
    private boolean strictOsNameMatch;

    /**
     * Constructs the dialog with the given parent frame, keeping a reference to
     * the {@link AppurifyDeviceType} template for selection purposes.
     * 
     * @param parent
     *            The parent frame.
     * @param developerKey
     *            The Appurify developer key.
     * @param secret
     *            The Appurify secret.
     * @param template
     *            The desired device type.
     * @param strictOsName
     *            Whether to strictly consider the OS Name from the template.
     * @param strictBrand
     *            Whether to strictly consider the brand from the template.
     */
    public AppurifyDeviceTypeDialog(JFrame parent, String developerKey, String secret, AppurifyDeviceType template,
            boolean strictOsName, boolean strictBrand) {
        super(parent, AppurifyDeviceTypeLabelProvider.INSTANCE);
        this.developerKey = developerKey;
        this.secret = secret;
        this.template = template;
        this.strictOsNameMatch = strictOsName;
        this.strictBrandMatch = strictBrand;
    }

    /**
     * Calls super, setting the descriptions and label using the
     * {@link #MSG_DESCRIPTION} and {@link #MSG_SELECTION} messages.
     *
     * @see com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog#create()
     */
    @Override
    public void create() {
        try {
            this.inCreate = true;
            super.create();
        } finally {
            this.inCreate = false;
        }
        setDescription(MSG_DESCRIPTION);
        setLabel(MSG_SELECTION);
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
     * Creates the table model with the keys
     * <ol>
     * <li><em>Device Type ID</em>
     * <li><em>Brand</em>
     * <li><em>OS Name</em>
     * <li><em>OS Version</em>
     * <li><em>Has Available Device</em>
     * <li><em>All Devices Count</em>
     * <li><em>Available Devices Count</em>
     * <li><em>Busy Devices Count</em>
     * <li><em>Is Rooted</em>
     * <li><em>Is API</em>
     * <li><em>Is Manual</em>
     * <li><em>Device Family</em>
     * </ol>
     * 
     * @see com.obvelor.lisa.mobile.ui.dialogs.ComboWithDetailsSelectionDialog#createTableModelForDetails()
     */
    @Override
    protected TableModel createTableModelForDetails() {
        final AppurifyDeviceType selection = getSelection();
        // No table model at all is returned when nothing is selected.
        if (selection == null)
            return null;
        String[] columns = new String[] { MSG_COLUMN_KEY, MSG_COLUMN_VALUE };
        final String[][] data = new String[][] {
                { MSG_KEY_DEVICE_TYPE_ID, selection.getDevice_type_id() },
                { MSG_KEY_BRAND, selection.getBrand() },
                { MSG_KEY_OS_NAME, selection.getOs_name() },
                { MSG_KEY_OS_VERSION, selection.getOs_version() },
                { MSG_KEY_HAS_AVAILABLE_DEVICE, new Boolean(selection.isHas_available_device()).toString() },
                { MSG_KEY_ALL_DEVICES_COUNT, new Integer(selection.getAll_devices_count()).toString() },
                { MSG_KEY_AVAILABLE_DEVICES_COUNT, new Integer(selection.getAvailable_devices_count())
                        .toString() },
                { MSG_KEY_BUSY_DEVICES_COUNT, new Integer(selection.getBusy_devices_count()).toString() },
                { MSG_KEY_IS_ROOTED, new Boolean(selection.isIs_rooted()).toString() },
                { MSG_KEY_IS_API, new Boolean(selection.isIs_api()).toString() },
                { MSG_KEY_IS_MANUAL, new Boolean(selection.isIs_manual()).toString() },
                { MSG_KEY_DEVICE_FAMILY, selection.getDevice_family() } };
        return new DefaultTableModel(data, columns) {
            private static final long serialVersionUID = 8372510336506295304L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Refreshes the device list, showing a wait cursor and disabling the OK
     * and Refresh buttons.
     * <p>
     * An access token is generated from the developer key and secret, and used
     * when calling the {@link AppurifyClient#getDeviceTypeSource(String)}
     * method to retrieve the device types.
     * </p>
     * 
     * @see ComboWithDetailsSelectionDialog#doRefresh()
     * @see SelectionDialog#doRefresh()
     * @see AppurifyClient#getDeviceTypeSource(String)
     */
    @Override
    protected void doRefresh() {
        if (this.inRefresh)
            return;
        this.inRefresh = true;
        // Cleared on each refresh and set only on failure, so getError() describes the most recent
        // refresh only.
        this.error = null;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        JButton okButton = getOkButton();
        if (okButton != null) {
            okButton.setEnabled(false);
        }
        // Refresh is disabled while loading and re-enabled in the finally block. This local
        // variable hides the field of the same name.
        final JButton refreshButton = getRefreshButton();
        if (refreshButton != null) {
            refreshButton.setEnabled(false);
        }
        SwingWorker<AppurifyDeviceType[], Void> worker = new SwingWorker<AppurifyDeviceType[], Void>() {
            @Override
            protected AppurifyDeviceType[] doInBackground() throws Exception {
                AppurifyClient appurifyClient = AppurifyClient.INSTANCE;
                // A new access token is generated from the developer key and secret on every
                // refresh.
                String accessToken = appurifyClient.generateAccessToken(developerKey, secret);
                AppurifyDeviceTypeSource deviceTypeSource = appurifyClient.getDeviceTypeSource(accessToken);
                List<AppurifyDeviceType> deviceTypes = new ArrayList<>(
                        getAllowedDeviceTypes(deviceTypeSource.query()));
                // The separator goes in only when matches exist, then ANY is put in front of
                // it. Two matches A and B give [ANY, separator, A, B]. No matches give just
                // [ANY].
                if (deviceTypes.size() > 0) {
                    deviceTypes.add(0, SEPARATOR);
                }
                deviceTypes.add(0, AppurifyDeviceType.ANY);
                return deviceTypes.toArray(new AppurifyDeviceType[0]);
            }

            @Override
            protected void done() {
                try {
                    AppurifyDeviceType[] deviceTypes = get();
                    // The selection is read before the model is replaced, because setModel() discards it.
                    AppurifyDeviceType selection = getSelection();
                    JComboBox<AppurifyDeviceType> comboBox = getComboBox();
                    comboBox.setModel(new DefaultComboBoxModel<AppurifyDeviceType>(deviceTypes));
                    if (selection != null) {
                        setSelection(selection);
                    }
                    refreshDetails();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error(e);
                    // For an ExecutionException the cause is whatever doInBackground() threw. A client
                    // exception with a status line gets that line in the message, and everything else gets
                    // the generic connect error.
                    Throwable cause = e.getCause();
                    // Stored for getError() after the dialog closes.
                    AppurifyDeviceTypeDialog.this.error = e.getLocalizedMessage();
                    if (cause instanceof AppurifyClientException
                            && ((AppurifyClientException) cause).getStatusLine() != null) {
                        JOptionPane.showMessageDialog(AppurifyDeviceTypeDialog.this,
                                MessageFormat.format(ERR_CONNECT_CAUSE, ((AppurifyClientException) cause).getStatusLine()),
                                getTitle(), JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(AppurifyDeviceTypeDialog.this, ERR_CONNECT, getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }
                } finally {
                    if (refreshButton != null) {
                        refreshButton.setEnabled(true);
                    }
                    // Runs even after a failure, so OK matches whatever selection the new or old model
                    // holds.
                    refreshButtons();
                    setCursor(Cursor.getDefaultCursor());
                    AppurifyDeviceTypeDialog.this.inRefresh = false;
                }
            }
        };
        if (this.inCreate) {
            // run() on the event thread calls done() before it returns.
            worker.run();
        } else {
            worker.execute();
        }
    }

    /**
     * Returns the given {@link AppurifyDeviceType}s filtered against the
     * template, with the strict OS Name and brand matching settings.
     * 
     * @param deviceTypes
     *            The device types to be filtered.
     * @return The list of allowed device types, or an empty list if the
     *         filtering fails.
     */
    protected List<AppurifyDeviceType> getAllowedDeviceTypes(List<AppurifyDeviceType> deviceTypes) {
        try {
            // Filtering uses a source obtained with a null token and only calls filter(), never
            // query().
            AppurifyDeviceTypeSource deviceTypeSource = AppurifyClient.INSTANCE
                    .getDeviceTypeSource(null);
            return deviceTypeSource.filter(deviceTypes, this.template, this.strictOsNameMatch, this.strictBrandMatch);
        } catch (AppurifyClientException e) {
            LOGGER.error(e);
            // A failure here leaves the list with only ANY, because the separator needs at least
            // one match.
            return Collections.emptyList();
        }
    }

    /**
     * @return the error
     */
    public String getError() {
        return this.error;
    }

    /**
     * Disabling capability of the current device type.
     * <ol>
     * <li>If the selection is null, it is considered {@link #isEmpty(Object)
     * empty}.
     * <li>If the selection is {@link AppurifyDeviceType#ANY}, it is never empty.
     * <li>If the device type capability is not available, it is considered empty.
     * <li>If the number of available devices is zero, it is considered empty.
     * <li>In other cases, it is considered non empty.
     * </ol>
     * 
     * @see com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog#isEmpty(java.lang.Object)
     */
    @Override
    public boolean isEmpty(AppurifyDeviceType selection) {
        if (selection == null) {
            return true;
        }
        // Compared by identity. ANY is always selectable, whatever its availability fields hold.
        if (selection == AppurifyDeviceType.ANY) {
            return false;
        }
        // Both the availability flag and a non-zero available count are needed. If either one
        // fails, OK is disabled.
        if (!selection.isHas_available_device()) {
            return true;
        }
        if (selection.getAvailable_devices_count() == 0) {
            return true;
        }
        return false;
    }

    /**
     * @see com.obvelor.lisa.mobile.ui.dialogs.ComboWithDetailsSelectionDialog#getSeparatorMarker()
     */
    @Override
    protected AppurifyDeviceType getSeparatorMarker() {
        return AppurifyDeviceTypeDialog.SEPARATOR;
    }

    /**
     * @see com.obvelor.lisa.mobile.ui.dialogs.ComboWithDetailsSelectionDialog#getSizeForDetails()
     */
    @Override
    public Dimension getSizeForDetails() {
        return AppurifyDeviceTypeDialog.SIZE_DETAILS;
    }

    /**
     * @return the refreshButton
     */
    protected JButton getRefreshButton() {
        return this.refreshButton;
    }
}
