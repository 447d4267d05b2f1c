package com.obvelor.lisa.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The border of scroll panes under the Metal look and feel: a one pixel line in the control shadow
 * colour.
 */
class MetalSPBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(MetalLookAndFeel.getControlDarkShadow());
		g.drawRect(x, y, w - 1, h - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(1, 1, 1, 1);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(1, 1, 1, 1);
		return insets;
	}
}
