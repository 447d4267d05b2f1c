package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.test.PropReaderNode;
import com.obvelor.lisa.test.StepConnection;

import java.util.Collection;

/**
 * Controller of the step that reads properties from a file.
 */
public class PropReaderNodeController extends StepDelegateController<PropReaderNode> {

	public static final String CLASS = "com.obvelor.lisa.editor.PropReaderNodeController";

	protected PropReaderNode createImpl() {
		PropReaderNode n = new PropReaderNode();
		n.setFileType(PropReaderNode.FILE_TYPE_PROPS);
		n.setOnError("abort");
		return n;
	}

	public String getEditorName() {
		return getStep().getTypeName();
	}

	public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
		StepConnection.onError(getName(), getStep().getOnError(), this, stepConnections);
	}

	public void stepNameChanged(String oldName, String newName) {
		super.stepNameChanged(oldName, newName);
		if (oldName != null && oldName.equals(getStep().getOnError()))
			getStep().setOnError(newName);
	}

	public CustomEditor makeEditor() {
		return new PropReaderNodeEditor();
	}
}
