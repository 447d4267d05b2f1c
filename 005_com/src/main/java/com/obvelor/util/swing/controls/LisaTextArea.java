package com.obvelor.util.swing.controls;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text area in the field font of the editors, wrapping at word boundaries.
 */
public class LisaTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	private JScrollPane scrollPane;

	public LisaTextArea() {
		this(0, 0);
	}

	public LisaTextArea(int rows, int columns) {
		super(rows, columns);
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	public LisaTextArea(String text, int rows, int columns) {
		this(rows, columns);
		setText(text);
	}

	/** The scroll pane showing this text area, made on first call; the same one on later calls. */
	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(this);
		}
		return scrollPane;
	}
}
