package com.obvelor.lisa.editor;

/**
 * Told by a step drop-down when an entry is chosen, and asked for the text of an entry.
 */
public interface NodeDropdownCallback {

	/** An entry was chosen. */
	void newItemSelected(Object o);

	/** The text shown for an entry. */
	String makeLE(Object o);
}
