package com.obvelor.lisa.repo;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The panel of the New Project dialog: the project's name and the folder it is made in (by default
 * the folder of the last new project, else the default projects folder).
 */
public class NewProjectPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField nameTF = new JTextField(30);
    private final JTextField locationTF = new JTextField(30);

    public NewProjectPanel() {
        super(new GridBagLayout());
        String last = (String) LisaPrefs.getPersistentPref(ProjectManager.LAST_PROJECT_PATH_KEY);
        locationTF.setText(StrUtil.isEmpty(last) ? ProjectManager.DEFAULT_PATH_FOR_PROJECTS : last);

        JButton browse = new JButton(ModuleLegacy.resources.getIcon("icon.folder-empty"));
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(locationTF.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                locationTF.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(new JLabel(ModuleLegacy.resources.get("repo.NewProjectPanel.name")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(nameTF, gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        add(new JLabel(ModuleLegacy.resources.get("repo.NewProjectPanel.location")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(locationTF, gbc);
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        add(browse, gbc);
    }

    public String getProjectName() {
        return nameTF.getText().trim();
    }

    public String getProjectLocation() {
        return locationTF.getText().trim();
    }

    /**
     * Asks for the name and folder of a new project and makes it (with its standard folders, default
     * configuration and documents). Asks again after an error.
     *
     * @return the new project, null when cancelled
     */
    public static Project showDialog() {
        NewProjectPanel panel = new NewProjectPanel();
        String title = ModuleLegacy.resources.get("menu.filenew.project");
        while (LisaGuiPanel.makeSimpleDialog(LisaFrame.getMe(), title, null, panel, null, true)) {
            String name = panel.getProjectName();
            String location = panel.getProjectLocation();
            if (StrUtil.isEmpty(name) || StrUtil.isEmpty(location)) {
                continue;
            }
            try {
                Project project = ProjectManager.createNewProject(name, location);
                LisaPrefs.setPersistentPref(ProjectManager.LAST_PROJECT_PATH_KEY, new File(location).getAbsolutePath());
                return project;
            } catch (Exception e) {
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), title, e.getMessage(), e);
            }
        }
        return null;
    }
}
