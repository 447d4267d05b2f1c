package com.obvelor.lisa.ws;

import com.obvelor.lisa.dynexec.axis.WSDLBundleUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog that bundles a WSDL with every document it imports into one zip file (a WSDL bundle, see
 * {@link WSDLBundleUtils}), which the web-service steps can then use in place of the WSDL URL.
 */
public class WSDLBundlerDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(WSDLBundlerDialog.class);

    private final TestExec testExec;
    private final JTextField wsdlField = new JTextField(40);
    private final JTextField bundleField = new JTextField(40);
    private String bundleURL;

    /**
     * Makes the dialog; documents are fetched with a simple test run of its own.
     */
    public static WSDLBundlerDialog createDialog(Component parent, boolean modal) {
        return createDialog(parent, modal, TestExec.makeSimpleTestExec());
    }

    /**
     * Makes the dialog; documents are fetched through the given test (its properties and HTTP
     * settings).
     */
    public static WSDLBundlerDialog createDialog(Component parent, boolean modal, TestExec testExec) {
        WSDLBundlerDialog dialog = new WSDLBundlerDialog(SwingMisc.getOwnerWindow(parent), modal, testExec);
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    private WSDLBundlerDialog(java.awt.Window owner, boolean modal, TestExec testExec) {
        super(owner, ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.3"),
                modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.testExec = testExec;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        fields.add(new JLabel(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.17")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        fields.add(wsdlField, gbc);

        JButton browse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15"));
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showSaveDialog(WSDLBundlerDialog.this) == JFileChooser.APPROVE_OPTION) {
                    bundleField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        fields.add(browse, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        fields.add(bundleField, gbc);

        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (createBundle()) {
                    dispose();
                }
            }
        });
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bundleURL = null;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    public void setWSDLUrl(String wsdlURL) {
        wsdlField.setText(wsdlURL == null ? "" : wsdlURL);
    }

    public String getWSDLUrl() {
        return wsdlField.getText();
    }

    /**
     * Shows the dialog.
     */
    public void open() {
        setVisible(true);
    }

    /**
     * Shows the dialog and, once it is closed, gives the URL of the bundle made in it.
     *
     * @return the bundle URL, or null if no bundle was made
     */
    public String getBundleURL() {
        open();
        return bundleURL;
    }

    /**
     * Writes the bundle of the WSDL into the bundle file (".zip" is added when missing).
     *
     * @return true if the bundle was written
     */
    boolean createBundle() {
        String wsdl = testExec.parseInState(wsdlField.getText().trim());
        String path = testExec.parseInState(bundleField.getText().trim());
        if (wsdl.length() == 0 || path.length() == 0) {
            return false;
        }
        if (!path.toLowerCase().endsWith(".zip")) {
            path = path + ".zip";
        }
        File file = new File(path);
        String prefix = file.getName().substring(0, file.getName().length() - 4);
        try {
            String url = file.toURI().toURL().toExternalForm();
            WSDLBundleUtils.createWSDLBundle(testExec, wsdl, url, prefix, new ArrayList<File>());
            bundleURL = url;
            return true;
        } catch (Exception e) {
            log.warn("Unable to bundle WSDL " + wsdl + " into " + path, e);
            LisaGuiPanel.errorMsg(this, getTitle(), String.valueOf(e.getMessage()), e);
            return false;
        }
    }
}
