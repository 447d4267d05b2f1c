package com.obvelor.util.copybook.beans.definition;

import com.google.common.collect.Lists;
import com.obvelor.util.copybook.beans.AbstractItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Definition of one copybook item; its properties (name, level, position, storage-length, usage,
 * occurs, ...) are kept as named attributes.
 */
public class ItemDef extends AbstractItem<ItemDef> {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<ItemDef> children = Lists.newArrayList();
    private ItemDef copybookOwner;

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    @Override
    public String getName() {
        return getAttribute("name");
    }

    @Override
    public List<ItemDef> getChildren() {
        return children;
    }

    @Override
    public void addChild(ItemDef item) {
        children.add(item);
    }

    @Override
    public void removeChild(ItemDef item) {
        children.remove(item);
    }

    @Override
    public boolean isGrouping() {
        return !children.isEmpty();
    }

    public boolean hasOccurs() {
        return hasAttribute("occurs");
    }

    /**
     * @return the (maximum) number of occurrences, 1 without OCCURS
     */
    public int getOccurs() {
        return NumberUtils.toInt(getAttribute("occurs"), 1);
    }

    @Override
    public ItemDef getCopybookOwner() {
        return copybookOwner;
    }

    public void setCopybookOwner(ItemDef copybookOwner) {
        this.copybookOwner = copybookOwner;
    }
}
