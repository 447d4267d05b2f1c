/*
 * Mirrors a tree of transaction nodes as a Swing tree, building one child per model child
 * recursively in the constructor. Children count as visible only while the node is both enabled
 * and expanded, which governs getChildCount, isLeaf, children and getFollowingNode; getAllChildren
 * and getFullCount ignore this. swap, insert, remove and setParent change the tree's child list
 * and the model's parent links together, so both child lists keep the same order. Display extents
 * come from NodeRenderer, rerun on construction, refresh and style changes.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.graph.NodeRenderer;
import com.obvelor.lisa.vse.stateful.graph.NodeStyle;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Parameter;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A node for a transaction tree
 */
public final class TransactionTreeNode extends TransactionProxy implements MutableTreeNode {
    /**
     * Looked up per instance; getOperation uses it when the request has no operation.
     */
    private final String UNKNOWN_OP = ModuleVSE.resources.get("vse.ServiceImageEditor.unknown_op");

    private static final List<TransactionTreeNode> EMPTY_NODE_LIST = Collections.emptyList();


    // ---------------------------------------

    private TransactionTreeNode parent;
    private List<TransactionTreeNode> children;
    private NodeStyle style;

    private boolean expanded; // children are only visible when expanded and enabled

    /**
     * Filled by NodeRenderer.setExtents; getBounds returns this same object.
     */
    private Rectangle bounds;

    // ---------------------------------------
    public TransactionTreeNode(TransactionsPanel owner, TransactionTreeNode parent, TransactionNode tn) {
        super(owner, tn);

        this.parent = parent;
        children = new ArrayList<TransactionTreeNode>();
        for (TransactionNode c : tn.getChildren()) {
            children.add(new TransactionTreeNode(owner, this, c));
        }

        style = NodeStyle.COMPACT;
        expanded = true;
        bounds = new Rectangle();

        // Extents are computed last, after the children exist and the style is set.
        refresh();
    }

    /**
     * Recompute the semantic bounds of the node
     */
    void refresh() {
        NodeRenderer.setExtents(this);
    }


    // ---------------------------------------
    public String getOperation() {
        // The result is the operation, or the unknown text in angle brackets, prefixed by the id
        // when the owner shows ids, with id 0 shown as [?]. Example: id 42 and operation getUser
        // give "[42] getUser".
        String op = getTransaction().getRequest().getOperation();
        String ret = (op == null) ? "<" + UNKNOWN_OP + ">" : op;

        if (owner != null && owner.isShowIds()) {
            long txnId = getTransaction().getId();
            String idStr = (txnId == 0) ? "[?] " : "[" + String.valueOf(txnId) + "] ";
            ret = idStr + ret;
        }

        return ret;
    }

    public int getSpecificsCount() {
        return getTransactionNode().getSpecifics().size();
    }

    public NodeStyle getStyle() {
        return style;
    }

    public void setStyle(NodeStyle ns) {
        // A style change alters the extents, so they are recomputed here; setExpanded does not
        // recompute them.
        style = ns;
        NodeRenderer.setExtents(this);
    }

    public boolean isEnabled() {
        return getTransaction().isEnabled();
    }

