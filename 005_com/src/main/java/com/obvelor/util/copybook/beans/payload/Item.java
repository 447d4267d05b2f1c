package com.obvelor.util.copybook.beans.payload;

import com.google.common.collect.Lists;
import com.obvelor.util.copybook.beans.AbstractItem;

import java.util.List;

/**
 * One field (or group of fields) of a copybook payload.
 */
public class Item extends AbstractItem<Item> {
    private String name;
    private String value;
    private boolean binary = false;
    private boolean grouping = false;
    private int originLength = 0;
    private int leftPadLength = 0;
    private Copybook copybookOwner;
    private final List<Item> children = Lists.newArrayList();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * An item is a grouping when it was marked as one or holds children (as occurrences do).
     */
    @Override
    public boolean isGrouping() {
        return grouping || !children.isEmpty();
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public int getOriginLength() {
        return originLength;
    }

    public void setOriginLength(int originLength) {
        this.originLength = originLength;
    }

    public int getLeftPadLength() {
        return leftPadLength;
    }

    public void setLeftPadLength(int leftPadLength) {
        this.leftPadLength = leftPadLength;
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
    public Copybook getCopybookOwner() {
        return copybookOwner;
    }

    public void setCopybookOwner(Copybook copybookOwner) {
        this.copybookOwner = copybookOwner;
    }
}
