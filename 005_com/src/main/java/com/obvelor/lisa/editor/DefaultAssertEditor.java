package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Editor of an assertion whose settings are its custom parameter list: the common assertion
 * settings on top, the parameters below.
 */
public class DefaultAssertEditor extends BaseAssertionEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.DefaultAssertEditor";

	/** bound on the first display */
	private AssertControllerBase ctr;
	private ParameterPanel paramPanel;

	private void setup() {
		ctr = (AssertControllerBase)getController();
		paramPanel = new ParameterPanel();
		JScrollPane sp = new JScrollPane(paramPanel);
		sp.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.resultparamed.attribsT")));
		setLayout(new BorderLayout());
		add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
		add(sp, BorderLayout.CENTER);
		getBaseInfoEditor(ctr).setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
	}

	public void display() {
		if (paramPanel == null)
			setup();
		getBaseInfoEditor(ctr).display();
		paramPanel.setParameterList(ctr.getCustomParameters());
	}

	public String isEditorValid() {
		String message = getBaseInfoEditor(ctr).isEditorValid();
		if (message == null)
			message = paramPanel.isEditorValid();
		return message;
	}

	public void save() {
		getBaseInfoEditor(ctr).save();
		paramPanel.save();
	}
}
