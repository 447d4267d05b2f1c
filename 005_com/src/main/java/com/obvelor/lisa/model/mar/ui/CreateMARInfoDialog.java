package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how a test, suite or virtual service model is deployed and writes the model archive info
 * into the MARInfos directory of the project.
 */
public class CreateMARInfoDialog {

    public static File createMARInfoFile(String title, Project project, File asset, String mariName) {
        return createMARInfoFile(title, project, asset, mariName, false, null, false);
    }

    public static File createMARInfoFile(String title, Project project, File asset, String mariName, boolean monitor,
                                         String coordServer) {
        return createMARInfoFile(title, project, asset, mariName, monitor, coordServer, false);
    }

    /**
     * @param monitor     whether the archive monitors (runs again and again) rather than runs once
     * @param coordServer the coordinator server or VSE to deploy to, or null
     * @param localVse    whether the model is deployed to the VSE of this workstation
     * @return the written file, or null when the user cancelled or the asset has no archive form
     */
    public static File createMARInfoFile(String title, Project project, File asset, String mariName, boolean monitor,
                                         String coordServer, boolean localVse) {
        String name = asset.getName();
        ProjectAssetComboBox config = new ProjectAssetComboBox(ProjectManager.CONFIG_FILE_EXTENSION);
        if (project.getActiveConfig() != null) {
            config.setSelectedFileName(project.getActiveConfig().getLocation());
        }
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        panel.add(new JLabel(ModuleLegacy.resources.get("mar.create.config")));
        panel.add(config);
        ModelArchiveInfo marInfo;
        if (name.endsWith(ProjectManager.TEST_FILE_EXTENSION)) {
            ProjectAssetComboBox staging = new ProjectAssetComboBox(ProjectManager.STAGING_DOC_FILE_EXTENSION);
            staging.setSelectedFileName(ProjectManager.getInstance().getDefaultStagingDoc());
            panel.add(new JLabel(ModuleLegacy.resources.get("mar.create.stagingdoc")));
            panel.add(staging);
            if (!LisaGuiPanel.makeSimpleDialog(LisaFrame.getInstance(), title, null, panel, null, true)) {
                return null;
            }
            marInfo = TestMariBuilder.newBuilder().testCase(asset.getAbsolutePath()).configFile(config.getSelectedFileName())
                .stagingDoc(staging.getSelectedFileName()).build();
        } else if (name.endsWith(ProjectManager.SUITE_FILE_EXTENSION)) {
            if (!LisaGuiPanel.makeSimpleDialog(LisaFrame.getInstance(), title, null, panel, null, true)) {
                return null;
            }
            marInfo = ModelArchiveInfo.createSuiteMARInfo(asset.getAbsolutePath(), config.getSelectedFileName());
        } else if (name.endsWith(ProjectManager.VSM_FILE_EXTENSION)) {
            JSpinner capacity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
            JSpinner thinkScale = new JSpinner(new SpinnerNumberModel(100, 0, 10000, 10));
            JCheckBox startOnDeploy = new JCheckBox(ModuleLegacy.resources.get("mar.create.startondeploy"), true);
            JCheckBox autoRestart = new JCheckBox(ModuleLegacy.resources.get("mar.create.autorestart"), true);
            panel.add(new JLabel(ModuleLegacy.resources.get("mar.create.capacity")));
            panel.add(capacity);
            panel.add(new JLabel(ModuleLegacy.resources.get("mar.create.thinktime")));
            panel.add(thinkScale);
            panel.add(startOnDeploy);
            panel.add(autoRestart);
            if (!LisaGuiPanel.makeSimpleDialog(LisaFrame.getInstance(), title, null, panel, null, true)) {
                return null;
            }
            marInfo = VSEMariBuilder.newBuilder().configFile(config.getSelectedFileName())
                .capacity(((Number) capacity.getValue()).intValue()).thinkScale(((Number) thinkScale.getValue()).intValue())
                .startOnDeploy(startOnDeploy.isSelected()).autoRestart(autoRestart.isSelected() || monitor)
                .build(asset.getAbsolutePath());
        } else {
            return null;
        }
        if (!StrUtil.isEmpty(coordServer) && !localVse) {
            marInfo.setDeploymentParameter(ModelArchiveInfo.COORD_SERVER_NAME, coordServer);
        }
        File dir = new File(project.getProjectDir(), ProjectManager.MARI_DIR);
        dir.mkdirs();
        File file = new File(dir, mariName);
        marInfo.save(file);
        return file;
    }
}
