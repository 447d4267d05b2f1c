package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor of the HTTP/HTML request step: URL, POST arguments (encoded form), their content type and
 * the step run on an error.
 */
public class URLTransEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.URLTransEditor";

	private URLTransController ctr;
	private JTextField urlTF, postTF, contentTypeTF, onErrorTF;

	private void setup() {
		ctr = (URLTransController)getController();
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		p.add(new JLabel("URL"));
		p.add(urlTF = new JTextField(40));
		p.add(new JLabel("POST"));
		p.add(postTF = new JTextField(40));
		p.add(new JLabel("Content-Type"));
		p.add(contentTypeTF = new JTextField(40));
		p.add(new JLabel(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.0")));
		p.add(onErrorTF = new JTextField(20));
		p.setBorder(Borders.createGroupBox(ctr.getEditorName()));
		add(p);
	}

	public void display() {
		if (ctr == null)
			setup();
		urlTF.setText(StrUtil.safeString(ctr.getAttribute(URLTransController.URLKEY)));
		ParameterList post = (ParameterList)ctr.getAttribute(URLTransController.POSTKEY);
		postTF.setText(post == null ? "" : post.toEncodedArgumentString());
		contentTypeTF.setText(StrUtil.safeString(ctr.getAttribute(URLTransController.CONTENTTYPEKEY)));
		onErrorTF.setText(StrUtil.safeString(ctr.getAttribute(URLTransController.ONERRORKEY)));
	}

	public String isEditorValid() {
		return StrUtil.isEmpty(urlTF.getText()) ? ModuleCore.resources.get("autogen.editor.URLTransEditor.str.1") : null;
	}

	public void save() {
		ctr.putAttribute(URLTransController.URLKEY, urlTF.getText().trim());
		ctr.putAttribute(URLTransController.POSTKEY, StrUtil.isEmpty(postTF.getText()) ? null : new ParameterList(postTF.getText(), true));
		ctr.putAttribute(URLTransController.CONTENTTYPEKEY, StrUtil.isEmpty(contentTypeTF.getText()) ? null : contentTypeTF.getText());
		ctr.putAttribute(URLTransController.ONERRORKEY, onErrorTF.getText());
		ctr.putAttribute(URLTransController.PARTSKEY, null);
		ctr.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));
	}
}
