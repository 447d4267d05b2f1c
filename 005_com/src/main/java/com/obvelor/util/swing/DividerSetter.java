package com.obvelor.util.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSplitPane;

/**
 * Sets a split pane's divider to a proportion once the pane first has a size (a proportion set
 * before the pane is shown has no effect). Add it as the split pane's component listener.
 */
public class DividerSetter extends ComponentAdapter {

	private final double proportion;
	private boolean done;

	/**
	 * @param proportion divider place, 0.0 (left/top) to 1.0 (right/bottom)
	 */
	public DividerSetter(double proportion) {
		this.proportion = proportion;
	}

	public void componentResized(ComponentEvent e) {
		if (done || !(e.getComponent() instanceof JSplitPane))
			return;
		JSplitPane sp = (JSplitPane)e.getComponent();
		if (sp.getWidth() <= 0 || sp.getHeight() <= 0)
			return;
		sp.setDividerLocation(proportion);
		done = true;
	}
}
