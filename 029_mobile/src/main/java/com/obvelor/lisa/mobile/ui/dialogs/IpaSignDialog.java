/*
 * Modal Swing dialog that collects two inputs for signing an IPA: a path to an existing
 * .mobileprovision file and a certificate string. The constructor calls create(), which builds the
 * layout while `creating` is true, so the shared caret listener does not validate until the build
 * is done. After that, every caret change in either text field runs doValidate. It stores a
 * message through setError, and refreshVisuals shows that message in place of the description; OK
 * is enabled only when validation passes. OK runs an optional caller-supplied function and closes
 * only if that function returns OK. Callers read getResult(), getProvisioning() and
 * getCertificate() once setVisible returns.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.editors.FileFilterFactory;
import com.obvelor.lisa.mobile.ui.fields.TextFieldWithChooser;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.Function;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

/**
 * To sign IPA application it requires:<br/>
 * <li/>Developer Certificate</li>
 * <li/>mobileprovision file</li>
 */
public class IpaSignDialog extends JDialog {

    /**
     * Outcome read by callers after the dialog closes; ERROR is never assigned by this class
     * itself, so it can only come from the OK function or from setResult.
     */
    public enum Result {
        CANCEL, ERROR, OK
    }

    private static final String BTN_CANCEL = Messages.getString("MobileDialog.Cancel"); //$NON-NLS-1$
    private static final String BTN_CHOOSE = Messages.getString("IpaSignDialog.ButtonChoose"); //$NON-NLS-1$
    @NonNls
    private static final String BTN_OK = Messages.getString("MobileDialog.OK"); //$NON-NLS-1$
    @NonNls
    private static final String CMD_CANCEL = "Cancel"; //$NON-NLS-1$
    @NonNls
    private static final String CMD_OK = "OK"; //$NON-NLS-1$
    /**
     * While false, its initial value, create() swaps the placeholder JTextField/JButton for the
     * components of the TextFieldWithChooser fields; when true the plain placeholders are laid
     * out, and the getters, which read the chooser fields, never see their text.
     */
    private static boolean DESIGN = false;
    private static final String DLG_DESC = Messages.getString("IpaSignDialog.DialogDescription"); //$NON-NLS-1$
    private static final String DLG_PROVISIONING = Messages.getString("IpaSignDialog.DialogTitleProvisioning"); //$NON-NLS-1$
    private static final String DLG_TITLE = Messages.getString("IpaSignDialog.DialogTitle"); //$NON-NLS-1$
    private static final String ERR_CERTIFICATE_EMPTY = Messages.getString("IpaSignDialog.ErrCertificateEmpty"); //$NON-NLS-1$
    private static final String ERR_PROVISIONING_EMPTY = Messages.getString("IpaSignDialog.ErrProvisioningEmpty"); //$NON-NLS-1$
    private static final String ERR_PROVISIONING_NOT_FOUND = Messages.getString("IpaSignDialog.ErrProvisioningNotFound"); //$NON-NLS-1$
    private static final String FILE_DESC_MOBILEPROVISION = Messages.getString("IpaSignDialog.FileDescriptionMobileprovision"); //$NON-NLS-1$
    private static final String LBL_CERTIFICATE = Messages.getString("IpaSignDialog.LabelCertificate"); //$NON-NLS-1$
    private static final String LBL_PROVISIONING = Messages.getString("IpaSignDialog.LabelProvisioning"); //$NON-NLS-1$
    private static final long serialVersionUID = 4141170189623086263L;
    private static final KeyStroke STROKE_ESC = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static final String WATERMARK_CERTIFICATE = Messages.getString("IpaSignDialog.WatermarkCertificate"); //$NON-NLS-1$
    private static final String WATERMARK_PROVISIONING = Messages.getString("IpaSignDialog.WatermarkProvisioning"); //$NON-NLS-1$

