package com.obvelor.lisa.mobile.ui.recorder;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Helpers of the recorder dialog: its icons, its key modifier and the scale that fits a screenshot
 * on the screen.
 */
public class RecorderUtils {

	/** Where the module's icons are on the class path. */
	private static final String ICON_PATH = "/com/obvelor/lisa/mobile/resources/";

	/**
	 * Returns the icon of the given file name from the module's resources, or null when the class
	 * path does not hold it.
	 */
	public static ImageIcon getIcon(String name) {
		URL url = RecorderUtils.class.getResource(ICON_PATH + name);
		return (url == null) ? null : new ImageIcon(url);
	}

	/**
	 * Returns the modifier of menu shortcuts on this platform (Command on macOS, Ctrl elsewhere).
	 */
	@SuppressWarnings("deprecation")
	public static int getKeyStrokeCommandModifier() {
		if (GraphicsEnvironment.isHeadless()) {
			return InputEvent.CTRL_MASK;
		}
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}

	/**
	 * Returns the scale at which the dialog's screenshot fits on the screen the dialog is on, next
	 * to the toolbar, title and borders around it; never above 1. Without a screenshot it is 1.
	 */
	public static double computePreferredScale(RecorderDialog dialog) {
		BufferedImage image = (dialog.getContents() == null) ? null : dialog.getContents().getImage();
		if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
			return 1.0;
		}
		GraphicsConfiguration gc = dialog.getGraphicsConfiguration();
		Rectangle bounds = gc.getBounds();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		int width = bounds.width - screenInsets.left - screenInsets.right;
		int height = bounds.height - screenInsets.top - screenInsets.bottom;
		if (dialog.isShowing()) {
			Dimension extra = dialog.getExtraSize();
			width -= extra.width;
			height -= extra.height;
		}
		if (width <= 0 || height <= 0) {
			return 1.0;
		}
		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		return Math.min(1.0, scale);
	}
}
