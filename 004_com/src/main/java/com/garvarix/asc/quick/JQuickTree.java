package com.garvarix.asc.quick;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree with a type-ahead search over its shown rows ({@link QuickSearch}).
 */
public class JQuickTree
    extends JTree
{
    private static final long serialVersionUID = 1L;

    private final QuickSearch quickSearch = new TreeQuickSearch(this);

    public JQuickTree()
    {
        super();
    }

    public JQuickTree(Vector<?> value)
    {
        super(value);
    }

    public JQuickTree(Object[] value)
    {
        super(value);
    }

    public JQuickTree(Hashtable<?, ?> value)
    {
        super(value);
    }

    public JQuickTree(TreeModel newModel)
    {
        super(newModel);
    }

    public JQuickTree(TreeNode root, boolean asksAllowsChildren)
    {
        super(root, asksAllowsChildren);
    }

    public JQuickTree(TreeNode root)
    {
        super(root);
    }

    public QuickSearch getQuickSearch()
    {
        return quickSearch;
    }
}
