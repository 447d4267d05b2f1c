package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ParameterPanel;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Editor of a filter whose settings are its parameter list: the property holding the value to
 * filter on top, the parameters below.
 */
public class DefaultFilterEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.DefaultFilterEditor";

	/** bound on the first display */
	private FilterController ctr;
	private JTextField valueToFilterTF;
	private ParameterPanel paramPanel;

	private void setup() {
		ctr = (FilterController)getController();
		valueToFilterTF = new ITKOTextField(30);
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.filter.valuetofilterL"), valueToFilterTF);
		paramPanel = new ParameterPanel();
		JScrollPane sp = new JScrollPane(paramPanel);
		sp.setBorder(Borders.createGroupBox(ctr.getTypeName()));
		setLayout(new BorderLayout());
		add(gp.getPanel(), BorderLayout.NORTH);
		add(sp, BorderLayout.CENTER);
	}

	public void display() {
		if (paramPanel == null)
			setup();
		String key = ctr.getValueToFilterPropKey();
		valueToFilterTF.setText(key == null ? "" : key);
		paramPanel.setParameterList(ctr.getParameters());
	}

	public String isEditorValid() {
		return paramPanel.isEditorValid();
	}

	public void save() {
		String key = valueToFilterTF.getText().trim();
		ctr.setValueToFilterPropKey(key.length() == 0 ? null : key);
		paramPanel.save();
	}
}
