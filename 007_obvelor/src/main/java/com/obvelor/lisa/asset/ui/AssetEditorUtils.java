package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.util.StrUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Helpers shared by the asset and payload editors.
 */
public final class AssetEditorUtils {

	/** The background of title bars and of the editor grids. */
	private static final Color TITLE_BAR_COLOR = new Color(0xE6, 0xEB, 0xF2);

	private AssetEditorUtils() {
	}

	/**
	 * Called with the entry chosen in a menu.
	 *
	 * @param <E> the entry type.
	 */
	public interface SpecSelectAction<E> {
		void specSelected(AssetContext context, E entry);
	}

	/**
	 * @return the background of title bars and editor grids.
	 */
	public static Color getTitleBarPaint() {
		return TITLE_BAR_COLOR;
	}

	/**
	 * @return a title bar separator showing the title.
	 */
	public static GridSeparator makeCustomTitleSeparator(String title) {
		return GridSeparator.titleBar(title);
	}

	/**
	 * Sets the tool tip, as HTML so that long texts wrap; an empty text removes it.
	 */
	public static void setToolTip(JComponent component, String text) {
		if (StrUtil.isEmpty(text)) {
			component.setToolTipText(null);
		} else if (text.startsWith("<html>")) {
			component.setToolTipText(text);
		} else {
			component.setToolTipText("<html><body style='width:300px'>"
					+ text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
					+ "</body></html>");
		}
	}

	/**
	 * Shows a menu of the asset classes of the types (by category, internal classes left out) below
	 * the invoker; the chosen class is handed to the action.
	 *
	 * @param menu the menu to fill instead of a new pop-up menu, or null.
	 * @param category only classes of this category, or null for all.
	 * @param types the asset types offered.
	 */
	public static void showAssetClassMenu(final AssetContext context, JComponent invoker,
			final SpecSelectAction<AssetClassEntry> action, JPopupMenu menu, String category, Collection<String> types) {
		Set<AssetClassEntry> entries = new LinkedHashSet<AssetClassEntry>();
		for (String type : types) {
			for (AssetClassEntry entry : context.getAssetClassRegistry().getRegisteredEntriesForType(type)) {
				if (!entry.isInternal() && (category == null || category.equals(entry.getCategory()))) {
					entries.add(entry);
				}
			}
		}
		if (menu == null) {
			menu = new JPopupMenu();
		}
		java.util.Map<String, JMenu> categories = new java.util.TreeMap<String, JMenu>();
		for (final AssetClassEntry entry : entries) {
			JMenuItem item = new JMenuItem(entry.getName());
			setToolTip(item, entry.getDescription());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					action.specSelected(context, entry);
				}
			});
			String entryCategory = entry.getCategory();
			if (entryCategory == null || entries.size() < 10) {
				menu.add(item);
			} else {
				JMenu sub = categories.get(entryCategory);
				if (sub == null) {
					sub = new JMenu(entryCategory);
					categories.put(entryCategory, sub);
				}
				sub.add(item);
			}
		}
		for (JMenu sub : categories.values()) {
			menu.add(sub);
		}
		menu.show(invoker, 0, invoker.getHeight());
	}
}
