package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.util.StrUtil;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Bar of small buttons for editing a list of items: add, move up, move down, delete, and zoom.
 * Buttons are chosen and enabled by a mask of their flags; the listener tells them apart with
 * {@link #getSourceType(ActionEvent)}.
 */
public class ButtonBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Icon ADD_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.add.icon");
	private static final Icon UP_ICON = ModuleLegacy.resources.getIcon("icon.move-up");
	private static final Icon DOWN_ICON = ModuleLegacy.resources.getIcon("icon.move-down");
	private static final Icon DELETE_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.delete.icon");
	private static final Icon ZOOM_IN_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.zoom.icon");
	private static final Icon ZOOM_OUT_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.unzoom.icon");

	private static final String CMD_PREFIX = "buttonbar:";

	public static final int ADD = 0x01;
	public static final int UP = 0x02;
	public static final int DOWN = 0x04;
	public static final int DELETE = 0x20;
	public static final int ZOOM = 0x40;

	private static final int[] FLAGS = { ADD, UP, DOWN, DELETE, ZOOM };
	private static final Icon[] ICONS = { ADD_ICON, UP_ICON, DOWN_ICON, DELETE_ICON, ZOOM_IN_ICON };

	private final JButton[] buttons = new JButton[FLAGS.length];

	/**
	 * @param buttons mask of the buttons to show
	 * @param horizGap gap between the buttons
	 * @param toolTips comma separated tips, handed out in order to the buttons shown
	 * @param al told of the button presses
	 */
	public ButtonBar(int buttons, int horizGap, String toolTips, ActionListener al) {
		super(new FlowLayout(FlowLayout.CENTER, horizGap, 0));
		LinkedList<String> tts = new LinkedList<String>();
		if (!StrUtil.isEmpty(toolTips)) {
			for (String tt : StrUtil.makeArrayFromCommas(toolTips))
				tts.add(tt.trim());
		}
		for (int i = 0; i < FLAGS.length; i++) {
			if ((buttons & FLAGS[i]) == FLAGS[i]) {
				String tt = tts.isEmpty() ? null : tts.removeFirst();
				this.buttons[i] = ButtonManager.makeIconButton(tt, ICONS[i], CMD_PREFIX + FLAGS[i], al);
				add(this.buttons[i]);
			}
		}
		setOpaque(false);
	}

	/**
	 * Shows the zoom button as zooming out (true) or in.
	 */
	public void setZoomingOut(boolean zoomingOut) {
		JButton zoom = buttons[FLAGS.length - 1];
		if (zoom != null)
			zoom.setIcon(zoomingOut ? ZOOM_OUT_ICON : ZOOM_IN_ICON);
	}

	/**
	 * Buttons whose flag is absent from the mask are disabled.
	 */
	public void setEnabled(int mask) {
		for (int i = 0; i < FLAGS.length; i++) {
			if (buttons[i] != null) {
				boolean enabled = (mask & FLAGS[i]) == FLAGS[i];
				buttons[i].setEnabled(enabled);
				buttons[i].setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * @return the flag of the button the event came from, 0 for events not from a button bar
	 */
	public static int getSourceType(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (StrUtil.isEmpty(cmd) || !cmd.startsWith(CMD_PREFIX))
			return 0;
		try {
			int type = Integer.parseInt(cmd.substring(CMD_PREFIX.length()).trim());
			for (int flag : FLAGS) {
				if (flag == type)
					return type;
			}
		} catch (NumberFormatException nfe) {
			// not a button flag
		}
		return 0;
	}
}
