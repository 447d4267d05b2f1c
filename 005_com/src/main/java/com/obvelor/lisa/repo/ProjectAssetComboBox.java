package com.obvelor.lisa.repo;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Lists the files of the open project with one extension (directories when the extension is
 * null), shown relative to the project; the selection is handed out as a project property string.
 */
public class ProjectAssetComboBox extends JComboBox<String> {

    private static final long serialVersionUID = 1L;

    private final String extension;

    public ProjectAssetComboBox(String extension) {
        this.extension = extension;
        setEditable(true);
        refresh();
    }

    /** The service images of the open project. */
    public static ProjectAssetComboBox createVSIsCB() {
        return new ProjectAssetComboBox(ProjectManager.VSI_FILE_EXTENSION);
    }

    /** Reloads the files of the open project, keeping the selection. */
    public void refresh() {
        Object selected = getSelectedItem();
        removeAllItems();
        File root = getProjectRoot();
        if (root != null) {
            List<String> found = new ArrayList<String>();
            collect(root, root, found);
            for (String s : found) {
                addItem(s);
            }
        }
        setSelectedItem(selected);
    }

    private void collect(File root, File dir, List<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            boolean isDir = f.isDirectory();
            if (extension == null ? isDir : (!isDir && f.getName().endsWith(extension))) {
                found.add(root.toURI().relativize(f.toURI()).getPath());
            }
            if (isDir && !f.getName().startsWith(".")) {
                collect(root, f, found);
            }
        }
    }

    private static File getProjectRoot() {
        Project project = LisaFrame.getLisaMainPanel() == null ? null : LisaFrame.getLisaMainPanel().getCurrentProject();
        return project == null ? null : project.getProjectDir();
    }

    /** @return the selected file as a project property string, or null */
    public String getSelectedAsset() {
        String name = getSelectedFileName();
        if (name == null) {
            return null;
        }
        File root = getProjectRoot();
        return root == null ? name : ProjectManager.convertPathToPropertyString(name, root.getAbsolutePath());
    }

    /** @return the absolute path of the selected file, or null */
    public String getSelectedFileName() {
        Object sel = getSelectedItem();
        if (sel == null || StrUtil.isEmpty(sel.toString())) {
            return null;
        }
        File root = getProjectRoot();
        String path = ProjectManager.convertPropertyStringToPath(sel.toString(), root == null ? null : root.getAbsolutePath());
        File f = new File(path);
        return f.isAbsolute() || root == null ? f.getPath() : new File(root, path).getAbsolutePath();
    }

    /** Selects a file given by path or by project property string. */
    public void setSelectedFileName(String fileName) {
        if (StrUtil.isEmpty(fileName)) {
            setSelectedItem(null);
            return;
        }
        File root = getProjectRoot();
        String path = ProjectManager.convertPropertyStringToPath(fileName, root == null ? null : root.getAbsolutePath());
        File f = new File(path);
        setSelectedItem(root != null && f.isAbsolute() ? root.toURI().relativize(f.toURI()).getPath() : path);
    }
}
