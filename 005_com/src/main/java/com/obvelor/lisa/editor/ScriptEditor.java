package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Edits a script; property references in it are resolved against the state of the test being
 * edited.
 */
public class ScriptEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final NetBeansEditorPanel editor = new NetBeansEditorPanel(EditorType.BEANSHELL);

	public ScriptEditor(TestExec testExec) {
		super(new BorderLayout());
		add(editor, BorderLayout.CENTER);
		setTestExec(testExec);
	}

	public void setTestExec(TestExec testExec) {
		editor.setStateParser(testExec == null ? null : testExec.getStateParser());
	}

	public void setScript(String script) {
		editor.setText(StrUtil.safeString(script));
	}

	public String getScript() {
		return editor.getText();
	}

	/**
	 * @return the text editor (a {@link NetBeansEditorPanel})
	 */
	public Component getEditorComponent() {
		return editor;
	}
}
