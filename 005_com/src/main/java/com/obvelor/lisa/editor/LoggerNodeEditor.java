package com.obvelor.lisa.editor;

import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

/**
 * Editor of the log message step: the message (which may hold {{property}} references).
 */
public class LoggerNodeEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.LoggerNodeEditor";

	/** bound on the first display */
	private LoggerNodeController ctr;
	private LisaTextArea logTA;

	private void setup() {
		ctr = (LoggerNodeController)getController();
		logTA = new LisaTextArea(10, 50);
		JScrollPane sp = new JScrollPane(logTA);
		sp.setBorder(Borders.createGroupBox(ctr.getEditorName()));
		setLayout(new BorderLayout());
		add(sp, BorderLayout.CENTER);
	}

	public void display() {
		if (logTA == null)
			setup();
		logTA.setText(StrUtil.safeString(ctr.getStep().getExtendedLog()));
		logTA.setCaretPosition(0);
	}

	public String isEditorValid() {
		return null;
	}

	public void save() {
		ctr.getStep().setExtendedLog(logTA.getText());
	}
}
