package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the user name and password to sign in to the registry.
 */
public class LoginDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTextField username = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    private final JCheckBox rememberMe = new JCheckBox(ModuleLegacy.resources.get("gui.login.rememberme"));
    private boolean canceled = true;

    public LoginDialog(Window owner, String savedUsername) {
        super(owner, ModuleLegacy.resources.get("gui.login.title"), ModalityType.APPLICATION_MODAL);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel(ModuleLegacy.resources.get("gui.login.username")));
        fields.add(username);
        fields.add(new JLabel(ModuleLegacy.resources.get("gui.login.password")));
        fields.add(password);
        fields.add(new JLabel());
        fields.add(rememberMe);
        username.setText(savedUsername);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(ModuleLegacy.resources.get("gui.login.ok"));
        JButton cancel = new JButton(ModuleLegacy.resources.get("gui.login.cancel"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canceled = false;
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canceled = true;
                setVisible(false);
            }
        });
        buttons.add(ok);
        buttons.add(cancel);
        getRootPane().setDefaultButton(ok);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            canceled = true;
            if (username.getText().length() > 0) {
                password.requestFocusInWindow();
            }
        }
        super.setVisible(visible);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getUsername() {
        return username.getText().trim();
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public boolean isRememberMe() {
        return rememberMe.isSelected();
    }
}
