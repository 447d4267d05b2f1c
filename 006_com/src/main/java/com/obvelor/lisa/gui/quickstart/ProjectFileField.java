package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Project;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The name of a file to create in a directory of the open project.
 */
class ProjectFileField extends JPanel {

    private static final long serialVersionUID = 1L;

    private String directory;
    private final String extension;
    private final JTextField nameField = new JTextField(20);

    ProjectFileField(String directory, String extension, boolean opaque) {
        super(new BorderLayout(4, 0));
        this.directory = directory;
        this.extension = extension;
        setOpaque(opaque);
        add(new JLabel("Name"), BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
        add(new JLabel(extension), BorderLayout.EAST);
    }

    void setDirectory(String directory) {
        this.directory = directory;
    }

    JTextField getNameField() {
        return nameField;
    }

    /** @return the file in the open project, or a file relative to the directory without one */
    File getSpecifiedFile() {
        Project project = LisaFrame.getLisaMainPanel() == null ? null : LisaFrame.getLisaMainPanel().getCurrentProject();
        File dir = project == null ? new File(directory) : new File(project.getProjectDir(), directory);
        return new File(dir, nameField.getText().trim() + extension);
    }
}
