package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;

import java.io.File;

/**
 * MAR info panel with the archive's main asset and its configuration.
 */
public abstract class BaseMARInfoPanel extends MARInfoPanel {

	private static final long serialVersionUID = 1L;

	private final ProjectAssetComboBox primaryAsset;
	private final ProjectAssetComboBox configuration = new ProjectAssetComboBox(ProjectManager.CONFIG_FILE_EXTENSION);

	protected BaseMARInfoPanel(Project project, File primaryAssetFile) {
		super(project);
		String name = primaryAssetFile.getName();
		int dot = name.lastIndexOf('.');
		primaryAsset = new ProjectAssetComboBox(dot < 0 ? "" : name.substring(dot));
		primaryAsset.setSelectedFileName(primaryAssetFile.getAbsolutePath());
		if (project != null && project.getActiveConfig() != null)
			configuration.setSelectedFileName(project.getActiveConfig().getLocation());
		add(new LisaLabel(ModuleCore.resources.get(getPrimaryAssetLabelKey(), new String[0])),
			"name = 'paLabel'; w = max(w, cfgLabel.w); h = max(h, pa.h)");
		add(primaryAsset, "name = 'pa'; x = paLabel.rx + 4; h = paLabel.h; place: rx = parent.rx");
		add(new LisaLabel(ModuleLegacy.resources.get("mar.create.config")),
			"name = 'cfgLabel'; y = paLabel.by + 4; w = paLabel.w; h = max(h, cfg.h)");
		add(configuration, "name = 'cfg'; x = cfgLabel.rx + 4; y = cfgLabel.y; h = cfgLabel.h; place: rx = parent.rx");
	}

	/** Resource key of the label of the main asset. */
	protected abstract String getPrimaryAssetLabelKey();

	protected String getPrimaryAssetName() {
		return primaryAsset.getSelectedFileName();
	}

	/** The configuration file, or null for none. */
	protected String getConfigurationName() {
		return configuration.getSelectedFileName();
	}

	public void display(ModelArchiveInfo marInfo) {
		primaryAsset.setSelectedFileName(asFileName(marInfo.getPrimaryAsset()));
		configuration.setSelectedFileName(asFileName(marInfo.getDeploymentParameter(ModelArchiveInfo.CONFIGURATION)));
	}

	public String isEditorValid() {
		if (StrUtil.isEmpty(getPrimaryAssetName()))
			return ModuleCore.resources.get(getPrimaryAssetLabelKey(), new String[0]);
		return null;
	}

	boolean hasChanged(ModelArchiveInfo marInfo) {
		return hasChanged(marInfo, ModelArchiveInfo.PRIMARY_ASSET, asAsset(getPrimaryAssetName()))
			|| hasChanged(marInfo, ModelArchiveInfo.CONFIGURATION, asAsset(getConfigurationName()));
	}

	public void save(ModelArchiveInfo marInfo) {
		marInfo.setType(getMARInfoType());
		marInfo.setDeploymentParameter(ModelArchiveInfo.PRIMARY_ASSET, asAsset(getPrimaryAssetName()));
		marInfo.setDeploymentParameter(ModelArchiveInfo.CONFIGURATION, asAsset(getConfigurationName()));
	}

	/** A file as an asset of the project. */
	protected String asAsset(String fileName) {
		return StrUtil.isEmpty(fileName) || project == null ? fileName : ModelArchiveUtils.asAsset(project, new File(fileName));
	}

	/** The file of an asset of the project. */
	protected String asFileName(String asset) {
		return StrUtil.isEmpty(asset) || project == null ? asset : ModelArchiveUtils.asFile(project, asset).getAbsolutePath();
	}
}
