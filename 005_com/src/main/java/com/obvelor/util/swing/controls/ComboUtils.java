/*
 * Fixes the width of a combo box and widens its drop-down list to fit its items. The popup is
 * never narrower than the combo itself. Each setup method first sets the minimum and preferred
 * widths, keeping the current heights, and then attaches a popup listener that resizes the popup
 * each time it opens. The PrefillMenuCombo variant also clears the old popup size before
 * measuring, and places the popup below the field with right edges aligned.
 */
package com.obvelor.util.swing.controls;

import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillMenuCombo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ComboUtils {

	public static void setupCombo(JComboBox combo) {
		// 50 pixels is the default width used by every one-argument overload.
		setupCombo(combo, 50);
	}

	public static void setupCombo(JComboBox combo, int width) {
		Dimension pref = combo.getPreferredSize();
		Dimension min = combo.getMinimumSize();
		// Only the width is forced. Heights come from the combo's current sizes, so the
		// look-and-feel still decides row height.
		combo.setMinimumSize(new Dimension(width, min.height));
		combo.setPreferredSize(new Dimension(width, pref.height));
		setupCombo0(combo);
	}
	
	private static void setupCombo0(final JComboBox combo) {
		combo.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent pme) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
				JComboBox comp = (JComboBox) pme.getSource();
				// The popup is reached through the UI's first accessible child. If that child is
				// not a JPopupMenu, the listener leaves the popup untouched.
				Object accessibleChild = comp.getUI().getAccessibleChild(comp, 0);
				if (!(accessibleChild instanceof JPopupMenu)) return;
				JPopupMenu popupMenu = (JPopupMenu) accessibleChild;
				JComponent scrollPane = (JComponent) popupMenu.getComponent(0);
				Dimension size = new Dimension();
				// The width comes from the UI's preferred combo width, which is wide enough for
				// the widest item. The height is kept from the scroll pane inside the popup.
				size.width = comp.getUI().getPreferredSize(comp).width;
				size.height = scrollPane.getPreferredSize().height;
				// Example: a combo 50 wide whose items need 180 gets a 180-wide list, while items
				// needing 40 get a list 50 wide.
				if (size.width < comp.getSize().width) size.width = comp.getSize().width;
				scrollPane.setPreferredSize(size);
				scrollPane.setSize(size);
				scrollPane.setMaximumSize(size);
			}
		});
	}

	/**
	 * @return the size of a text field showing the text, with extra pixels of width
	 */
	public static Dimension getFitsStringDimension(String text, int extra) {
		// A throwaway text field measures the text; null is measured as an empty field.
		JTextField tf = new JTextField(text == null ? "" : text);
		Dimension d = tf.getPreferredSize();
		return new Dimension(d.width + extra, d.height);
	}

	public static void setupPrefillCombo(PrefillCombo prefillCombo) {
		setupPrefillCombo(prefillCombo, 50);
	}

	public static void setupPrefillCombo(PrefillCombo prefillCombo, int width) {
		// The width goes to the prefill combo, and the popup listener is attached to its inner
		// PrefillMenuCombo.
		prefillCombo.setPreferredAndMinComboWidth(width);
		PrefillMenuCombo comboBox = prefillCombo.getCombo();
		setupCombo0(comboBox);
	}

	public static void setupCombo(PrefillMenuCombo combo) {
		setupCombo(combo, 50);
	}

	public static void setupCombo(PrefillMenuCombo combo, int width) {
		Dimension pref = combo.getPreferredSize();
		Dimension min = combo.getMinimumSize();
		combo.setMinimumSize(new Dimension(width, min.height));
		combo.setPreferredSize(new Dimension(width, pref.height));
		setupCombo0(combo);
	}

	private static void setupCombo0(final PrefillMenuCombo combo) {
		combo.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent pme) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
				Object comp = pme.getSource();
				// Here the event source must be the popup menu itself; any other source is
				// ignored.
				if (!(comp instanceof JPopupMenu)) return;
				JPopupMenu popupMenu = (JPopupMenu) comp;
				// Clearing the preferred size first makes the next call measure the content again.
				// Otherwise it would return the size forced on the previous opening, and the popup
				// could never shrink.
				popupMenu.setPreferredSize(null);
				Dimension size = new Dimension();
				size.width = ((JPopupMenu) comp).getPreferredSize().width;
				size.height = popupMenu.getPreferredSize().height;
				if (size.width < combo.getSize().width) size.width = combo.getSize().width;
				popupMenu.setPreferredSize(size);
				popupMenu.setSize(size);
				popupMenu.setMaximumSize(size);
				Component pnlTxt = popupMenu.getInvoker();
				if (pnlTxt != null) {
					Point invokerOrigin = pnlTxt.getLocationOnScreen();
					// Right-aligns the popup with the invoker and puts it just below. Example: an
					// invoker at (100, 200), sized 80x20, with a 150-wide popup gives x = 100 + 80
					// - 150 = 30 and y = 220.
					int x = pnlTxt.getWidth() - popupMenu.getPreferredSize().width;
					int y = pnlTxt.getHeight();
					// The sum is taken in long and clamped to the int range, so a huge offset
					// cannot wrap to the opposite side.
					long lx = (long) invokerOrigin.x + (long) x;
					long ly = (long) invokerOrigin.y + (long) y;
					if (lx > Integer.MAX_VALUE) lx = Integer.MAX_VALUE;
					if (lx < Integer.MIN_VALUE) lx = Integer.MIN_VALUE;
					if (ly > Integer.MAX_VALUE) ly = Integer.MAX_VALUE;
					if (ly < Integer.MIN_VALUE) ly = Integer.MIN_VALUE;
					popupMenu.setLocation((int) lx, (int) ly);
				}
			}
		});
	}

}
