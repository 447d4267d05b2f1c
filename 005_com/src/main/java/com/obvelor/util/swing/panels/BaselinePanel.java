package com.obvelor.util.swing.panels;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that reports the text baseline of its first child having one, so that layouts aligning
 * on baselines line it up with labels beside it.
 */
public class BaselinePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public BaselinePanel() {
		super();
	}

	public BaselinePanel(LayoutManager layout) {
		super(layout);
	}

	public int getBaseline(int width, int height) {
		for (Component c : getComponents()) {
			if (!c.isVisible())
				continue;
			int b = c.getBaseline(c.getWidth() > 0 ? c.getWidth() : c.getPreferredSize().width,
				c.getHeight() > 0 ? c.getHeight() : c.getPreferredSize().height);
			if (b >= 0)
				return c.getY() + b;
		}
		return -1;
	}

	public BaselineResizeBehavior getBaselineResizeBehavior() {
		return BaselineResizeBehavior.CONSTANT_ASCENT;
	}
}
