package com.obvelor.util.swing.controls;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Label whose preferred width never exceeds a limit (longer text is cut off by the label), with
 * the full text as its tool tip.
 */
public class MaxPreferredWidthLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private final int maxWidth;

	public MaxPreferredWidthLabel(int maxWidth) {
		this("", maxWidth);
	}

	public MaxPreferredWidthLabel(String text, int maxWidth) {
		super(text);
		this.maxWidth = maxWidth;
		setToolTipText(text == null || text.length() == 0 ? null : text);
	}

	public void setText(String text) {
		super.setText(text);
		setToolTipText(text == null || text.length() == 0 ? null : text);
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d.width > maxWidth)
			d = new Dimension(maxWidth, d.height);
		return d;
	}
}
