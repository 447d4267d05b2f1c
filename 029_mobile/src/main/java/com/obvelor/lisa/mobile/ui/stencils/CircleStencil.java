package com.obvelor.lisa.mobile.ui.stencils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

/**
 * Paints a circle around a center: its outline in the line color with the given line width, its
 * inside in the fill color. A null color leaves that part out.
 */
public class CircleStencil {

	private final Point center = new Point();
	private int radius;
	private Color lineColor;
	private Color fillColor;
	private int lineWidth;

	public CircleStencil(Point center, int radius, Color lineColor, Color fillColor, int lineWidth) {
		setCenter(center);
		this.radius = radius;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.lineWidth = lineWidth;
	}

	public void setCenter(Point center) {
		this.center.setLocation(center);
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int x = center.x - radius;
			int y = center.y - radius;
			if (fillColor != null) {
				g2.setColor(fillColor);
				g2.fillOval(x, y, 2 * radius, 2 * radius);
			}
			if (lineColor != null) {
				g2.setColor(lineColor);
				g2.setStroke(new BasicStroke(lineWidth));
				g2.drawOval(x, y, 2 * radius, 2 * radius);
			}
		} finally {
			g2.dispose();
		}
	}
}
