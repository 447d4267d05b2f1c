/*
 * Editor for the workflow-control filter; it only reports itself as compact and exposes its own
 * qualified class name as a string.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.DefaultFilterEditor;

public class MessagingVSERespWorkflowControlFilterEditor extends DefaultFilterEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlFilterEditor";

	public boolean isEditorCompact() {
		return true;
	}
}
