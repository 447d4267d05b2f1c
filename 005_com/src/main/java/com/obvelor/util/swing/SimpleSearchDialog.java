/*
 * Builds and shows a search prompt, and doSearchDlg returns the entered text, or null on cancel or
 * empty input. The Search button saves the text and case flag into static fields, so every later
 * dialog in the JVM is pre-filled with them, then clears the cancel flag and disposes the dialog;
 * Cancel sets the flag and disposes.
 */
package com.obvelor.util.swing;

import com.obvelor.util.Dependencies;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SimpleSearchDialog extends JDialog {
    private JLabel searchLabel = new JLabel("Search For :");
    private PrefillCombo searchTF = new PrefillCombo("simplesearchdlg", 
        null, Dependencies.getSessionStateObj(), // store in session
        true, null);
    private JCheckBox caseSensitive = new JCheckBox("Case Sensitive");
    private JButton okb = new JButton("Search");
    private JButton cancelb = new JButton("Cancel");
    /**
     * Reads true unless Search was the last button pressed.
     */
    private boolean cancel = false;
    /**
     * Static, so it is shared by all instances and kept for the JVM's lifetime.
     */
    private static String lastSearch = "";
    private static boolean lastCase;
    
    public String doSearchDlg(Component loc) {
        render();
        // Set before showing, so closing the window any way other than the Search button counts as
        // cancel.
        cancel = true;
        SwingMisc.showDialogBox(loc, this, true);
        // Empty text is treated like cancel, so pressing Search with an empty field still yields
        // null.
        if (isCancel() || searchTF.getText().length() == 0) {
            return null;
        }
        return searchTF.getText();
    }
    
    public boolean isCaseSensitive() {
        return caseSensitive.isSelected();
    }
    
    /**
     * Builds the content pane and adds new button listeners on each call, restoring the last
     * search text and case setting into the new layout.
     */
    protected void render() {
        JPanel p = new JPanel(new BorderLayout(10,10));
        JPanel center = new JPanel(new GridBagLayout());
        center.setBorder(Borders.createGroupBox("Search"));
        GridBagHelper.addRow2GB(center, searchLabel, searchTF.getComponent());
        searchTF.setText(lastSearch);
        searchTF.setPreferredAndMinComboWidth(200);
        GridBagHelper.addRow2GB(center, caseSensitive);
        caseSensitive.setSelected(lastCase);
        p.add(center, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(Borders.createGroupBox(null));
        buttons.add(okb);
        okb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Saving only here means only confirmed searches pre-fill the next dialog.
                lastSearch = searchTF.getText();
                lastCase = caseSensitive.isSelected();
                cancel = false;
                dispose();
            }
        });
        buttons.add(cancelb);
        cancelb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel = true;
                dispose();
            }
        });
        p.add(buttons, BorderLayout.SOUTH);
        setContentPane(p);
        ITKODialog.assignEnterEscButtons(p, okb, cancelb);
    }

    public JLabel getSearchLabel() {
        return searchLabel;
    }
    public void setSearchLabel(JLabel lbl) {
        searchLabel = lbl;
    }
    public JButton getOkb() {
        return okb;
    }
    public void setOkb(JButton newOkb) {
        okb = newOkb;
    }
    public JButton getCancelb() {
        return cancelb;
    }
    public void setCancelb(JButton newCancelb) {
        cancelb = newCancelb;
    }
    public boolean isCancel() {
        return cancel;
    }
    public void setCancel(boolean newCancel) {
        cancel = newCancel;
    }
    public String getLastSearch() {
        return lastSearch;
    }
    public void setLastSearch(String newLastSearch) {
        lastSearch = newLastSearch;
    }
    
    /**
     * Shows a dialog with no location component, prints the result or null, and exits.
     */
    public static void main(String[] args) {
        try {
            SimpleSearchDialog dlg = new SimpleSearchDialog();
            String s = dlg.doSearchDlg(null);
            System.out.println("Got back " + (s == null ? "null" : s));
            System.exit(0);
        } catch (Exception ex) {
            System.out.println("Exception " + ex);
        }
    }
}
