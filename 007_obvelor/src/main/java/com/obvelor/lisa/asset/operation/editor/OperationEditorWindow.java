package com.obvelor.lisa.asset.operation.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * A modal window around an {@link OperationEditor}. After {@link #show} returns,
 * {@link #getSavedValue()} gives the operation saved with OK, or null when the window was closed
 * otherwise (always null when read only).
 */
public class OperationEditorWindow {

    private final boolean readOnly;
    private Object savedValue;

    public OperationEditorWindow(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Shows the editor at the location and waits until the window is closed.
     */
    public void show(Window owner, final OperationEditor editor, Point location) {
        savedValue = null;
        final JDialog dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (!readOnly) {
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String problem = editor.isEditorValid();
                    if (problem != null) {
                        JOptionPane.showMessageDialog(dialog, problem, null, JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    editor.save();
                    savedValue = editor.getOperation();
                    dialog.dispose();
                }
            });
            buttons.add(ok);
            dialog.getRootPane().setDefaultButton(ok);
        }
        JButton cancel = new JButton(UIManager.getString(readOnly ? "InternalFrameTitlePane.closeButtonText" : "OptionPane.cancelButtonText"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                savedValue = null;
                dialog.dispose();
            }
        });
        buttons.add(cancel);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(new JScrollPane(editor), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        if (location != null) {
            dialog.setLocation(location);
        } else {
            dialog.setLocationRelativeTo(owner);
        }
        dialog.setVisible(true);
    }

    /**
     * @return the operation saved with OK, or null.
     */
    public Object getSavedValue() {
        return savedValue;
    }
}
