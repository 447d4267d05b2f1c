package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks for the Hawk connection: the domain, then either the Rendezvous transport (service, network,
 * daemon) or the EMS server (URL, user, password, SSL parameters as name=value pairs joined by &amp;).
 * saved is true once OK was pressed; the last settings are kept for the next dialog.
 */
public class TibHawkAddDialog extends JDialog {

    private static String lastDomain = "";
    private static String lastRvService = "";
    private static String lastRvNetwork = "";
    private static String lastRvDaemon = "";
    private static String lastServerURL = "";
    private static String lastUserName = "";
    private static String lastSsl = "";
    private static boolean lastRv = true;

    boolean saved;

    private final JTextField domainTF = new JTextField(lastDomain, 20);
    private final JRadioButton rvRB = new JRadioButton("Rendezvous", lastRv);
    private final JRadioButton emsRB = new JRadioButton("EMS server", !lastRv);
    private final JTextField rvServiceTF = new JTextField(lastRvService, 20);
    private final JTextField rvNetworkTF = new JTextField(lastRvNetwork, 20);
    private final JTextField rvDaemonTF = new JTextField(lastRvDaemon, 20);
    private final JTextField serverURLTF = new JTextField(lastServerURL, 20);
    private final JTextField userNameTF = new JTextField(lastUserName, 20);
    private final JPasswordField passwordTF = new JPasswordField(20);
    private final JTextField sslTF = new JTextField(lastSsl, 20);

    public TibHawkAddDialog(Frame parent) {
        super(parent, "TIBCO Hawk", true);
        ButtonGroup group = new ButtonGroup();
        group.add(rvRB);
        group.add(emsRB);
        rvRB.addActionListener(e -> updateEnabled());
        emsRB.addActionListener(e -> updateEnabled());

        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addRow(fields, "Hawk domain:", domainTF);
        fields.add(rvRB);
        fields.add(emsRB);
        addRow(fields, "RV service:", rvServiceTF);
        addRow(fields, "RV network:", rvNetworkTF);
        addRow(fields, "RV daemon:", rvDaemonTF);
        addRow(fields, "Server URL:", serverURLTF);
        addRow(fields, "User name:", userNameTF);
        addRow(fields, "Password:", passwordTF);
        addRow(fields, "SSL parameters:", sslTF);

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            save();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        updateEnabled();
        pack();
    }

    private static void addRow(JPanel panel, String label, JTextField field) {
        panel.add(new JLabel(label, JLabel.LEFT));
        panel.add(field);
    }

    private void updateEnabled() {
        boolean rv = rvRB.isSelected();
        rvServiceTF.setEnabled(rv);
        rvNetworkTF.setEnabled(rv);
        rvDaemonTF.setEnabled(rv);
        serverURLTF.setEnabled(!rv);
        userNameTF.setEnabled(!rv);
        passwordTF.setEnabled(!rv);
        sslTF.setEnabled(!rv);
    }

    private void save() {
        lastDomain = domainTF.getText();
        lastRv = rvRB.isSelected();
        lastRvService = rvServiceTF.getText();
        lastRvNetwork = rvNetworkTF.getText();
        lastRvDaemon = rvDaemonTF.getText();
        lastServerURL = serverURLTF.getText();
        lastUserName = userNameTF.getText();
        lastSsl = sslTF.getText();
        saved = true;
    }

    public boolean isRVTransport() {
        return rvRB.isSelected();
    }

    public String getHawkDomain() {
        return domainTF.getText();
    }

    public String getRvService() {
        return rvServiceTF.getText();
    }

    public String getRvNetwork() {
        return rvNetworkTF.getText();
    }

    public String getRvDaemon() {
        return rvDaemonTF.getText();
    }

    public String getServerURL() {
        return serverURLTF.getText();
    }

    public String getUserName() {
        return userNameTF.getText();
    }

    public String getPassword() {
        return new String(passwordTF.getPassword());
    }

    /**
     * @return the SSL parameters, or null when none were given.
     */
    public ParameterList getSSLParameters() {
        String ssl = sslTF.getText().trim();
        return ssl.length() == 0 ? null : new ParameterList(ssl);
    }
}