    public void setEnabled(boolean enabled) {
        // The enabled state lives on the transaction, and a disabled node hides its children.
        getTransaction().setEnabled(enabled);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean e) {
        expanded = e;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    // ---------------------------------------

    /**
     * swap two children
     * 
     * @param c1
     *            index of the first child
     * @param c2
     *            index of the second child
     */
    public void swap(int c1, int c2) {
        // The indices refer to the full child list; both it and the model's child list are
        // swapped, which stays right only while the two are in the same order.
        TransactionNode top = getTransactionNode();

        Collections.swap(children, c1, c2);
        Collections.swap(top.getChildren(), c1, c2);
    }

    public TreePath getTreePath() {
        TreePath tp = null;
        TransactionTreeNode valp = this;

        // The first pass counts nodes from here up to the root, the second fills the array from
        // its end. Example: root, a, this give size 3 and the path [root, a, this].
        int psize = 0;
        while (valp != null) {
            ++psize;
            valp = valp.parent;
        }

        // The post-decrement sizes the array with the full count and leaves psize as the last
        // index.
        TransactionTreeNode[] path = new TransactionTreeNode[psize--];

        valp = this;
        while (valp != null) {
            path[psize--] = valp;
            valp = valp.parent;
        }

        tp = new TreePath(path);

        return tp;
    }

    /**
     * True when node is this node or any ancestor, compared with equals.
     */
    public boolean pathContainsNode(TransactionTreeNode node) {
        TransactionTreeNode valp = this;
        while ((valp != null) && (!valp.equals(node))) {
            valp = valp.parent;
        }
        return valp != null;
    }

    // the node after this one in a depth-first walk of the visible tree
    public TransactionTreeNode getFollowingNode() {
        TransactionTreeNode ret = null;

        // A leaf here includes a node whose children are hidden, so they are skipped. The walk
        // climbs until an ancestor has a later child and returns that child, or null at the end of
        // the walk; a non-leaf returns its first child.
        if (isLeaf()) {
            TransactionTreeNode belowIt = this;
            TransactionTreeNode p = parent;
            boolean done = false;
            while (!done && (p != null)) {
                int pos = p.getIndex(belowIt) + 1;
                if (pos < p.getChildCount()) {
                    ret = p.children.get(pos);
                    done = true;
                } else {
                    belowIt = p;
                    p = p.parent;
                }
            }
        } else {
            ret = children.get(0);
        }

        return ret;
    }

    // -----------------------------------------------------
    // implementing TreeNode
    @Override
    public TreeNode getChildAt(int childIndex) {
        // Reads the full list, without the visibility check of getChildCount.
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return isEnabled() && isExpanded() ? children.size() : 0;
    }

    /**
     * @return the child count ignoring the expansion setting
     */
    public int getFullCount() {
        return children.size();
    }

    @Override
    public int getIndex(TreeNode node) {
        // -1 when node is not a child.
        return children.indexOf(node);
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return isEnabled() && isExpanded() ? children.isEmpty() : true;
    }

    @Override
    public Enumeration<TransactionTreeNode> children() {
        // Enumerates the live child list while the children are visible, otherwise an empty list.
        return Collections.enumeration(isEnabled() && isExpanded() ? children : EMPTY_NODE_LIST);
    }

    public List<TransactionTreeNode> getAllChildren() {
        // Read-only view of all children, visible or not.
        return Collections.unmodifiableList(children);
    }

    // -----------------------------------------------------
    // implementing MutableTreeNode
    public void insert(MutableTreeNode child, int index) {
        // Only TransactionTreeNode children are accepted, since the cast fails for others. The
        // tree parent is set directly and the model link uses the same index, so both lists stay
        // aligned.
        TransactionTreeNode mnChild = (TransactionTreeNode) child;

        TransactionNode mn = getTransactionNode();
        TransactionNode mnc = mnChild.getTransactionNode();

        children.add(index, mnChild);
        mnChild.parent = this;

        mnc.setParentTransaction(mn, index);
    }

    public void remove(int index) {
        remove(children.get(index));
    }

    public void remove(MutableTreeNode child) {
        // setParent(null) then clears the model's parent link as well.
        children.remove(child);
        child.setParent(null);
    }

    public void removeFromParent() {
        // Needs a parent; calling it on a root fails.
        parent.remove(this);
    }

    public void setParent(MutableTreeNode newParent) {
        parent = (TransactionTreeNode) newParent;

        // Links the model node to the new parent's node, or to null when newParent is null.
        TransactionNode mn = getTransactionNode();
        TransactionNode mnp = (newParent == null) ? null : parent.getTransactionNode();

        mn.setParentTransaction(mnp);
    }

    public void setUserObject(Object object) {
        // Always throws; a node's data comes only from its transaction.
        throw new UnsupportedOperationException(ModuleVSE.resources.get("autogen.vse.stateful.sieditor.TransactionTreeNode.str.2"));
    }

    public String formatArguments(boolean showNames) {
        // Empty string when there are no arguments; otherwise values joined by comma and space,
        // with key= in front when showNames is set, e.g. "a=1, b=2" or "1, 2".
        if (getTransaction().getRequest().getArguments().size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean comma = false;
        for (Parameter pair : getTransaction().getRequest().getArguments()) {
            if (comma) {
                sb.append(", ");
            } else {
                comma = true;
            }
            if (showNames) {
                sb.append(pair.getKey()).append("=");
            }
            sb.append(pair.getValue());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object oo) {
        return super.equals(oo);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: "[42] getUser(id=7)" when ids are shown.
        sb.append(getOperation()).append("(").append(formatArguments(true)).append(")");
        return sb.toString();
    }

}
