/*
 * Plain DefaultMutableTreeNode subclass, set apart only by its type.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

public class MicroAgentTreeNode extends DefaultMutableTreeNode
{
  public MicroAgentTreeNode(Object o, boolean children) {
    // o becomes the user object; children sets allowsChildren.
    super(o, children);
  }

}
