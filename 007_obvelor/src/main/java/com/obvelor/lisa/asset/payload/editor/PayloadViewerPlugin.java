package com.obvelor.lisa.asset.payload.editor;

import javax.swing.JComponent;

/**
 * Shows a payload (or parameter) read-only.
 */
public interface PayloadViewerPlugin {

	/**
	 * @param darkBackground whether the component is placed on a dark background.
	 * @return the component showing the value.
	 */
	JComponent getComponent(boolean darkBackground);

	/**
	 * @return true when the component fits in one row of a grid (the default); false when it needs
	 *         a panel of its own.
	 */
	default boolean isEditorCompact() {
		return true;
	}
}
