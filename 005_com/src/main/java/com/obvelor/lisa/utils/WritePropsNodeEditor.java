package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor of the write-properties-to-file step: the file, its encoding, byte order mark, delimiter
 * and line end, and the columns (name and property expression) of the row.
 */
public class WritePropsNodeEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.utils.WritePropsNodeEditor";

	private WritePropsNodeController ctr;
	private JTextField fileTF, encodingTF, delimTF;
	private JCheckBox bomCB;
	private JComboBox<WritePropsNode.LineEnd> lineEndCB;
	private ParametersJTablePanel props;

	private void setup() {
		ctr = (WritePropsNodeController)getController();
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		p.add(new JLabel(ModuleCore.resources.get("step.WritePropsNode.file")));
		p.add(fileTF = new JTextField(40));
		p.add(new JLabel(ModuleCore.resources.get("step.WritePropsNode.encoding")));
		p.add(encodingTF = new JTextField(10));
		p.add(new JLabel(ModuleCore.resources.get("step.WritePropsNode.delim")));
		p.add(delimTF = new JTextField(4));
		p.add(new JLabel(ModuleCore.resources.get("step.WritePropsNode.lineEnd")));
		p.add(lineEndCB = new JComboBox<>(WritePropsNode.LineEnd.values()));
		p.add(new JLabel());
		p.add(bomCB = new JCheckBox(ModuleCore.resources.get("step.WritePropsNode.bom")));
		props = new ParametersJTablePanel(false);
		props.setBorder(Borders.createGroupBox(ModuleCore.resources.get("step.WritePropsNode.props")));
		setLayout(new BorderLayout());
		add(p, BorderLayout.NORTH);
		add(props, BorderLayout.CENTER);
	}

	public void display() {
		if (ctr == null)
			setup();
		WritePropsNode n = ctr.getStep();
		fileTF.setText(StrUtil.safeString(n.getFile()));
		encodingTF.setText(StrUtil.safeString(n.getEncoding()));
		delimTF.setText(StrUtil.safeString(n.getDelim()));
		lineEndCB.setSelectedItem(n.getLineEnd());
		bomCB.setSelected(n.isIncludeBOM());
		props.setParameters(n.getProperties());
	}

	public String isEditorValid() {
		return StrUtil.isEmpty(fileTF.getText()) ? ModuleCore.resources.get("step.WritePropsNode.file.missing") : null;
	}

	public void save() {
		props.stopEditing();
		WritePropsNode n = ctr.getStep();
		n.setFile(fileTF.getText().trim());
		n.setEncoding(StrUtil.isEmpty(encodingTF.getText()) ? null : encodingTF.getText().trim());
		n.setDelim(delimTF.getText());
		n.setLineEnd((WritePropsNode.LineEnd)lineEndCB.getSelectedItem());
		n.setIncludeBOM(bomCB.isSelected());
	}
}
