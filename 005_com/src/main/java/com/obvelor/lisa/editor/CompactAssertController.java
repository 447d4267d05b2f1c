package com.obvelor.lisa.editor;

/**
 * Controller of an assertion whose editor is small enough to show inline.
 */
public class CompactAssertController extends DefaultAssertController {

	public static final String CLASS = "com.obvelor.lisa.editor.CompactAssertController";

	public boolean isEditorCompact() {
		return true;
	}
}
