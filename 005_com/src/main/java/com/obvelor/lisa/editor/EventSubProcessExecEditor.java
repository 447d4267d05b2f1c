package com.obvelor.lisa.editor;

import com.obvelor.lisa.utils.ExecSubProcessController;
import com.obvelor.lisa.utils.ExecSubProcessEditor;
import com.obvelor.lisa.utils.ExecSubProcessNode;

/**
 * Edits the sub process a companion runs on events: the sub process step is edited as such a
 * step of the companion's test case, and the edits are saved into it.
 */
public class EventSubProcessExecEditor extends ExecSubProcessEditor {

	private static final long serialVersionUID = 1L;

	public EventSubProcessExecEditor(ExecSubProcessNode node, CompanionController ci) {
		ExecSubProcessController step = new ExecSubProcessController();
		step.migrate(node);
		step.setEditorTarget(ci.getTestCase(), null);
		setController(step);
	}
}
