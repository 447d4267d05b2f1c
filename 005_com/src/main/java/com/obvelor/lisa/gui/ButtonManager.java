package com.obvelor.lisa.gui;

import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ButtonManagerBase;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * Makes the buttons of the workstation in one look: small icon buttons with a tool tip,
 * plain text buttons and icon toggle buttons.
 */
public class ButtonManager extends ButtonManagerBase {

	private static final Insets ICON_MARGIN = new Insets(1, 1, 1, 1);

	protected ButtonManager() {
	}

	/** An icon button with no tip. */
	public static JButton makeIconButton(Icon icon) {
		return makeIconButton(null, icon, null, null);
	}

	/** An icon button with a tip. */
	public static JButton makeIconButton(String tip, Icon icon) {
		return makeIconButton(tip, icon, null, null);
	}

	/** An icon button with a tip and an action command. */
	public static JButton makeIconButton(String tip, Icon icon, String cmd) {
		return makeIconButton(tip, icon, cmd, null);
	}

	/** An icon button with a tip and a listener. */
	public static JButton makeIconButton(String tip, Icon icon, ActionListener al) {
		return makeIconButton(tip, icon, null, al);
	}

	/** An icon button with a tip, an action command and a listener (each may be null). */
	public static JButton makeIconButton(String tip, Icon icon, String cmd, ActionListener al) {
		JButton b = new JButton(icon);
		setupIconButton(b, tip, cmd, al);
		return b;
	}

	/** An icon button loaded from an image path (resolved beside this class or on the class path). */
	public static JButton makeIconButton(String tip, String imagePath, String cmd) {
		return makeIconButton(tip, imagePath, cmd, null);
	}

	/** An icon button loaded from an image path, with action command and listener. */
	public static JButton makeIconButton(String tip, String imagePath, String cmd, ActionListener al) {
		ImageIcon icon = imagePath == null ? null : SwingMisc.loadImageIcon(ButtonManager.class, imagePath);
		return makeIconButton(tip, icon, cmd, al);
	}

	/** An icon button driven by an action (its icon, enabled state and handler); tip overrides the action's. */
	public static JButton makeIconButton(String tip, Action action) {
		JButton b = new JButton(action);
		b.setHideActionText(b.getIcon() != null);
		b.setMargin(ICON_MARGIN);
		b.setFocusable(false);
		if (tip != null)
			b.setToolTipText(tip);
		return b;
	}

	/** A button showing only text, no border decoration beyond the look and feel default. */
	public static JButton makePlainTextButton(String text) {
		JButton b = new JButton(text);
		b.setMargin(new Insets(0, 4, 0, 4));
		return b;
	}

	/** A two-state icon button: off icon while unselected, on icon while selected. */
	public static JToggleButton makeIconToggleButton(String tip, Icon offIcon, Icon onIcon, String cmd) {
		JToggleButton b = new JToggleButton(offIcon);
		b.setSelectedIcon(onIcon);
		b.setMargin(ICON_MARGIN);
		b.setFocusable(false);
		b.setToolTipText(tip);
		if (cmd != null)
			b.setActionCommand(cmd);
		return b;
	}

	/**
	 * A button with text and/or icon.
	 * @param text text, or null for an icon only button
	 * @param tip tool tip or null
	 * @param icon icon or null
	 * @param cmd action command or null
	 * @param al listener or null
	 */
	public static JButton getButton(String text, String tip, Icon icon, String cmd, ActionListener al) {
		JButton b = new JButton(text, icon);
		if (text == null)
			b.setMargin(ICON_MARGIN);
		b.setToolTipText(tip);
		if (cmd != null)
			b.setActionCommand(cmd);
		if (al != null)
			b.addActionListener(al);
		return b;
	}

	/**
	 * A button of a {@link Gutter}: it opens the component in the gutter's tray (and closes it again).
	 * @param label the button's label
	 * @param tip tool tip, or empty or null for none
	 * @param icon icon or null
	 * @param component what the button opens (or null, set later)
	 * @param titleComponent shown above the component in the tray (or null)
	 */
	public static GutterButton makeGutterButton(String label, String tip, Icon icon, JComponent component, Component titleComponent) {
		GutterButton b = new GutterButton(label, icon, component, titleComponent);
		if (tip != null && tip.length() > 0)
			b.setToolTipText(tip);
		return b;
	}

	private static void setupIconButton(JButton b, String tip, String cmd, ActionListener al) {
		b.setMargin(ICON_MARGIN);
		b.setFocusable(false);
		if (tip != null)
			b.setToolTipText(tip);
		if (cmd != null)
			b.setActionCommand(cmd);
		if (al != null)
			b.addActionListener(al);
	}
}
