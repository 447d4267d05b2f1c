package com.obvelor.util.swing;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Standard borders of the editors and panels.
 */
public class Borders {

	private Borders() {
	}

	/**
	 * A titled etched box with a small inner gap.
	 * @param title title, or null/empty for an untitled box
	 */
	public static Border createGroupBox(String title) {
		return createGroupBox(title, 3, 3, 3, 3);
	}

	/**
	 * A titled etched box with the given inner gap.
	 */
	public static Border createGroupBox(String title, int top, int left, int bottom, int right) {
		Border outer = (title == null || title.length() == 0)
			? BorderFactory.createEtchedBorder()
			: BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title);
		return BorderFactory.createCompoundBorder(outer, BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	/**
	 * The empty margin around a whole panel.
	 */
	public static Border createOuterBox() {
		return BorderFactory.createEmptyBorder(5, 5, 5, 5);
	}
}
