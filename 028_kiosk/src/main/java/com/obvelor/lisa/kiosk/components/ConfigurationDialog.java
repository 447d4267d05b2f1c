/*
 * Modal dialog for editing the web service host and port held in Context. updateConfiguration
 * builds it, centres it on the owner and shows it; because the dialog is modal, that call returns
 * only once the dialog is disposed. Enter in either field, or OK, runs commit, which stores both
 * values and closes the dialog only when they are valid; Cancel closes it without storing
 * anything.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.Context;
import com.obvelor.lisa.kiosk.GUIStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class
ConfigurationDialog
extends
  JDialog
  implements
    ActionListener {

    /**
     * The fields start from the current Context values when the dialog is built.
     */
    private JTextField host= new JTextField(Context.getProperty("WSHost"), 16);
    private JTextField port= new JTextField(Context.getProperty("WSPort"), 4);
    private JButton ok= new JButton(GUIStrings.getString("ConfigurationDialog.USER_OK"));
    private JButton cancel= new JButton(GUIStrings.getString("ConfigurationDialog.USER_CANCEL"));


    public static void
    updateConfiguration(JFrame owner) {
        ConfigurationDialog dialog= new ConfigurationDialog(owner);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }// updateConfiguration(JFrame)


    private
    ConfigurationDialog(JFrame owner) {
        super(owner, GUIStrings.getString("ConfigurationDialog.USER_TITLE"), true);
        JPanel center= new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JPanel buttons= new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        center.add(new JLabel("http://"));
        center.add(this.host);
        center.add(new JLabel(":"));
        center.add(this.port);
        center.add(new JLabel("/ ..."));
        center.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        buttons.add(this.ok);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(this.cancel);
        setLayout(new BorderLayout(6, 6));
        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(this.ok);
        pack();
        this.host.addActionListener(this);
        this.port.addActionListener(this);
        this.ok.addActionListener(this);
        this.cancel.addActionListener(this);
    }// ConfigurationDialog(JFrame)

    /**
     * Enter in the host or port field is handled exactly like OK.
     */
    public void
    actionPerformed(ActionEvent event) {
        Object source= event.getSource();
        if(source == this.host || source == this.port || source == this.ok) {
            if(commit()) {
                dispose();
            }
        } else if(source == this.cancel) {
            dispose();
        }
    }// actionPerformed(ActionEvent)

    /**
     * Checks the host first, then whether a port is given, then the port's range, and reports only
     * the first problem; an empty host with an empty port gives just the host message. The port
     * must parse as an integer from 1 to 65535, so "0", "70000" and "80a" all give the
     * invalid-port message. On success the trimmed texts are saved; on failure an error box is
     * shown and false keeps the dialog open.
     */
    private boolean
    commit() {
        String hostText= this.host.getText().trim();
        String portText= this.port.getText().trim();
        String message= null;
        if(hostText.length() == 0) {
            message= GUIStrings.getString("ConfigurationDialog.USER_HOST_NAME_MISSING");
        } else if(portText.length() == 0) {
            message= GUIStrings.getString("ConfigurationDialog.USER_PORT_MISSING");
        } else {
            try {
                int portNumber= Integer.parseInt(portText);
                if(portNumber < 1 || portNumber > 65535) {
                    // An out-of-range number reuses the parse-failure path, so both cases show the
                    // same message.
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException nfe) {
                message= GUIStrings.getString("ConfigurationDialog.USER_INVALID_PORT");
            }
        }
        if(null == message) {
            Context.setProperty("WSHost", hostText);
            Context.setProperty("WSPort", portText);
        } else {
            JOptionPane.showMessageDialog(this, message, GUIStrings.getString("ConfigurationDialog.USER_ERROR"), JOptionPane.ERROR_MESSAGE);
        }
        return (null == message);
    }// commit()
}// ConfigurationDialog
