/*
 * Asks the user for a user name and password for a remote host through a modal dialog that centers
 * itself and shows from inside its own constructor. Because the dialog is modal, the constructor
 * returns only after OK, Cancel or the window's close button has hidden it, so callers read
 * accepted(), canceled(), getUser() and getPassword() right after constructing it. Only the OK
 * button sets the accepted flag, so Cancel and closing the window both count as canceled.
 */
package com.obvelor.lisa.mobile.worker;

import com.obvelor.lisa.mobile.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthenticateDialog extends JDialog implements ActionListener {

    /**
     * Starts false and is set only by the OK command, so every other way of closing leaves the
     * dialog canceled.
     */
    boolean isOK = false;
    JTextField userField;
    JPasswordField passwordField;

    public AuthenticateDialog(Frame parent, String remoteHost) {
        super(parent, Messages.getString("MobileDialog.RemoteHostAuth"), true);

        // Layout
        JPanel messagePane = new JPanel(); // default FlowLayout is nice

        // Label:
        messagePane.add(new JLabel(Messages.getString("MobileDialog.AuthToHost") + remoteHost));
        getContentPane().add(messagePane, BorderLayout.NORTH);
        // User and password fields:
        JPanel midPanel = new JPanel();
        // Two rows by two columns, filled in order, so each label sits to the left of its field.
        midPanel.setLayout(new GridLayout(2, 2));
        midPanel.add(new JLabel(Messages.getString("MobileSessionConfigPanel.user")));
        userField = new JTextField();
        midPanel.add(userField);
        midPanel.add(new JLabel(Messages.getString("MobileSessionConfigPanel.password")));
        passwordField = new JPasswordField();
        midPanel.add(passwordField);

        getContentPane().add(midPanel, BorderLayout.CENTER);

        JPanel buttonPane = new JPanel();
        JButton button = new JButton(Messages.getString("MobileDialog.OK"));
        button.setActionCommand("OK");
        // Pressing Enter in either field activates OK.
        getRootPane().setDefaultButton(button);
        buttonPane.add(button);
        button.addActionListener(this);

        button = new JButton(Messages.getString("MobileDialog.Cancel"));
        button.setActionCommand("Cancel");
        buttonPane.add(button);
        button.addActionListener(this);

        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pack();
        Dimension sdims = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers on the screen rather than on the parent, which may be null; a 1920-wide screen
        // and a 300-wide dialog give x = 960 - 150 = 810.
        setLocation(sdims.width / 2 - this.getWidth() / 2, sdims.height / 2 - this.getHeight() / 2);
        // Blocks here until actionPerformed or the close button hides the dialog, because the
        // dialog is modal.
        setVisible(true);
        toFront();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel falls through without setting the flag and just closes the dialog.
        if (e.getActionCommand().equals("OK"))
            isOK = true;
        setVisible(false);
        dispose();
    }

    public boolean accepted() {
        return isOK;
    }

    public boolean canceled() {
        return !isOK;
    }

    public String getUser() {
        return userField.getText();
    }

    public String getPassword() {
        return passwordField.getText();
    }

}
