package com.obvelor.util.copybook.beans.payload;

import com.google.common.collect.Lists;
import com.obvelor.util.copybook.beans.AbstractItem;

import java.util.List;

/**
 * A copybook payload: the top-level items of one record.
 */
public class Copybook extends AbstractItem<Item> {
    private String name;
    private final List<Item> children = Lists.newArrayList();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<Item> getChildren() {
        return children;
    }

    @Override
    public void addChild(Item item) {
        children.add(item);
    }

    @Override
    public void removeChild(Item item) {
        children.remove(item);
    }

    @Override
    public boolean isGrouping() {
        return true;
    }

    @Override
    public Copybook getCopybookOwner() {
        return this;
    }
}
