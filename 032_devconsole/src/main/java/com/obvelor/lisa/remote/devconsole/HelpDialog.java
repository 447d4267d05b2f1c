package com.obvelor.lisa.remote.devconsole;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class HelpDialog extends JDialog {

    private static final Icon HELP_ICON = AgentConsole.getIcon("help.png");

    public HelpDialog() {
        // Application modality blocks input to the rest of the application until the dialog
        // closes; the console's root is cast to Window as the owner.
        super((Window) SwingUtilities.getRoot(AgentConsole.getInstance()), "Acme TraceKit", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(((ImageIcon) HELP_ICON).getImage());
        RSyntaxTextArea textArea = new RSyntaxTextArea();
        textArea.setText("Copyright 2014-2015 Acme Corp. All rights reserved.");
        textArea.setEditable(false);
        getContentPane().add(textArea);
        setSize(new Dimension(400, 200));
        setLocationRelativeTo(AgentConsole.getInstance());
    }

}
