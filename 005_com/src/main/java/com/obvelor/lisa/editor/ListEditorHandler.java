package com.obvelor.lisa.editor;

/**
 * What a {@link ListEditor} asks of the editor beside its list.
 */
public interface ListEditorHandler {

	/** Shows the element in the editor. */
	void displayInEditor(Object o);

	/** @return the text shown for the element in the list */
	String makeLE(Object o);

	/** @return a new element to add */
	Object newOne();

	/** @return null when the editor's input is valid, else the problem */
	String isEditorValid();

	/** Writes the editor's input into the element. */
	void saveFromEditor(Object o);
}
