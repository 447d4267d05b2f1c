/*
 * Adapts a tree of ClassNode objects to the tree-table model, showing each node's name, value and
 * type in three text columns. The tree structure comes straight from ClassNode: child counts,
 * children and leaf status are read from the node on each call, so the model keeps no copy of the
 * tree.
 */
package com.obvelor.lisa.remote.client.swing;

import com.obvelor.lisa.remote.utils.ClassNode;

import java.util.Iterator;
import java.util.Set;

/**
 * Model for a tree of class properties
 * 
 *
 */

public class ClassNodeModel extends AbstractTreeTableModel {

    protected static String[] cNames = { "Name", "Value", "Type" };

    protected static Class[] cTypes = { String.class, String.class,
            String.class };

    /**
     * The superclass is given null and the root field is set afterwards, so the ClassNode becomes
     * the tree's root.
     */
    public ClassNodeModel(ClassNode root) {
        super(null);
        this.root = root;
    }

    /** *override all the methods from AbstractTreeTableModel */
    public int getChildCount(Object node) {
        return ((ClassNode) node).getChildren().size();
    }

    /**
     * Walks the child set's iterator until the counter reaches i, so lookup costs O(i) and depends
     * on the set's iteration order. It returns null when i is past the last child.
     */
    public Object getChild(Object node, int i) {
        Set children = ((ClassNode) node).getChildren();
        int index = 0;
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Object child = iter.next();
            if (i == index++) {
                return child;
            }
        }
        return null;
    }

    public boolean isLeaf(Object node) {
        return ((ClassNode) node).isLeaf();
    }

    public int getColumnCount() {
        return cNames.length;
    }

    public String getColumnName(int column) {
        return cNames[column];
    }

    public Class getColumnClass(int column) {
        return cTypes[column];
    }

    /**
     * Column numbers match cNames: 0 gives the name, 1 the value, 2 the type, and any other column
     * gives null.
     */
    public Object getValueAt(Object node, int column) {
        ClassNode cn = (ClassNode) node;
        switch (column) {
        case 0:
            return cn.getName();
        case 1:
            return cn.getValue();
        case 2:
            return cn.getType();
        default:
            return null;
        }
    }

    public String getPath(Object node) {
        return ((ClassNode) node).getFullPath();
    }
}
