package com.ca.sv.bundle.config;

import java.util.Map;

/**
 * Wraps a non-null item together with a flag telling whether the item is enabled.
 *
 * @param <O>  the type of the wrapped item.
 */
public class EnableableItem<O> {
    private final O item;
    private boolean enabled;

    public EnableableItem(O item) {
        this(item, true);
    }

    public EnableableItem(O item, boolean enabled) {
        // The item must be non-null, which toString relies on.
        if (item == null) throw new NullPointerException();
        this.enabled = enabled;
        this.item = item;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isSelected) {
        this.enabled = isSelected;
    }

    public O getItem() {
        return item;
    }

    @Override
    public String toString() {
        return item.toString();
    }

    /**
     * Enable one and only one entry from a map of enableable items, by key; all other entries are disabled.
     *
     * @param map  the map to enable one item within.
     * @param key  the key of the item to enable.
     */
    public static <O> void enableOne(Map<String,EnableableItem<O>> map, String key) {
        // Every entry is visited: only the entry whose key equals key is enabled. A key not in the
        // map leaves all entries disabled, and a null key throws NullPointerException.
        map.entrySet().forEach(entry -> entry.getValue().setEnabled(key.equals(entry.getKey())));
    }
}
