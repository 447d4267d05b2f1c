/*
 * Plain DefaultMutableTreeNode subclass; only its class tells it apart.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import javax.swing.tree.DefaultMutableTreeNode;

public class RulebaseTreeNode extends DefaultMutableTreeNode
{
  public RulebaseTreeNode(Object o, boolean children) {
    super(o, children);
  }

}
