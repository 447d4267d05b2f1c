package com.obvelor.util.copybook.beans.payload;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A named section of a payload, holding its copybooks in payload order.
 */
public class Section {
    private String name;
    private List<Copybook> copybooks = Lists.newArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Copybook> getCopybooks() {
        return copybooks;
    }

    public void addCopybook(Copybook copybook) {
        copybooks.add(copybook);
    }
}
