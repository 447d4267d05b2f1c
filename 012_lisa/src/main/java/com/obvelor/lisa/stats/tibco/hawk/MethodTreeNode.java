/*
 * A Swing tree node type that adds no state or behavior to DefaultMutableTreeNode.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

public class MethodTreeNode extends DefaultMutableTreeNode
{
  /**
   * Constructor for MethodTreeNode.
   */
  public MethodTreeNode(Object o, boolean children) {
    super(o, children);
  }

}
