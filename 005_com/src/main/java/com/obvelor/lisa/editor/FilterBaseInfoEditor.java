package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The setting every filter has: the property whose value is filtered (empty for the step's
 * response). The results shown for the filter are cleared whenever it is displayed again.
 */
public class FilterBaseInfoEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final FilterController ctr;
	private final PrefillCombo propKeyTF;
	private FilterResultsEditor resultsEditor;

	public FilterBaseInfoEditor(FilterController ctr) {
		super(new BorderLayout());
		this.ctr = ctr;
		propKeyTF = CEProperty.makePropertyCombo(ctr.getTestCaseInfo());
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.filter.valuetofilterL"), propKeyTF.getComponent());
		add(gp.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * @return the field of the property whose value is filtered
	 */
	public PrefillCombo getPropKeyTF() {
		return propKeyTF;
	}

	public void setResultsEditor(FilterResultsEditor resultsEditor) {
		this.resultsEditor = resultsEditor;
	}

	public void display() {
		String key = ctr.getValueToFilterPropKey();
		propKeyTF.setText(key == null ? "" : key);
		if (resultsEditor != null)
			resultsEditor.displayFilterResults("");
	}

	public String isEditorValid() {
		return null;
	}

	public void save() {
		String key = propKeyTF.getText().trim();
		ctr.setValueToFilterPropKey(key.length() == 0 ? null : key);
	}
}
