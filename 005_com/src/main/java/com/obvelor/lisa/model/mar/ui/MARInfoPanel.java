package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JPanel;

/**
 * Editor of the deployment settings of one kind of model archive (MAR info), laid out by
 * expressions.
 */
public abstract class MARInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** the project the archive is made in */
	protected final Project project;

	protected MARInfoPanel(Project project) {
		super(new ExpressionLayout());
		this.project = project;
	}

	/** The kind of archive the panel edits. */
	protected abstract ModelArchiveInfoType getMARInfoType();

	/** The file of the archive's main asset (test case, suite or model). */
	protected abstract String getPrimaryAssetName();

	/** A new MAR info with the panel's settings. */
	public abstract ModelArchiveInfo createMARInfo();

	/** Show the settings of a MAR info. */
	public abstract void display(ModelArchiveInfo marInfo);

	/** @return why the entries are not valid, or null if they are */
	public abstract String isEditorValid();

	/** Whether the entries differ from the settings of a MAR info. */
	abstract boolean hasChanged(ModelArchiveInfo marInfo);

	/** Put the entries into a MAR info. */
	public abstract void save(ModelArchiveInfo marInfo);

	/** Whether a deployment parameter differs from a value (a missing one reads as empty). */
	static boolean hasChanged(ModelArchiveInfo marInfo, String name, String value) {
		return !StrUtil.safeString(marInfo.getDeploymentParameter(name)).equals(StrUtil.safeString(value));
	}
}
