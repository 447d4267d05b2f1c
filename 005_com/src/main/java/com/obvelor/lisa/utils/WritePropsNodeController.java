package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.editor.CustomEditor;

/**
 * Controller of the step that writes properties as a row of a delimited file.
 */
public class WritePropsNodeController extends StepDelegateController<WritePropsNode> {

	public static final String CLASS = "com.obvelor.lisa.utils.WritePropsNodeController";

	protected WritePropsNode createImpl() {
		return new WritePropsNode();
	}

	public String getEditorName() {
		return getStep().getTypeName();
	}

	public CustomEditor makeEditor() {
		return new WritePropsNodeEditor();
	}
}
