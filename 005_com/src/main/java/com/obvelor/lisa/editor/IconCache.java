/*
 * Maps type keys to icons and falls back to one default icon loaded from a string-resource key.
 * Two shared static instances hold the small and the large tree-node icons.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class IconCache {
	public static IconCache smallIconCache = new IconCache("icon.tctree.node");
	public static IconCache largeIconCache = new IconCache("icon.tctree.node.lg");
	
	private Icon defaultIcon = null;
	private Map<String, Icon> iconCache = null;

	public IconCache(String defaultIconKey) {
		iconCache = new HashMap<String, Icon>();
		
		defaultIcon = ResourceLoader.loadIconNoDefault(Strings.get(defaultIconKey, "doc.gif"));
	}
	
	public Icon getIcon(String type) {
		Icon icon = iconCache.get(type);
		// A type that was never cached, or was cached with a null icon, gets the default icon.
		return icon != null ? icon : defaultIcon;
	}
	
	public void cacheIcon(String type, String iconName) {
		Icon i = ResourceLoader.loadIconNoDefault(iconName);
		// Caching a type again replaces its earlier icon.
		iconCache.put(type, i);
	}
}
