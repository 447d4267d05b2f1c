package com.obvelor.lisa.gui;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;

import java.io.File;

/**
 * An editor tab of a file (asset) of the open project: it belongs to the project and is closed with
 * it.
 */
public abstract class ProjectAssetPanel extends LisaGuiPanel {

	private static final long serialVersionUID = 1L;

	public ProjectAssetPanel() {
		super();
	}

	@Override
	public boolean isProjectDependent() {
		return true;
	}

	/**
	 * A file of another project than the open one is not edited: the user is told so and false is
	 * returned. Files outside any project, new files and a workstation without a project pass.
	 */
	protected boolean ensureProperProject(String file) {
		if (file == null || master == null) {
			return true;
		}
		String fileRoot = ProjectManager.getProjectRoot(new File(file).getAbsolutePath());
		Project current = master.getCurrentProject();
		if (fileRoot == null || current == null
			|| new File(fileRoot).getAbsoluteFile().equals(current.getProjectDir().getAbsoluteFile())) {
			return true;
		}
		LisaGuiPanel.errorMsg(this, getAppName(), file + " belongs to the project " + fileRoot
			+ ", open that project to edit it.");
		return false;
	}
}
