/*
 * Helpers for Swing trees that show transaction frames, sampling frames, or class and URL nodes:
 * recursive expansion or collapse of a subtree, selecting a given frame, saving and reapplying
 * expansion state, and building DefaultMutableTreeNode mirrors of a class hierarchy, optionally
 * filtered by a substring. Recursion follows each node type's own child list, growing the TreePath
 * with pathByAddingChild at each step. buildExpansionMap records per-frame state that
 * applyExpansionMap later restores by map key lookup.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.plumbing.JMSStub;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ClassNode;

import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JTree;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeUtils {
    public static void expandNode(JTree tree, TreePath path, boolean expand) {
        // Will-expand listeners are detached so the bulk expansion does not trigger them, and the
        // finally block puts them back even if expansion throws; nested calls find none, so only
        // the outermost call restores them.
        TreeWillExpandListener ls[] = tree.getTreeWillExpandListeners();
        for (TreeWillExpandListener l : ls)
            tree.removeTreeWillExpandListener(l);
        try {
            expandNodeImpl(tree, path, expand);
        } finally {
            for (TreeWillExpandListener l : ls)
                tree.addTreeWillExpandListener(l);
        }
    }

    private static void expandNodeImpl(JTree tree, TreePath path, boolean expand) {
        Object node = path.getLastPathComponent();

        // Nodes of any other type are treated as leaves: only the path itself is expanded or
        // collapsed.
        if (node instanceof TransactionFrame) {
            Collection children = ((TransactionFrame) node).getChildren();

            for (Object c : children)
                expandNode(tree, path.pathByAddingChild(c), expand);
        } else if (node instanceof SamplingFrame) {
            Collection children = ((SamplingFrame) node).getChildren();

            for (Object c : children)
                expandNode(tree, path.pathByAddingChild(c), expand);
        } else if (node instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node;

            for (int i = 0; i < dmtn.getChildCount(); i++)
                expandNode(tree, path.pathByAddingChild(dmtn.getChildAt(i)), expand);
        }

        // Runs after the children's recursion, so each subtree is expanded or collapsed bottom-up.
        if (expand)
            tree.expandPath(path);
        else
            tree.collapsePath(path);
    }

    /**
     * Depth-first search for the frame equal to which; a hit selects that path and returns its
     * row, a miss returns 0, and the first non-zero result ends the search.
     */
    public static int selectedNode(JTree tree, TreePath path, TransactionFrame which) {
        TransactionFrame node = (TransactionFrame) path.getLastPathComponent();

        if (which.equals(node)) {
            tree.setSelectionPath(path);
            return tree.getRowForPath(path);
        }

        for (Object c : node.getChildren()) {
            int ret = selectedNode(tree, path.pathByAddingChild(c), which);
            if (ret != 0)
                return ret;
        }

        return 0;
    }

    public static void buildExpansionMap(JTree tree, TreePath path, Map<TransactionFrame, Boolean> map) {
        TransactionFrame node = (TransactionFrame) path.getLastPathComponent();

        // Keys are frames, so the map holds one entry per frame found by equality anywhere in the
        // subtree.
        map.put(node, tree.isExpanded(path));

        for (Object c : node.getChildren())
            buildExpansionMap(tree, path.pathByAddingChild(c), map);
    }

    public static void applyExpansionMap(JTree tree, TreePath path, Map<TransactionFrame, Boolean> map) {
        TransactionFrame node = (TransactionFrame) path.getLastPathComponent();

        // Frames missing from the map are collapsed.
        boolean expand = map.containsKey(node) && (boolean) map.get(node);

        if (expand)
            tree.expandPath(path);
        else
            tree.collapsePath(path);

        for (Object c : node.getChildren())
            applyExpansionMap(tree, path.pathByAddingChild(c), map);
    }

    static public DefaultMutableTreeNode classToNode(ClassNode cn) {
        return classToNode(cn, false);
    }

    /**
     * Builds one node per ClassNode recursively, in the order getChildren returns them; children
     * are always built through the single-argument variant.
     */
    static public DefaultMutableTreeNode classToNode(ClassNode cn, boolean isFlat) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(cn, true);

        Set res = cn.getChildren();
        for (Object o : res) {
            ClassNode ncn = (ClassNode) o;
            DefaultMutableTreeNode cndmtn = classToNode(ncn);
            node.add(cndmtn);
        }

        return node;
    }

    static public DefaultMutableTreeNode filteredClassToNode(ClassNode cn, String filter) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(cn, true);
        // Orders non-leaves before leaves, then by name; the TreeSet keeps only one of any two
        // children that compare equal.
        Comparator<ClassNode> c = new Comparator<ClassNode>() {
            public int compare(ClassNode c1, ClassNode c2) {
                if (c1.isLeaf() && !c2.isLeaf())
                    return 1;
                if (c2.isLeaf() && !c1.isLeaf())
                    return -1;
                return c1.getName().compareTo(c2.getName());
            }
        };
        Set<ClassNode> res = new TreeSet<ClassNode>(c);
        res.addAll(cn.getChildren());

        for (ClassNode ncn : res) {
            DefaultMutableTreeNode cndmtn = filteredClassToNode(ncn, filter);
            // A child is added only if its own recursion did not mark it excluded; the flag is
            // then cleared so it does not carry into later filtering, while the top node keeps
            // whatever flag this call set.
            if (!ncn.isExcluded())
                node.add(cndmtn);
            ncn.setExcluded(false);
        }

        // A node left with no kept children survives only if its full path contains the filter;
        // e.g. with filter "Util", a leaf whose path contains "Util" is kept, and a package whose
        // leaves were all dropped is dropped too unless its own path matches.
        if (node.getChildCount() == 0 && !cn.getFullPath().contains(filter))
            cn.setExcluded(true);

        return node;
    }

    static public DefaultMutableTreeNode stubsToNode(List<JMSStub> list) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode();

        for (JMSStub jmss : list) {
            String tmp = jmss.getType();
            for (String pks : tmp.split("\\.")) {

            }
        }

        return node;
    }

    static public void main(String args[]) {
        String tmp = "com.obvelor.Client[]";
        String ss[] = tmp.split("\\.");
        System.out.println(ss.length);
    }

    /**
     * Looks only at direct children, not deeper levels, returning the first match or null.
     */
    public static DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, String which) {
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) node.getChildAt(i);
            if (c.getUserObject() instanceof ClassNode) {
                ClassNode cn = (ClassNode) c.getUserObject();
                if (cn.getName().equals(which)) {
                    return c;
                }
            } else if (c.getUserObject() instanceof URL) {
                URL url = (URL) c.getUserObject();
                // URL files are compared after turning %20 into spaces and dropping one leading
                // slash, e.g. "/C:/my%20libs/a.jar" matches "C:/my libs/a.jar".
                String file = url.getFile().replaceAll("%20", " ");

                if (file.startsWith("/"))
                    file = file.substring(1);

                if (file.equals(which))
                    return c;
            }
        }
        return null;
    }

    /**
     * Counts leaf descendants below node; node itself is never counted, so a childless node gives
     * 0.
     */
    public static int getLeavesCount(DefaultMutableTreeNode node) {
        int ret = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) node.getChildAt(i);
            ret += c.isLeaf() ? 1 : getLeavesCount(c);
        }
        return ret;
    }
}
