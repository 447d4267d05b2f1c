package com.obvelor.lisa.mobile.ui.stencils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

/**
 * Paints a wait spinner: count spokes around a center, each starting at the inner radius and
 * as long as the given length. The spoke at the phase gets the start color and the colors fade
 * to the end color along the following spokes, so stepping the phase turns the spinner.
 */
public class SpinnerStencil {

	private final Point center = new Point();
	private final int count;
	private final double radius;
	private final double length;
	private int phase;
	private final Color startColor;
	private final Color endColor;
	private final int lineWidth;

	public SpinnerStencil(Point center, int count, double radius, double length, int phase, Color startColor, Color endColor,
			int lineWidth) {
		setCenter(center);
		this.count = count;
		this.radius = radius;
		this.length = length;
		this.startColor = startColor;
		this.endColor = endColor;
		this.lineWidth = lineWidth;
		setPhase(phase);
	}

	public int getCount() {
		return count;
	}

	public void setCenter(Point center) {
		this.center.setLocation(center);
	}

	public void setPhase(int phase) {
		this.phase = count == 0 ? 0 : ((phase % count) + count) % count;
	}

	public void paint(Graphics g) {
		if (count <= 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < count; i++) {
				// Spoke i is (i - phase) steps behind the leading spoke.
				int behind = ((i - phase) % count + count) % count;
				g2.setColor(mix(startColor, endColor, (double) behind / count));
				double angle = 2 * Math.PI * i / count;
				double cos = Math.cos(angle);
				double sin = Math.sin(angle);
				g2.draw(new Line2D.Double(center.x + radius * cos, center.y + radius * sin,
						center.x + (radius + length) * cos, center.y + (radius + length) * sin));
			}
		} finally {
			g2.dispose();
		}
	}

	private static Color mix(Color from, Color to, double t) {
		if (from == null) {
			return to;
		}
		if (to == null) {
			return from;
		}
		return new Color(
				(int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * t),
				(int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * t),
				(int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * t),
				(int) Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * t));
	}
}
