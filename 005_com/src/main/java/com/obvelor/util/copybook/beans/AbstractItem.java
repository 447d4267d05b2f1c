package com.obvelor.util.copybook.beans;

import com.google.common.base.Strings;

import java.util.List;

/**
 * Base class which defines methods common to copybook items
 */
public abstract class AbstractItem<T extends AbstractItem> {
    /**
     * Name of this item
     * @return the field name of this item
     */
    public abstract String getName();

    /**
     * Gets the children of this item
     * @return The list of children
     */
    public abstract List<T> getChildren();

    /**
     * Adds a child to this item
     * @param item The item to be added
     */
    public abstract void addChild(T item);

    /**
     * Removes a child from this item
     * @param item The item to be removed
     */
    public abstract void removeChild(T item);

    /**
     * Determines if an item is a grouping item - a parent, which can contain child items
     * @return true if this item can contain children, false otherwise
     */
    public abstract boolean isGrouping();

    /**
     * Gets the copybook that this item belongs to
     * @return the item's copybook owner
     */
    public abstract AbstractItem<T> getCopybookOwner();


    /**
     * Attempts to find a child node among the children of this item,
     * searching through grouping children recursively
     * @param itemName item name to find
     * @return item, if it was found, or null if not
     */
    public T findChild(String itemName) {
        // Search is depth-first in child order, so the first match wins. A grouping child is only
        // descended into and never compared by its own name, so group names cannot be found. Null
        // child names are treated as empty and the match ignores case.
        T found = null;
        for (T child : getChildren()) {
            if (child.isGrouping()) {
                found = (T) child.findChild(itemName);
            } else if (Strings.nullToEmpty(child.getName()).equalsIgnoreCase(itemName)) {
                found = child;
            }
            if (found != null) {
                // Stop at the first hit so a later sibling cannot overwrite it; a grouping child
                // that returns null leaves found null and the loop goes on.
                break;
            }
        }
        return found;
    }
}
