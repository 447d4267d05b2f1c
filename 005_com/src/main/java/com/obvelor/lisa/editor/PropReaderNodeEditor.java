package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.PropReaderNode;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.nio.charset.Charset;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Editor of the property file reading step: the file, its format and charset, and the step to
 * go to on error.
 */
public class PropReaderNodeEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.PropReaderNodeEditor";

	/** bound on the first display */
	private PropReaderNodeController ctr;
	private JTextField fileTF;
	private JComboBox<String> typeCB;
	private CharsetComboBox charset;
	private NodeListDropdown onError;

	private void setup() {
		ctr = (PropReaderNodeController)getController();
		fileTF = new ITKOTextField(30);
		typeCB = new JComboBox<String>(new String[] {PropReaderNode.FILE_TYPE_PROPS, PropReaderNode.FILE_TYPE_XML});
		charset = new CharsetComboBox();
		onError = new NodeListDropdown(false, true, true);
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.filenoded.fileL"), fileTF);
		gp.add(ModuleLegacy.resources.get("editor.propreader.typeL"), typeCB);
		gp.add(ModuleLegacy.resources.get("editor.propreader.charsetL"), charset);
		gp.add(ModuleLegacy.resources.get("editor.filenoded.onfailL"), onError);
		setLayout(new BorderLayout());
		add(gp.getPanel(), BorderLayout.NORTH);
	}

	public void display() {
		if (fileTF == null)
			setup();
		PropReaderNode n = ctr.getStep();
		fileTF.setText(StrUtil.safeString(n.getFileName()));
		typeCB.setSelectedItem(StrUtil.isEmpty(n.getFileType()) ? PropReaderNode.FILE_TYPE_PROPS : n.getFileType());
		charset.setSelectedItem(n.getCharset() == null ? StreamHelp.getCharset(null) : n.getCharset());
		onError.setList(ctr.getTestCaseInfo().getNodes());
		onError.setCurrentNodeName(n.getOnError());
	}

	public String isEditorValid() {
		if (StrUtil.isEmpty(fileTF.getText()))
			return ModuleLegacy.resources.get("editor.filenoded.needlocationMsg");
		if (StrUtil.isEmpty(onError.getCurrentNodeName()))
			return ModuleLegacy.resources.get("editor.filenoded.needErrNodeErr");
		return null;
	}

	public void save() {
		PropReaderNode n = ctr.getStep();
		n.setFileName(fileTF.getText());
		n.setFileType((String)typeCB.getSelectedItem());
		Object cs = charset.getSelectedItem();
		if (cs instanceof Charset)
			n.setCharset((Charset)cs);
		n.setOnError(onError.getCurrentNodeName());
	}
}
