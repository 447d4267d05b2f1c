package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.FileNode;

/**
 * Controller of the file reading step.
 */
public class FileNodeController extends AbstractFileNodeController<FileNode> {

	public static final String CLASS = "com.obvelor.lisa.editor.FileNodeController";

	protected FileNode createImpl() {
		return new FileNode();
	}
}
