package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Project;

import java.io.File;

/**
 * MAR info panel of a test suite: the suite and its configuration.
 */
public final class SuiteMARInfoPanel extends BaseMARInfoPanel {

	private static final long serialVersionUID = 1L;

	public SuiteMARInfoPanel(Project project, File suiteFile) {
		super(project, suiteFile);
	}

	protected ModelArchiveInfoType getMARInfoType() {
		return ModelArchiveInfoType.SUITE;
	}

	protected String getPrimaryAssetLabelKey() {
		return "mar.suite.suite";
	}

	public ModelArchiveInfo createMARInfo() {
		return ModelArchiveInfo.createSuiteMARInfo(getPrimaryAssetName(), getConfigurationName());
	}
}