    /**
     * Standalone launch with no owner window; it disposes on close, and any exception during
     * construction is printed rather than thrown.
     */
    public static void main(String[] args) {
        try {
            IpaSignDialog dialog = new IpaSignDialog(null);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attached to both text fields, so typing or any setText that moves the caret revalidates;
     * events that arrive while create() runs are ignored.
     */
    private CaretListener caretListener = new CaretListener() {
        @Override
        public void caretUpdate(CaretEvent e) {
            synchronized (creating) {
                if (!creating)
                    doValidate();
            }
        }
    };

    private JPanel centerPane;
    private final JPanel contentPane = new JPanel();
    /**
     * True only for the duration of create(); checked by caretListener under the same monitor.
     */
    private Boolean creating = Boolean.FALSE;
    /**
     * Optional hook that doOk calls with this dialog; null means OK closes immediately with result
     * OK.
     */
    private Function<IpaSignDialog, Result> defOk = null;
    private String description;
    private JPanel descriptionPane;
    /**
     * Current validation message; when non-empty, refreshVisuals shows it in red in place of the
     * description.
     */
    private String error;
    private final JFileChooser fileChooser = new JFileChooser();
    /**
     * Built once and reinstalled as the only choosable filter each time doChooseProvisioning opens
     * the shared chooser.
     */
    private final FileFilter fileFilterMobileprovision = FileFilterFactory.INSTANCE.createFileFilter(
            new String[] { ".mobileprovision" },
            new String[] {},
            FILE_DESC_MOBILEPROVISION);
    private JButton cancelButton;
    private TextFieldWithChooser fldCertificate = new TextFieldWithChooser(false);
    private TextFieldWithChooser  fldProvisioning = new TextFieldWithChooser(false);
    private JComponent btnProvisioning;
    private JLabel lblCertificate;
    private JLabel lblProvisioning;
    private JButton okButton;
    /**
     * Defaults to CANCEL, so closing through the window frame or Escape, which leave it untouched,
     * reports CANCEL.
     */
    private Result result = Result.CANCEL;
    private JTextArea txtDescription;

    /**
     * Create the dialog.
     */
    public IpaSignDialog(Window owner) {
        super(owner);
        setModal(true);
        setTitle(DLG_TITLE);
        // Starts at 470x250, which is also the minimum size, so the dialog cannot shrink below its
        // initial layout.
        setBounds(100, 100, 470, 250);
        setMinimumSize(new Dimension(470, 250));
        create();
    }

    /**
     * Builds the three regions in order: description area (north), the two input rows (center),
     * and the OK/Cancel buttons (south). It then binds Escape and leaves OK disabled until the
     * first successful validation.
     */
    protected void create() {
        synchronized (creating) {
            creating = true;
            {
                getContentPane().setLayout(new BorderLayout());
                descriptionPane = new JPanel();
                // Fixed 48 px preferred height keeps the description strip the same size whether
                // it shows the description or an error.
                descriptionPane.setPreferredSize(new Dimension(48, 48));
                descriptionPane.setMinimumSize(new Dimension(48, 48));
                descriptionPane.setBackground(SystemColor.text);
                getContentPane().add(descriptionPane, BorderLayout.NORTH);
                GridBagLayout gbl_descriptionPane = new GridBagLayout();
                gbl_descriptionPane.columnWidths = new int[] { 0};
                gbl_descriptionPane.rowHeights = new int[] { 0};
                gbl_descriptionPane.columnWeights = new double[] { 0.0};
                gbl_descriptionPane.rowWeights = new double[] { 0.0};
                descriptionPane.setLayout(gbl_descriptionPane);
                {
                    // Read-only and word-wrapped; refreshVisuals later overwrites its text and
                    // colour with either the description or the error.
                    txtDescription = new JTextArea(""); //$NON-NLS-1$
                    txtDescription.setText(DLG_DESC);
                    txtDescription.setWrapStyleWord(true);
                    txtDescription.setEditable(false);
                    txtDescription.setLineWrap(true);
                    GridBagConstraints gbc_txtDescription = new GridBagConstraints();
                    gbc_txtDescription.insets = new Insets(5, 5, 5, 5);
                    gbc_txtDescription.weighty = 1.0;
                    gbc_txtDescription.weightx = 1.0;
                    gbc_txtDescription.fill = GridBagConstraints.BOTH;
                    gbc_txtDescription.anchor = GridBagConstraints.NORTHWEST;
                    gbc_txtDescription.gridx = 0;
                    gbc_txtDescription.gridy = 0;
                    descriptionPane.add(txtDescription, gbc_txtDescription);
                }
            }

            contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
            getContentPane().add(contentPane, BorderLayout.CENTER);
            GridBagLayout gbl_contentPane = new GridBagLayout();
            gbl_contentPane.columnWeights = new double[] { 0.0 };
            gbl_contentPane.rowWeights = new double[] {};
            contentPane.setLayout(gbl_contentPane);
            {
                centerPane = new JPanel();
                GridBagConstraints gbc_centerPane = new GridBagConstraints();
                gbc_centerPane.weightx = 1.0;
                gbc_centerPane.insets = new Insets(20, 20, 20, 20);
                gbc_centerPane.fill = GridBagConstraints.BOTH;
                gbc_centerPane.gridx = 0;
                gbc_centerPane.gridy = 0;
                contentPane.add(centerPane, gbc_centerPane);
                GridBagLayout gbl_centerPane = new GridBagLayout();
                // Three columns: label, text field (the only column with weight, so it takes the
                // extra width), and chooser button.
                gbl_centerPane.columnWeights = new double[] { 0.0, 1.0, 0.0 };
                gbl_centerPane.rowWeights = new double[] { 0.0, 0.0 };
                centerPane.setLayout(gbl_centerPane);
            }
            {
                lblProvisioning = new JLabel();
                lblProvisioning.setText(LBL_PROVISIONING);
                GridBagConstraints gbc_lblProvisioning = new GridBagConstraints();
                gbc_lblProvisioning.anchor = GridBagConstraints.WEST;
                gbc_lblProvisioning.insets = new Insets(0, 0, 5, 5);
                gbc_lblProvisioning.gridx = 0;
                gbc_lblProvisioning.gridy = 0;
                centerPane.add(lblProvisioning, gbc_lblProvisioning);
            }
            {
                JTextField txtProvisioning = new JTextField(10);
                // With DESIGN false the placeholder is discarded and the chooser field's own text
                // field is placed in the grid.
                if (!DESIGN)
                    txtProvisioning = fldProvisioning.getTextField();
                GridBagConstraints gbc_txtProvisioning = new GridBagConstraints();
                gbc_txtProvisioning.insets = new Insets(0, 0, 5, 5);
                gbc_txtProvisioning.fill = GridBagConstraints.HORIZONTAL;
                gbc_txtProvisioning.gridx = 1;
                gbc_txtProvisioning.gridy = 0;
                centerPane.add(txtProvisioning, gbc_txtProvisioning);
                lblProvisioning.setLabelFor(txtProvisioning);
                txtProvisioning.addCaretListener(caretListener);
            }
            { //Get Mobileprovision Button
                btnProvisioning = new JButton(BTN_CHOOSE);
                if (!DESIGN) {
                    // The chooser field's toolbar replaces the placeholder button, and its action
                    // listener opens the provisioning file chooser. The certificate field gets no
                    // such listener, and only its text field is laid out.
                    btnProvisioning = fldProvisioning.getToolBar();
                    fldProvisioning.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            doChooseProvisioning();
                        }

                    });
                }

                GridBagConstraints gbc_btnProvisioning = new GridBagConstraints();
                gbc_btnProvisioning.insets = new Insets(0, 0, 5, 0);
                gbc_btnProvisioning.gridx = 2;
                gbc_btnProvisioning.gridy = 0;
                centerPane.add(btnProvisioning, gbc_btnProvisioning);
            }
            {
                lblCertificate = new JLabel(LBL_CERTIFICATE);
                GridBagConstraints gbc_lblCertificate = new GridBagConstraints();
                gbc_lblCertificate.anchor = GridBagConstraints.WEST;
                gbc_lblCertificate.insets = new Insets(0, 0, 0, 5);
                gbc_lblCertificate.gridx = 0;
                gbc_lblCertificate.gridy = 1;
                centerPane.add(lblCertificate, gbc_lblCertificate);
            }
            {
                JTextField txtCertificate = new JTextField(10);
                if (!DESIGN)
                    txtCertificate = fldCertificate.getTextField();
                GridBagConstraints gbc_txtCertificate = new GridBagConstraints();
                gbc_txtCertificate.insets = new Insets(0, 0, 0, 5);
                gbc_txtCertificate.fill = GridBagConstraints.HORIZONTAL;
                gbc_txtCertificate.gridx = 1;
                gbc_txtCertificate.gridy = 1;
                centerPane.add(txtCertificate, gbc_txtCertificate);
                lblCertificate.setLabelFor(txtCertificate);
                txtCertificate.addCaretListener(caretListener);
            }
            fldProvisioning.setWatermarkText(WATERMARK_PROVISIONING);
            fldCertificate.setWatermarkText(WATERMARK_CERTIFICATE);

            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                okButton = new JButton(BTN_OK);
                okButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        doOk();
                    }

                });
                okButton.setActionCommand(CMD_OK);
                buttonPane.add(okButton);
                // Enter triggers OK, but only while doValidate has left the button enabled.
                getRootPane().setDefaultButton(okButton);
            }
            {
                cancelButton = new JButton(BTN_CANCEL);
                cancelButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        doCancel();
                    }

                });
                cancelButton.setActionCommand(CMD_CANCEL);
                buttonPane.add(cancelButton);
            }

            // On macOS the buttons are re-added as Cancel then OK, the platform's usual order.
            if (OsUtils.isMac()) {
                buttonPane.removeAll();
                buttonPane.add(cancelButton);
                buttonPane.add(okButton);
            }

            // Escape dispatches WINDOW_CLOSING rather than calling doCancel, so it follows the
            // same path as the window's close box and leaves result unchanged.
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(STROKE_ESC, CMD_CANCEL);
            rootPane.getActionMap().put(CMD_CANCEL, new AbstractAction() {
                private static final long serialVersionUID = -1829667401471749061L;

                @Override
                public void actionPerformed(ActionEvent event) {
                    dispatchEvent(new WindowEvent(IpaSignDialog.this, WindowEvent.WINDOW_CLOSING));
                }
            });

            // OK stays disabled until a caret event or a setter runs doValidate and it passes.
            getOkButton().setEnabled(false);
            // Clears any error and shows the default description through refreshVisuals.
            setDescription(DLG_DESC);
            // From here on, caret events trigger validation.
            creating = false;
        }
    }

    protected void doCancel() {
        setResult(Result.CANCEL);
        dispose();
    }

    /**
     * Opens a file chooser restricted to .mobileprovision files, with the current field value
     * preselected. On approval, setProvisioning stores the absolute path and revalidates; if the
     * chooser is cancelled, the field is left as it was.
     */
    protected void doChooseProvisioning() {
        fileChooser.resetChoosableFileFilters();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(fileFilterMobileprovision);

        fileChooser.setFileFilter(fileFilterMobileprovision);
        fileChooser.setSelectedFile(new File(getProvisioning()));
        fileChooser.setDialogTitle(DLG_PROVISIONING);

        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        setProvisioning(fileChooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * With no OK function set, it closes with OK. Otherwise it disables both buttons and shows a
     * wait cursor while the function runs synchronously, then re-enables the buttons. If the
     * function returns anything but OK, the dialog stays open with result holding that value. The
     * finally block restores the cursor on every path, including when the function throws.
     */
    protected void doOk() {
        Function<IpaSignDialog, Result> defOk = getOkFunction();
        if (defOk != null) {
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                getCancelButton().setEnabled(false);
                getOkButton().setEnabled(false);
                result = defOk.apply(this);
                getCancelButton().setEnabled(true);
                getOkButton().setEnabled(true);
                // keep the dialog open unless the OK function succeeded
                if (result != Result.OK)
                    return;
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        // Reached when no function is set or the function returned OK.
        setResult(Result.OK);
        dispose();
    }

    /**
     * Returns true only when both inputs pass. The first failing check wins: both empty gives no
     * error and OK disabled, so a fresh dialog shows the description rather than an error; then an
     * empty provisioning path, then a path that does not exist, then an empty certificate. For
     * example, a missing provisioning file with an empty certificate shows only the not-found
     * error.
     */
    protected boolean doValidate() {
        String error = null;
        String provisioning = getProvisioning();
        String certificate = getCertificate();
        // Re-enables the fields and both buttons through the override below, before the OK
        // button's final state is set from the result.
        setEnabled(true);

        if (error == null && StringUtils.isEmpty(provisioning) && StringUtils.isEmpty(certificate)) {
            setError(null);
            getOkButton().setEnabled(false);
            return false;
        }

        if (error == null) {
            if (StringUtils.isEmpty(provisioning))
                error = ERR_PROVISIONING_EMPTY;
            if (error == null) {
                // Only existence is checked; the extension and whether the path is a directory are
                // not.
                File file = new File(provisioning);
                if (!file.exists()) {
                    error = ERR_PROVISIONING_NOT_FOUND;
                }
            }
        }
        if (error == null && StringUtils.isEmpty(certificate))
            error = ERR_CERTIFICATE_EMPTY;

        setError(error);
        getOkButton().setEnabled(error == null);

        return error == null;
    }

    protected JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Returns the Certificate. Never returns null.
     *
     * @return the Certificate
     */
    public String getCertificate() {
        // Maps a null field text to "", so callers and doValidate never receive null.
        String value = fldCertificate.getText();
        return value == null ? "" : value; //$NON-NLS-1$
    }

    public String getDescription() {
        return description;
    }

    public String getError() {
        return error;
    }

    protected JButton getOkButton() {
        return okButton;
    }

    public Function<IpaSignDialog, Result> getOkFunction() {
        return defOk;
    }

    /**
     * Returns the Provisioning. Never returns null.
     *
     * @return the Provisioning
     */
    public String getProvisioning() {
        String value = fldProvisioning.getText();
        return value == null ? "" : value; //$NON-NLS-1$
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * A non-empty error takes precedence over the description. Otherwise the look-and-feel text
     * colour is used, falling back to black when the look and feel has no TextField.foreground
     * entry.
     */
    protected void refreshVisuals() {
        String description = getDescription();
        String error = getError();

        if (!StringUtils.isEmpty(error)) {
            txtDescription.setForeground(Color.RED);
            txtDescription.setText(error);
        } else {
            // TODO: find something better than this!
            Color color = UIManager.getColor("TextField.foreground");
            txtDescription.setForeground(color == null ? Color.BLACK : color);
            txtDescription.setText(description);
        }

        // Re-lays out and repaints so that the changed text and colour appear at once.
        invalidate();
        revalidate();
        repaint();
    }

    /**
     * Sets the Certificate.
     *
     * @param value
     */
    public void setCertificate(String value) {
        // Validates explicitly instead of relying on a caret event, so the OK state and error
        // match the new value right away.
        fldCertificate.setText(value);
        doValidate();
    }

    /**
     * Also clears the error, so a shown error disappears until the next validation sets one again.
     */
    public void setDescription(String description) {
        error = null;
        this.description = description;

        refreshVisuals();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (fldProvisioning != null)
            fldProvisioning.setEnabled(enabled);
        if (fldCertificate != null)
            fldCertificate.setEnabled(enabled);
        if (okButton != null)
            okButton.setEnabled(enabled);
        if (cancelButton != null)
            cancelButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setError(String error) {
        this.error = error;
        refreshVisuals();
    }

    /**
     * doOk reads the function each time it runs, so it only needs to be set before the user
     * presses OK.
     */
    public void setOkFunction(Function<IpaSignDialog, Result> defOk) {
        this.defOk = defOk;
    }

    /**
     * Sets the Provisioning.
     *
     * @param value
     */
    public void setProvisioning(String value) {
        // Used by the file chooser as well as by callers; it always revalidates after setting the
        // text.
        fldProvisioning.setText(value);
        doValidate();
    }
}
