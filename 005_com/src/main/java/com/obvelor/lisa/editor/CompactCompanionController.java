package com.obvelor.lisa.editor;

/**
 * Controller of a companion whose editor is small enough to show inline.
 */
public class CompactCompanionController extends CompanionController {

	public static final String CLASS = "com.obvelor.lisa.editor.CompactCompanionController";

	public boolean isEditorCompact() {
		return true;
	}
}
