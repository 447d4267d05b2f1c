package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ParameterPanel;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Editor of a data set whose settings are a parameter list: the name, the step at the end of
 * the data, local and random reading, and the parameters.
 */
public class DefaultDataSetEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.DefaultDataSetEditor";

	/** bound on the first display */
	private DataSetController ctr;
	private JTextField nameTF;
	private NodeListDropdown atEnd;
	private JCheckBox local;
	private JCheckBox random;
	private ParameterPanel paramPanel;

	private void setup() {
		ctr = (DataSetController)getController();
		nameTF = new ITKOTextField(30);
		atEnd = new NodeListDropdown(true, true);
		local = new JCheckBox(ModuleLegacy.resources.get("editor.dataset.localL"));
		random = new JCheckBox(ModuleLegacy.resources.get("editor.dataset.randomL"));
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.dataset.nameL"), nameTF);
		gp.add(ModuleLegacy.resources.get("editor.dataset.atendL"), atEnd);
		gp.add(local);
		gp.add(random);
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
		nameTF.setText(StrUtil.safeString(ctr.getName()));
		TestCaseInfo tci = ctr.getTestCase();
		if (tci != null)
			atEnd.setList(tci.getNodes());
		atEnd.setCurrentNodeName(ctr.getAtend());
		local.setSelected(ctr.isLocal());
		random.setSelected(ctr.isRandom());
		paramPanel.setParameterList(ctr.getParameters());
	}

	public String isEditorValid() {
		if (StrUtil.isEmpty(nameTF.getText()))
			return ModuleLegacy.resources.get("editor.dataset.needNameMsg");
		return paramPanel.isEditorValid();
	}

	public void save() {
		ctr.setName(nameTF.getText().trim());
		ctr.setAtend(atEnd.getCurrentNodeName());
		ctr.setLocal(local.isSelected());
		ctr.setRandom(random.isSelected());
		paramPanel.save();
	}
}
