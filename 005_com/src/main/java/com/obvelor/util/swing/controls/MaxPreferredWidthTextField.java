package com.obvelor.util.swing.controls;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Text field whose preferred width never exceeds a limit, so a long text does not widen the
 * layout around it (the field scrolls its text instead).
 */
public class MaxPreferredWidthTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	/** The limit used by the no-argument constructor, in pixels. */
	public static final int DEFAULT_MAX_WIDTH = 300;

	private final int maxWidth;

	public MaxPreferredWidthTextField() {
		this(DEFAULT_MAX_WIDTH);
	}

	public MaxPreferredWidthTextField(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d.width > maxWidth)
			d = new Dimension(maxWidth, d.height);
		return d;
	}
}
