/*
 * Holds a named section's copybook mappings and, once organizeCopybookGroups runs, the same
 * mappings split into groups that share an order value, with groups ascending by order.
 * copybookGroups stays empty until that method is called and is not rebuilt when copybooks changes
 * later, so it must be called after the list is filled.
 */
package com.obvelor.util.copybook.beans.mapping;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Section mapping - defines a group of copybooks
 */
public class SectionMapping {
    private String name;
    private List<CopybookMapping> copybooks = Lists.newArrayList();
    private List<List<CopybookMapping>> copybookGroups = Lists.newArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CopybookMapping> getCopybooks() {
        return copybooks;
    }

    public void setCopybooks(List<CopybookMapping> copybooks) {
        this.copybooks = copybooks;
    }

    public List<List<CopybookMapping>> getCopybookGroups() {
        return copybookGroups;
    }

    public void setCopybookGroups(List<List<CopybookMapping>> copybookGroups) {
        this.copybookGroups = copybookGroups;
    }

    /**
     * Organizes the copybooks into groups of equal order, sorted by order.
     */
    public void organizeCopybookGroups() {
        // Sorts the copybooks list itself in place, so callers holding it see the new order; the
        // sort is stable, so copybooks with equal order keep their insertion order inside a group.
        Collections.sort(copybooks, new Comparator<CopybookMapping>() {
            public int compare(CopybookMapping copybook1, CopybookMapping copybook2) {
                return new Integer(copybook1.getOrder()).compareTo(copybook2.getOrder());
            }
        });

        List<List<CopybookMapping>> orderedCopybooks = Lists.newArrayList();
        List<CopybookMapping> orderList = null;
        int order = Integer.MIN_VALUE;

        // Because the list is sorted, each copybook either has a higher order than the last group,
        // opening a new group, or an equal one, joining the last group; for example orders 2, 1,
        // 2, 3 sort to 1, 2, 2, 3 and give groups [1], [2, 2], [3].
        for (CopybookMapping copybook : copybooks) {
            if (copybook.getOrder() > order) {
                // Moving to next order
                orderList = new ArrayList<CopybookMapping>();
                orderedCopybooks.add(orderList);
                order = copybook.getOrder();
            } else {
                // Add to existing order group
                orderList = orderedCopybooks.get(orderedCopybooks.size()-1);
            }

            // Add the item
            orderList.add(copybook);
        }

        // Replaces any earlier grouping, so repeated calls rebuild it from scratch.
        setCopybookGroups(orderedCopybooks);
    }

    @Override
    public String toString() {
        return "SectionMapping{" +
               "copybookGroups=" + copybookGroups +
               ", name='" + name + '\'' +
               ", copybooks=" + copybooks +
               '}';
    }
}
