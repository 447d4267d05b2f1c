package com.obvelor.lisa.gui;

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
}
