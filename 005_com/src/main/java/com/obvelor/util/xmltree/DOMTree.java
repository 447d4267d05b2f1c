package com.obvelor.util.xmltree;

import com.obvelor.util.MString;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.SimpleSearchDialog;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A visual tree control implementation that allows an XML document to be navigated.
 */
public class DOMTree extends ITKOTree {
    /**
     * Default ctor.
     */
    public DOMTree() {
        this(null);
    }

    /**
     * Ctor using DOM document.
     */
    public DOMTree(Document document) {
        super(new Model());
        // hook the renderer
        XMLTreeCellRenderer r = new XMLTreeCellRenderer();
        setCellRenderer(r);
        // handle root node
        setRootVisible(false);
        // set the doc to show
        setDocument(document);
        // hook the ^f function, in place of the quick search's
        getQuickSearch().setKeyStroke(null);
        registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSearch(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                JComponent.WHEN_FOCUSED);
        // hook the F3 function
        registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSearch(true);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), JComponent.WHEN_FOCUSED);
    }

    /**
     * Set the doc.
     */
    public void setDocument(Document document) {
        ((Model) getModel()).setDocument(document);
        // expand all rows
        for (int i = 0; i < getRowCount(); i++) {
            // getRowCount grows as rows expand, so the loop also reaches children opened by
            // earlier iterations, expanding the whole tree.
            expandRow(i);
        }
    }

    /**
     * Get the doc.
     */
    public Document getDocument() {
        return ((Model) getModel()).getDocument();
    }

    /**
     * Get current JTree row selection as Node object or null if none selected.
     */
    public Node getCurrentNode() {
        TreePath tp = getSelectionPath();
        if (tp == null) {
            return null;
        }
        MutableTreeNode tn = (MutableTreeNode) tp.getLastPathComponent();
        Node n = getNode(tn);
        return n;
    }

    /**
     * Get the DOM node mapped to the given tree node.
     */
    public Node getNode(Object treeNode) {
        return ((Model) getModel()).getNode(treeNode);
    }

    /**
     * Set current JTree selection from a Node object (could be from getCurrentNode() or getNode(Object)).
     */
    public void setCurrentNode(final Node n) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A node with no tree mapping yields null here, and then tn.getPath() throws
                // inside the event thread.
                DefaultMutableTreeNode tn = (DefaultMutableTreeNode) ((Model) getModel()).getTreeNodeFor(n);
                TreePath tp = new TreePath(tn.getPath());
                setSelectionPath(tp);
                scrollPathToVisible(tp);
            }
        });
    }

    //------------------------------------------------------------------
    // implementation

    private String lastSearch;
    private boolean lastCase;
    private DefaultMutableTreeNode lastFind;

    /**
     * again=true (F3) continues from the last hit with its text and case flag; otherwise, or if
     * there is no previous hit, it prompts and searches from the root.
     */
    private void doSearch(boolean again) {
        TreeNode from = (TreeNode) getModel().getRoot();
        String find;
        boolean caseSensitive;
        if ((again) && (lastSearch != null) && (lastFind != null)) {
           find = lastSearch;
           from = lastFind;
           caseSensitive = lastCase;
        }
        else {
           SimpleSearchDialog ssd = new SimpleSearchDialog();
           find = ssd.doSearchDlg(this);
           caseSensitive = ssd.isCaseSensitive();
        }
        if (!StrUtil.isEmpty(find)) {
            // A miss clears lastFind, so the next F3 opens the dialog again.
            lastFind = searchTreeFor(from, find, caseSensitive, true);
            if (lastFind == null) {
                JOptionPane.showMessageDialog(null, "Nothing found.");
            }
            else {
                lastSearch = find;
                lastCase = caseSensitive;
                // Selection and scrolling are deferred to the event thread after the dialog has
                // closed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        TreePath tp = new TreePath(lastFind.getPath());
                        setSelectionPath(tp);
                        scrollPathToVisible(tp);
                   }
                });
            }
        }
    }

    /**
     * Scans visible rows after fromHere only, so collapsed nodes are not searched; with wrap it
     * restarts once from the root without wrapping again.
     */
    public DefaultMutableTreeNode searchTreeFor(TreeNode fromHere, String token,
                                                boolean caseSensitive, boolean wrap) {
        // convert
        DefaultMutableTreeNode from = (DefaultMutableTreeNode) fromHere;
        // get row start point
        TreePath selection = new TreePath(from.getPath());
        // For the hidden root this gives -1, so the scan starts at row 0.
        int srow = getRowForPath(selection);
        // walk rows
        for (int i = srow + 1; i < getRowCount(); i++) {
            // get path for searching
            TreePath tp = getPathForRow(i);
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) tp.getLastPathComponent();
            // check contents
            Object obj = n.getUserObject();
            if (obj == null) {
                continue;
            }
            String s = obj.toString();
            // Nodes whose text is empty are skipped, as is every node when the token is empty.
            if (StrUtil.isEmpty(s) || StrUtil.isEmpty(token)) {
                continue;
            }
            if (!caseSensitive) {
                MString m = new MString(s);
                if (m.indexOfIgnoreCase(token) != -1) {
                    return n;
                }
            }
            else {
                if (s.indexOf(token) != -1) {
                    return n;
                }
            }
        }
        if (wrap) {
            // The wrapped pass starts after the root and runs to the end again, so it may return
            // the same node that was the last hit.
            return searchTreeFor((TreeNode) getModel().getRoot(), token, caseSensitive, false);
        }
        return null;
    }

    /**
     * Interacts with the DOMTree JTree
     */
    static class Model extends DefaultTreeModel implements Serializable {
        private Document document;
        private Hashtable nodeMap = new Hashtable();

        private static final long serialVersionUID = 3203156285782711081L;

        /**
         * Default ctor - create an empty model based with no document.
         */
        public Model() {
            this(null);
        }

        /**
         * Ctor given the document.
         */
        public Model(Document document) {
            super(new DefaultMutableTreeNode());
            setDocument(document);
        }

        /**
         * Set underlying document and refresh the model.
         */
        public synchronized void setDocument(Document document) {
            this.document = document;
            // blank out/reset data model
            ((DefaultMutableTreeNode) getRoot()).removeAllChildren();
            nodeMap.clear();
            // throw data to model
            buildTree();
            // One structure-changed event from the root redraws the whole tree after the rebuild.
            fireTreeStructureChanged(this, new Object[] { getRoot() }, new int[0], new Object[0]);
        }

        /**
         * Get underlying document.
         */
        public synchronized Document getDocument() {
            return document;
        }

        // interface for controller

        public synchronized Node getNode(Object treeNode) {
            return (Node) nodeMap.get(treeNode);
        }

        /**
         * Linear scan over every mapping, with cost proportional to the number of mapped DOM
         * nodes.
         */
        public synchronized TreeNode getTreeNodeFor(Node n) {
            if (n == null) {
                return null;
            }
            for (Iterator i = nodeMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (n.equals(entry.getValue())) {
                    return (TreeNode) entry.getKey();
                }
            }
            return null;
        }

        // Builds the visual tree by iterating the document
        private void buildTree() {
            if (document == null) {
                return;
            }
            NodeList nodes = document.getChildNodes();
            int len = nodes != null ? nodes.getLength() : 0;
            MutableTreeNode root = (MutableTreeNode) getRoot();
            for (int i = 0; i < len; i++) {
                Node node = nodes.item(i);
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        insertElementNode(node, root);
                        break;
                    // A child of type DOCUMENT_NODE becomes the new parent for the following
                    // top-level siblings.
                    case Node.DOCUMENT_NODE:
                        root = insertDocumentNode(node, root);
                        break;
                }
            }
        }

        // Inserts a tree node into the current parent for the given node name.
        private MutableTreeNode insertNode(String what, MutableTreeNode where, int type) {
            MutableTreeNode node = new XMLMutableTreeNode(what, type);
            insertNodeInto(node, where, where.getChildCount());
            return node;
        }

        // tree node types: 1 CDATA, 2 text, 3 element, 4 attribute, 5 document
        private MutableTreeNode insertDocumentNode(Node what, MutableTreeNode where) {
            // Type codes must match the ones XMLTreeCellRenderer tests: 1 CDATA, 2 text, 3
            // element, 4 attribute, 5 document.
            MutableTreeNode treeNode = insertNode("<" + what.getNodeName() + '>', where, 5);
            nodeMap.put(treeNode, what);
            return treeNode;
        }

        // Inserts an element node into the current parent for the given node
        // name. Then inserts all of the element attributes of the given node to
        // the tree model under the element node, then inserts all of the
        // children of the element to the tree model under the element node.
        private MutableTreeNode insertElementNode(Node what, MutableTreeNode where) {
            MutableTreeNode element = insertNode(what.getNodeName(), where, 3);
            nodeMap.put(element, what);

            // add attributes of this node to the tree node
            NamedNodeMap attrs = what.getAttributes();
            int attrCount = attrs != null ? attrs.getLength() : 0;
            for (int i = 0; i < attrCount; i++) {
                Node attr = attrs.item(i);
                StringBuffer name = new StringBuffer();
                name.append(attr.getNodeName());
                name.append("=\"");
                // An attribute is shown as name="value", for example id="7".
                name.append(attr.getNodeValue());
                name.append('"');
                MutableTreeNode attrTN = insertNode(name.toString(), element, 4);
                nodeMap.put(attrTN, attr);
            }

            // process children of this node
            NodeList children = what.getChildNodes();
            int len = children != null ? children.getLength() : 0;
            for (int i = 0; i < len; i++) {
                Node node = children.item(i);
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE: // element
                        insertElementNode(node, element);
                        break;
                    case Node.TEXT_NODE: // PCDATA
                        insertTextNode(node, element);
                        break;
                    case Node.CDATA_SECTION_NODE: // CDATA
                        insertCDataSectionNode(node, element);
                        break;
                }
            }
            return element;
        }

        // Inserts a text node into the current parent for the given node value.
        private MutableTreeNode insertTextNode(Node what, MutableTreeNode where) {
            // Whitespace-only text, such as indentation between elements, gets no tree node; kept
            // text is shown trimmed.
            String value = what.getNodeValue().trim();
            if (value.length() > 0) {
                MutableTreeNode treeNode = insertNode(value, where, 2);
                nodeMap.put(treeNode, what);
                return treeNode;
            }
            return null;
        }

        // Inserts a CDATASection node into the current parent for the given
        // node value.
        private MutableTreeNode insertCDataSectionNode(Node what, MutableTreeNode where) {
            StringBuffer CSectionBfr = new StringBuffer();
            CSectionBfr.append(what.getNodeValue());
            if (CSectionBfr.length() > 0) {
                MutableTreeNode treeNode = insertNode(CSectionBfr.toString(), where, 1);
                nodeMap.put(treeNode, what);
                return treeNode;
            }
            return null;
        }
    }




    /**
     * Test app
     */
    public static void main(String[] args) {
        final JFrame f = new JFrame("Test XMLTree");
        f.setSize(640, 480);

        Document doc = null;
        try {
            if (args.length > 0) {
                doc = XMLUtils.openXMLDoc(args[0]);
            }
            else {
                doc = XMLUtils.openXMLDoc("com.obvelor.util.xmltree.simpletest.xml");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        JPanel p = new JPanel(new BorderLayout());

        final DOMTree dt = new DOMTree(doc);

        p.add(dt, BorderLayout.CENTER);

        JPanel butt = new JPanel(new FlowLayout());
        JButton getCurB = new JButton("CurSel");
        butt.add(getCurB);

        p.add(butt, BorderLayout.SOUTH);

        getCurB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Throws if nothing is selected, because getSelectionPath is then null.
                MutableTreeNode tn = (MutableTreeNode) dt.getSelectionPath().getLastPathComponent();
                Node n = ((Model) dt.getModel()).getNode(tn);
                JOptionPane.showConfirmDialog(f, n.toString(), "toString()", JOptionPane.DEFAULT_OPTION);
            }
        });

        f.setContentPane(p);

        f.setVisible(true);
    }

}
