package com.obvelor.util.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The colours a node of a graph is drawn in, one set per {@link NodeState}: background, border and
 * its stroke, text, and the gradient of the title bar.
 */
public final class NodeTheme {

	private static final Map<NodeState, NodeTheme> THEMES = new EnumMap<NodeState, NodeTheme>(NodeState.class);

	static {
		THEMES.put(NodeState.NORMAL, new NodeTheme(new Color(0xFF, 0xFF, 0xFF), new Color(0x5A, 0x7E, 0xA8), Color.BLACK, new Color(0xC9, 0xDA, 0xEE),
				new Color(0x9C, 0xB8, 0xDA), 1f));
		THEMES.put(NodeState.SELECTED, new NodeTheme(new Color(0xFF, 0xF8, 0xE1), new Color(0xE0, 0x8A, 0x00), Color.BLACK, new Color(0xFF, 0xE0, 0xA3),
				new Color(0xF5, 0xB9, 0x4A), 2f));
		THEMES.put(NodeState.DISABLED, new NodeTheme(new Color(0xF2, 0xF2, 0xF2), new Color(0xA0, 0xA0, 0xA0), new Color(0x80, 0x80, 0x80),
				new Color(0xE4, 0xE4, 0xE4), new Color(0xC8, 0xC8, 0xC8), 1f));
		THEMES.put(NodeState.COLLAPSED, new NodeTheme(new Color(0xEE, 0xF3, 0xF9), new Color(0x5A, 0x7E, 0xA8), Color.BLACK, new Color(0xB5, 0xCB, 0xE5),
				new Color(0x86, 0xA6, 0xCC), 1f));
	}

	private final Color background;
	private final Color border;
	private final Color foreground;
	private final Color titleTop;
	private final Color titleBottom;
	private final Stroke stroke;
	private final Map<Integer, BufferedImage> titleImages = new HashMap<Integer, BufferedImage>();

	private NodeTheme(Color background, Color border, Color foreground, Color titleTop, Color titleBottom, float strokeWidth) {
		this.background = background;
		this.border = border;
		this.foreground = foreground;
		this.titleTop = titleTop;
		this.titleBottom = titleBottom;
		this.stroke = new BasicStroke(strokeWidth);
	}

	/** the theme of a state */
	public static NodeTheme getTheme(NodeState state) {
		return THEMES.get(state == null ? NodeState.NORMAL : state);
	}

	public Color getBackground() {
		return background;
	}

	public Color getBorder() {
		return border;
	}

	public Color getForeground() {
		return foreground;
	}

	public Stroke getStroke() {
		return stroke;
	}

	/** The title bar's gradient, one pixel wide (to be stretched), of the given height. */
	public synchronized BufferedImage getTitleImage(int height) {
		int h = Math.max(1, height);
		BufferedImage img = titleImages.get(Integer.valueOf(h));
		if (img == null) {
			img = new BufferedImage(1, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setPaint(new GradientPaint(0, 0, titleTop, 0, h, titleBottom));
			g.fillRect(0, 0, 1, h);
			g.dispose();
			titleImages.put(Integer.valueOf(h), img);
		}
		return img;
	}
}
