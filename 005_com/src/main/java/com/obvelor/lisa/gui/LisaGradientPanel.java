package com.obvelor.lisa.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose background is a vertical gradient, by default in the general theme colours
 * (ClientUtils.generalThemeStart to generalThemeEnd).
 */
public class LisaGradientPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private Color start;
	private Color end;

	public LisaGradientPanel() {
		super();
		setOpaque(false);
	}

	public LisaGradientPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/** A gradient in the given colours. */
	public LisaGradientPanel(Color start, Color end) {
		this();
		this.start = start;
		this.end = end;
	}

	public void setGradientColors(Color start, Color end) {
		this.start = start;
		this.end = end;
		repaint();
	}

	/** the colour at the top of the gradient */
	public void setColor1(Color start) {
		this.start = start;
		repaint();
	}

	/** the colour at the bottom of the gradient */
	public void setColor2(Color end) {
		this.end = end;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Color s = start != null ? start : ClientUtils.generalThemeStart;
		Color e = end != null ? end : ClientUtils.generalThemeEnd;
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			g2.setPaint(new GradientPaint(0, 0, s, 0, getHeight(), e));
			g2.fillRect(0, 0, getWidth(), getHeight());
		} finally {
			g2.dispose();
		}
		super.paintComponent(g);
	}
}
