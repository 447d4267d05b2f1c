package com.obvelor.lisa.editor;

import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

/**
 * Editor of a companion whose settings are a parameter list.
 */
public class SimpleCompanionEditor extends CustomCompanionEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.SimpleCompanionEditor";

	/** bound on the first display */
	private CompanionController ctr;
	private ParameterPanel paramPanel;

	private void setup() {
		ctr = (CompanionController)getController();
		paramPanel = new ParameterPanel();
		JScrollPane sp = new JScrollPane(paramPanel);
		sp.setBorder(Borders.createGroupBox(ctr.getTypeName()));
		setLayout(new BorderLayout());
		add(sp, BorderLayout.CENTER);
	}

	public void display() {
		if (paramPanel == null)
			setup();
		Object p = ctr.getCustomParameters();
		paramPanel.setParameterList(p instanceof ParameterList ? (ParameterList)p : null);
	}

	public String isEditorValid() {
		return paramPanel.isEditorValid();
	}

	public void save() {
		paramPanel.save();
	}
}
