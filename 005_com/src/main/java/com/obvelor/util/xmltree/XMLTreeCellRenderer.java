/*
 * Draws each row of the XML tree as one reused label, with the row's text and an icon picked from
 * the node type codes that DOMTree's model assigns. The static fields load the icons once per
 * class, and the default folder and leaf icons come from a stock Swing renderer. Selection is
 * shown by an opaque yellow background rather than the look-and-feel colours.
 */
package com.obvelor.util.xmltree;

import com.obvelor.util.swing.SwingMisc;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

class XMLTreeCellRenderer extends JLabel implements TreeCellRenderer {

    private static ImageIcon mRoot = new ImageIcon(SwingMisc.loadImage(DOMTree.class, "xml-root.gif"));
    private static ImageIcon mAttribute = new ImageIcon(SwingMisc.loadImage(DOMTree.class, "node-attribute.gif"));
    private static ImageIcon mTag = new ImageIcon(SwingMisc.loadImage(DOMTree.class, "node-tag.gif"));
    private static ImageIcon mElement = new ImageIcon(SwingMisc.loadImage(DOMTree.class, "node-element.gif"));
    private static ImageIcon mText = new ImageIcon(SwingMisc.loadImage(DOMTree.class, "node-text.gif"));
    private static Icon dNode = null;
    private static Icon dLeaf = null;
    
    static {
        // A throwaway default renderer supplies the look-and-feel's open-folder and leaf icons, so
        // fallback rows match ordinary trees.
        DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
        dNode = r.getOpenIcon();
        dLeaf = r.getLeafIcon();
    }

    /**
     * Decorates the XMLMutableTreeNode object with the appropriate icon based
     * upon the node type.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                   boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // The same label paints every row, so opacity must be reset on each call; otherwise the
        // yellow would carry over to unselected rows.
        if (selected) {
            setOpaque(true);
            setBackground(Color.yellow);
        }
        else {
            setOpaque(false);
        }

        if (value == null) {
        	setIcon(dLeaf);
            setText("A null value was given to the tree...");
            return this;
        }

        // node types: 1 CDATA, 2 text, 3 element, 4 attribute
        if (value instanceof XMLMutableTreeNode) {
            setText(value.toString());
            XMLMutableTreeNode mtn = (XMLMutableTreeNode) value;
            // A null grandparent means the node hangs directly under the hidden tree root, such as
            // the document's top element.
            if (mtn.getParent().getParent() == null) {
                setIcon(mRoot);
            }
            else if (mtn.getType() == 4) {
                setIcon(mAttribute);
            }
            else if (mtn.getType() == 3) {
                setIcon(mElement);
            }
            else if ((mtn.getType() == 2)
                     || (mtn.getType() == 1)) {
                setIcon(mText);
            }
            else {
                // Type 5 document nodes below the top level end up here.
                setIcon(dLeaf);
            }
        }
        else if (value instanceof DefaultMutableTreeNode) {
            setText(value.toString());
            DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) value;
            // Plain nodes are styled by tree shape alone, since they carry no XML type code.
            if (dtn.isRoot()) {
                setIcon(mRoot);
            }
            else if (!dtn.isLeaf()) {
                setIcon(dNode);
            }
            else {
                setIcon(dLeaf);
            }

        }

        return this;
    }

}
