package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.test.TestNodeLogger;

/**
 * Controller of the step that writes a message to the log.
 */
public class LoggerNodeController extends StepDelegateController<TestNodeLogger> {

	public static final String CLASS = "com.obvelor.lisa.editor.LoggerNodeController";

	protected TestNodeLogger createImpl() {
		TestNodeLogger n = new TestNodeLogger();
		n.setExtendedLog("");
		return n;
	}

	public String getEditorName() {
		return getStep().getTypeName();
	}

	public CustomEditor makeEditor() {
		return new LoggerNodeEditor();
	}
}
