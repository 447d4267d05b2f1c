/*
 * A horizontal bar of up to five icon buttons (first, previous, go-to, next, last) that the caller
 * picks with OR-ed bit flags and wires to one ActionListener. Each button's action command encodes
 * its flag, and getSourceType turns a received event back into that flag. The panel has no layout
 * manager: getPreferredSize sums the visible buttons plus gaps, and doLayout centres them in a
 * row. setEnabled and setVisible take the same flag mask and only touch buttons that were created.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Control bar that emulates common media player field buttons.
 *
 */
public final class PlayBar extends JPanel {
	private static final Icon FIRST_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.response.first.icon");
	private static final Icon PREV_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.response.prev.icon");
	private static final Icon GOTO_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.response.goto.icon");
	private static final Icon NEXT_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.response.next.icon");
	private static final Icon LAST_ICON = ModuleLegacy.resources.getIcon("vse.sieditor.response.last.icon");
	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);

	/**
	 * Single-bit flags, so any set of buttons can be combined with | and tested with &.
	 */
	public static final int FIRST = 0x01;
	public static final int PREVIOUS = 0x02;
	public static final int GOTO = 0x04;
	public static final int NEXT = 0x08;
	public static final int LAST = 0x10;
	public static final int ALL = FIRST | PREVIOUS | GOTO | NEXT | LAST;

	private JButton first;
	private JButton previous;
	private JButton goTo;
	private JButton next;
	private JButton last;
	private int hGap;

	public PlayBar(int buttons, String toolTips, ActionListener al) {
		this(buttons, 4, toolTips, al);
	}

	/**
	 * Passing null to the superclass gives the panel no layout manager, which is why doLayout
	 * places the children itself.
	 */
	public PlayBar(int buttons, int horizGap, String toolTips, ActionListener al) {
		super(null);

		hGap = horizGap;

		// Tooltips are comma-separated and handed out in creation order to the buttons actually
		// made. For PREVIOUS|NEXT with "Back, Forward", previous gets "Back" and next gets
		// "Forward"; buttons beyond the list get a null tooltip.
		LinkedList<String> tts = new LinkedList<String>();
		if (!StrUtil.isEmpty(toolTips)) {
			String[] ttArr = StrUtil.makeArrayFromCommas(toolTips);
			for (String tt : ttArr)
				tts.add(tt.trim());
		}

		if ((buttons & FIRST) == FIRST)
			first = createButton(FIRST, FIRST_ICON, al, tts);

		if ((buttons & PREVIOUS) == PREVIOUS)
			previous = createButton(PREVIOUS, PREV_ICON, al, tts);

		if ((buttons & GOTO) == GOTO)
			goTo = createButton(GOTO, GOTO_ICON, al, tts);

		if ((buttons & NEXT) == NEXT)
			next = createButton(NEXT, NEXT_ICON, al, tts);

		if ((buttons & LAST) == LAST)
			last = createButton(LAST, LAST_ICON, al, tts);

		setOpaque(false);
	}

	/**
	 * Takes the next queued tooltip and sets the action command to "playbar:" plus the flag value,
	 * so NEXT yields "playbar:8".
	 */
	private JButton createButton(int command, Icon icon, ActionListener al, LinkedList<String> tts) {
		JButton bt;
		String tt = null;

		if (!tts.isEmpty())
			tt = tts.removeFirst();

		bt = ButtonManager.makeIconButton(tt, icon, "playbar:" + command, al);
		add(bt);

		return bt;
	}

	/**
	 * A bit left clear disables that button. Buttons not created at construction are skipped, so
	 * their bits have no effect.
	 */
	public void setEnabled(int buttons) {
		if (first != null)
			setEnabled(first, (buttons & FIRST) == FIRST);

		if (previous != null)
			setEnabled(previous, (buttons & PREVIOUS) == PREVIOUS);

		if (goTo != null)
			setEnabled(goTo, (buttons & GOTO) == GOTO);

		if (next != null)
			setEnabled(next, (buttons & NEXT) == NEXT);

		if (last != null)
			setEnabled(last, (buttons & LAST) == LAST);
	}

	/**
	 * The hand cursor marks a clickable button, and the default cursor shows when it is disabled.
	 */
	public void setEnabled(JButton button, boolean enabled) {
		button.setEnabled(enabled);
		button.setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void setVisible(int buttons) {
		if (first != null)
			first.setVisible((buttons & FIRST) == FIRST);

		if (previous != null)
			previous.setVisible((buttons & PREVIOUS) == PREVIOUS);

		if (goTo != null)
			goTo.setVisible((buttons & GOTO) == GOTO);

		if (next != null)
			next.setVisible((buttons & NEXT) == NEXT);

		if (last != null)
			last.setVisible((buttons & LAST) == LAST);
	}

	public Dimension getPreferredSize() {
		int totalWidth = 0;
		int maxHeight = 0;
		// Starting at -1 makes the count equal the number of gaps. Three visible 20-pixel buttons
		// with a gap of 4 give 60 + 2*4 = 68, plus insets.
		int visibleButtons = -1;

		Insets insets = getInsets();

		Component[] comps = getComponents();
		for (Component comp : comps) {
			if (comp.isVisible()) {
				Dimension d = comp.getPreferredSize();
				totalWidth += d.width;
				maxHeight = StrictMath.max(maxHeight, d.height);
				visibleButtons++;
			}
		}

		if (visibleButtons > 0) {
			totalWidth += visibleButtons * hGap;
		}

		return new Dimension(totalWidth + insets.left + insets.right, maxHeight + insets.top + insets.bottom);
	}

	/**
	 * Centres the row: startX is half of the spare width and goes negative when the panel is
	 * narrower than preferred. Each button is centred vertically on its own height.
	 */
	public void doLayout() {
		int totalWidth = getPreferredSize().width;
		int w = getWidth();
		int h;
		w -= totalWidth;
		int startX = w / 2;
		Component[] comps = getComponents();
		for (Component comp : comps) {
			if (comp.isVisible()) {
				Dimension d = comp.getPreferredSize();
				h = (getHeight() - d.height) / 2;
				comp.setBounds(startX, h, d.width, d.height);
				startX += d.width + hGap;
			}
		}
	}

	/**
	 * Returns the flag of the button that fired, or 0 if the command lacks the "playbar:" prefix,
	 * is not a number or is not exactly one flag. "playbar:4" gives GOTO, while "playbar:3" gives
	 * 0.
	 */
	public static int getSourceType(ActionEvent ae) {
		int type = 0;
		String cmd = ae.getActionCommand();
		if (!StrUtil.isEmpty(cmd) && cmd.startsWith("playbar:")) {
			try {
				// 8 is the length of "playbar:".
				type = Integer.parseInt(cmd.substring(8).trim());
				switch (type) {

				case PlayBar.FIRST:
				case PlayBar.PREVIOUS:
				case PlayBar.GOTO:
				case PlayBar.NEXT:
				case PlayBar.LAST:
					break;
				default:
					type = 0;
				}
			} catch (NumberFormatException nfe) {
				type = 0;
			}
		}

		return type;
	}
}
