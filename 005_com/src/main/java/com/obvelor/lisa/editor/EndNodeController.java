package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.lisa.test.TestNode;

/**
 * Controller of a step that ends the test (the normal end step, and other end-type steps that
 * name it). Such a step has no settings to edit.
 */
public class EndNodeController extends StepDelegateController<TestNode> {

	public static final String CLASS = "com.obvelor.lisa.editor.EndNodeController";

	@Override
	protected TestNode createImpl() {
		return new NormalEnd();
	}

	public String getEditorName() {
		return getStep().getClass().getSimpleName();
	}

	public CustomEditor makeEditor() {
		return new EndNodeEditor();
	}

	public boolean isNodeEndType() {
		return true;
	}
}
