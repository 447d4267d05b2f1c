package com.obvelor.lisa.xml.dataset;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Tab of the XML data set editor that shows the directory the data set rows are stored in.
 */
public class AdvancedSettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField directoryField = new JTextField();

    public AdvancedSettingsPanel() {
        super(new BorderLayout(5, 0));
        setBorder(new EmptyBorder(5, 5, 5, 5));
        directoryField.setEditable(false);
        add(directoryField, BorderLayout.CENTER);
    }

    /**
     * Shows the directory of the data set.
     */
    public void setDirectoryPath(String directoryPath) {
        directoryField.setText(directoryPath == null ? "" : directoryPath);
    }

    public String getDirectoryPath() {
        return directoryField.getText();
    }
}
