package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

import javax.swing.JComponent;

/**
 * An editor that lays itself out in the rows of an editor grid.
 */
public interface SpecPayloadEditorPlugin extends PayloadEditorPlugin {

	/**
	 * Adds the editor's rows to the grid(s) of the manager.
	 */
	void addToGrid(MutableGridManager manager);

	/**
	 * @return a control shown beside the editor's title (e.g. a button), or null (the default).
	 */
	default JComponent getOuterControl(boolean darkBackground) {
		return null;
	}

	/**
	 * @param pro whether the advanced parameters are shown too; editors without advanced parameters
	 *            ignore it.
	 */
	default void setPro(boolean pro) {
	}
}
