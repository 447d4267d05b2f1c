package com.obvelor.util.xmltree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the tree of an XML document, with the kind of XML node it shows: 1 CDATA, 2 text,
 * 3 element, 4 attribute, 5 document.
 */
public class XMLMutableTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private final int type;

    public XMLMutableTreeNode(Object userObject, int type) {
        super(userObject);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
