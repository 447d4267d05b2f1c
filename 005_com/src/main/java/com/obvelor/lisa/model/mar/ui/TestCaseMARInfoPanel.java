package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.controls.LisaLabel;

import java.io.File;

/**
 * MAR info panel of a test case: the test case, its configuration and staging document.
 */
public final class TestCaseMARInfoPanel extends BaseMARInfoPanel {

	private static final long serialVersionUID = 1L;

	private final ProjectAssetComboBox stagingDoc = new ProjectAssetComboBox(ProjectManager.STAGING_DOC_FILE_EXTENSION);

	public TestCaseMARInfoPanel(Project project, File testCaseFile) {
		super(project, testCaseFile);
		stagingDoc.setSelectedFileName(ProjectManager.getInstance().getDefaultStagingDoc());
		add(new LisaLabel(ModuleLegacy.resources.get("mar.create.stagingdoc")),
			"name = 'sdLabel'; y = cfgLabel.by + 4; w = paLabel.w; h = max(h, sd.h)");
		add(stagingDoc, "name = 'sd'; x = sdLabel.rx + 4; y = sdLabel.y; h = sdLabel.h; place: rx = parent.rx");
	}

	protected ModelArchiveInfoType getMARInfoType() {
		return ModelArchiveInfoType.TEST;
	}

	protected String getPrimaryAssetLabelKey() {
		return "mar.tc.test";
	}

	public ModelArchiveInfo createMARInfo() {
		return TestMariBuilder.newBuilder().testCase(getPrimaryAssetName()).configFile(getConfigurationName())
			.stagingDoc(stagingDoc.getSelectedFileName()).build();
	}

	public void display(ModelArchiveInfo marInfo) {
		super.display(marInfo);
		stagingDoc.setSelectedFileName(asFileName(marInfo.getDeploymentParameter(ModelArchiveInfo.STAGING_DOCUMENT)));
	}

	boolean hasChanged(ModelArchiveInfo marInfo) {
		return super.hasChanged(marInfo)
			|| hasChanged(marInfo, ModelArchiveInfo.STAGING_DOCUMENT, asAsset(stagingDoc.getSelectedFileName()));
	}

	public void save(ModelArchiveInfo marInfo) {
		super.save(marInfo);
		marInfo.setDeploymentParameter(ModelArchiveInfo.STAGING_DOCUMENT, asAsset(stagingDoc.getSelectedFileName()));
	}
}
