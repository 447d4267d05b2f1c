/*
 * Another DefaultMutableTreeNode subclass with no members beyond its constructor.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

public class RulebaseListTreeNode extends DefaultMutableTreeNode
{
  public RulebaseListTreeNode(Object o, boolean children) {
    // Passing false makes the node refuse any child that is added.
    super(o, children);
  }

}
