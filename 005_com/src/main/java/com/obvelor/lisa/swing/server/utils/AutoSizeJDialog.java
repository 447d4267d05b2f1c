package com.obvelor.lisa.swing.server.utils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * A dialog that, when first shown, takes the size its content wants, kept within the screen it
 * is on.
 */
public class AutoSizeJDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private boolean sized;

	public AutoSizeJDialog() {
		super();
	}

	public AutoSizeJDialog(Frame owner) {
		super(owner);
	}

	public AutoSizeJDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public AutoSizeJDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	@Override
	public void setVisible(boolean b) {
		if (b && !sized) {
			sized = true;
			autoSize();
		}
		super.setVisible(b);
	}

	private void autoSize() {
		Dimension want = getPreferredSize();
		Dimension min = getMinimumSize();
		GraphicsConfiguration gc = getGraphicsConfiguration();
		Rectangle screen = gc.getBounds();
		Insets si = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		int w = Math.min(Math.max(want.width, min.width), screen.width - si.left - si.right);
		int h = Math.min(Math.max(want.height, min.height), screen.height - si.top - si.bottom);
		if (getWidth() < w || getHeight() < h)
			setSize(Math.max(getWidth(), w), Math.max(getHeight(), h));
	}
}
