package com.obvelor.lisa.editor;

import java.awt.Font;

/**
 * A {@link MultiLineDisplay} in a fixed width font, for text laid out in columns.
 */
public class FixedWidthMultiLineDisplay extends MultiLineDisplay {

	private static final long serialVersionUID = 1L;

	public FixedWidthMultiLineDisplay(String text) {
		super(text);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
	}
}
