package com.obvelor.lisa.editor;

import javax.swing.JTextArea;

/**
 * Read-only text shown over several lines, wrapped at word boundaries.
 */
public class MultiLineDisplay extends JTextArea {

	private static final long serialVersionUID = 1L;

	public MultiLineDisplay(String text) {
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
	}
}
