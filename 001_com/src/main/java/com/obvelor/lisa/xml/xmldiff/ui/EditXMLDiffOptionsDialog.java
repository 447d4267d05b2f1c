/*
 * Modal-capable dialog that wraps an EditXMLDiffOptionsPanel with OK and Cancel buttons. Callers
 * set the options, show the dialog, and after setVisible returns they check isCancelled before
 * reading getXMLDiffOptions. OK clears the cancelled flag, while Cancel, the Escape key and
 * closing the window from its frame all set it, so a confirmed edit can be told apart from every
 * other way out.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This is the dialog used to edit XML diff options. The dialog lets you edit different options for
 * performing the diff, such as the XPath expressions of nodes to ignore within your XML document.
 *
 */

public class EditXMLDiffOptionsDialog extends AutoSizeJDialog {
    /**
     * Used both as the minimum and as the initial size, so the dialog opens at 460 by 575 and
     * cannot shrink below that.
     */
    private static final Dimension minimumSize = new Dimension(460,575);

    private EditXMLDiffOptionsPanel editorPanel = new EditXMLDiffOptionsPanel();

    /**
     * Starts false and is written on every exit path, so after each showing it reflects how that
     * showing ended.
     */
    private boolean                cancelled;

    public EditXMLDiffOptionsDialog(Frame owner, boolean modal)
            throws HeadlessException {
        super(owner, modal);
        initComponents();
        setMinimumSize(minimumSize);
        setSize(minimumSize);
        // Placed after sizing so that centering over the owner uses the final size.
        setLocationRelativeTo(owner);
    }

    private void initComponents() {
        editorPanel.setAllowNonXMLTextDiff(false);
        editorPanel.setShowUsePropertyTab(false);
        add(editorPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okButton = new JButton(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.TextEditorDialog.str.0",new String[] {}));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                cancelled = false;
                // Disposing ends a modal setVisible call, so control returns to the caller, which
                // then reads isCancelled.
                dispose();
            }
        });
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributeDialog.str.0",new String[] {}));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                cancelled = true;
                dispose();
            }
        });
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // The Escape key acts exactly like the Cancel button.
        com.obvelor.lisa.swing.common.Utils.registerEscapeKeyAction(this, "closeIgnoredNodesEditorDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                cancelled = true;
                dispose();
            }
        });
        // Closing the window is a cancel too.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Only the flag is set here; closing the window is left to the dialog's default
                // close handling.
                cancelled = true;
            }
        });
    }

    public void setXMLDiffOptions(XMLDiffOptions xmlDiffOptions) {
        editorPanel.setXMLDiffOptions(xmlDiffOptions);
    }

    public XMLDiffOptions getXMLDiffOptions() {
        return editorPanel.getXMLDiffOptions();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
