package com.obvelor.lisa.editor;

import java.awt.GridLayout;

/**
 * Editor of a companion that has no settings: it only names the companion.
 */
public class FailTestCaseCompanionEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public void display() {
		removeAll();
		setLayout(new GridLayout(1, 1));
		add(new MultiLineDisplay(((CompanionController) getController()).getTypeName()));
	}

	public void save() {
	}

	public String isEditorValid() {
		return null;
	}
}
