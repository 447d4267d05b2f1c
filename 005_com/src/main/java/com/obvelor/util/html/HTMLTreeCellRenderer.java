package com.obvelor.util.html;

import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * A cell renderer for the HTMLTree class. This renderer assigns an icon to
 * each node of the tree based on what kind of node it is. You can see the 
 * types of icons by looking in the com.obvelor.util.html package.<br>
 * 
 */
class HTMLTreeCellRenderer extends JLabel
  implements TreeCellRenderer
{
  private static ImageIcon mRoot = 
    new ImageIcon(SwingMisc.loadImage(HTMLTreeCellRenderer.class,
        "html-root.gif"));
  private static ImageIcon mAttribute = 
    new ImageIcon(SwingMisc.loadImage(HTMLTreeCellRenderer.class, 
        "node-attribute.gif"));
  private static ImageIcon mTag = 
    new ImageIcon(SwingMisc.loadImage(HTMLTreeCellRenderer.class,
        "node-tag.gif"));
  private static ImageIcon mText = 
    new ImageIcon(SwingMisc.loadImage(HTMLTreeCellRenderer.class,
        "node-text.gif"));
  private static ImageIcon mAttributeRoot = 
    new ImageIcon(SwingMisc.loadImage(HTMLTreeCellRenderer.class,
        "node-attribute-root.gif"));
  
  //Default icons, used when none of the icons above applies
  private static Icon dNode = null; 
  private static Icon dLeaf = null;
  static {
    DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
    dNode = r.getOpenIcon();
    dLeaf = r.getLeafIcon();
  }
  
  public Component getTreeCellRendererComponent(JTree tree, Object value, 
      boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus)
  {
    if(selected)
      setOpaque( true );
    else
      setOpaque(false);
    // A null value shows the default leaf icon and a placeholder text instead of throwing.
    if(value == null)
    {
      setIcon( dLeaf );
      setText("A null value was given to the tree...");
    }
    else if(value instanceof HTMLTree.HTMLTreeNode)
    {
      setText(value.toString());
      HTMLTree.HTMLTreeNode n = (HTMLTree.HTMLTreeNode)value;
      // The name check comes first, so any node named HTML gets the root icon whatever its node
      // subclass; the comparison ignores case.
      if(n.getName().equalsIgnoreCase("HTML"))
      {
        setIcon(mRoot);
      }
      else if(value instanceof HTMLTree.AttributeTreeNode)
      {
        setIcon(mAttribute);
      }
      else if(value instanceof HTMLTree.TextTreeNode)
      {
        setIcon(mText);
      }
      else if (value instanceof HTMLTree.TagTreeNode)
      {
        setIcon(mTag);
      }
      else
      {
        setIcon( dLeaf );
      }
    }
    else if(value instanceof DefaultMutableTreeNode)
    {
      setText(value.toString());
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)value;
      // The root icon set here takes precedence over the three branches below, so a root node
      // keeps the root icon.
      if(n.isRoot()) setIcon(mRoot);
      
      // Throws if the node has no user object; the "Attributes" grouping node gets its own icon.
      else if( n.getUserObject().toString().equals("Attributes") )
        setIcon(mAttributeRoot);
      else if( n.isLeaf() == false )
        setIcon(dNode);
      else
        setIcon( dLeaf );
    }
    // The same label is reused for every cell, so opacity, icon and text must all be set on each
    // call; a value of another type keeps whatever icon and text the previous cell left.
    return this;
  }
}
