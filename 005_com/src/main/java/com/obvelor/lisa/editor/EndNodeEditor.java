package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.TestNode;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Editor of an end-type step: it has no settings, so it only shows the step's type.
 */
public class EndNodeEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.EndNodeEditor";

	private JLabel typeLabel;

	public void display() {
		if (typeLabel == null) {
			typeLabel = new JLabel();
			setLayout(new BorderLayout());
			add(typeLabel, BorderLayout.NORTH);
		}
		TestNode n = ((EndNodeController)getController()).getStep();
		String t;
		try {
			t = n.getTypeName();
		} catch (Exception e) {
			t = n.getClass().getSimpleName();
		}
		typeLabel.setText(t);
	}

	public String isEditorValid() {
		return null;
	}

	public void save() {
	}
}
