package com.obvelor.lisa.dynexec.axis;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.components.FullyShowTree;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class WSS4JInfoEditor extends JPanel {
    private static final Log log = LogFactory.getLog(WSS4JInfoEditor.class);

    /**
     * Editor for an outgoing security header: the checkbox drives the mustUnderstand flag and the
     * combo the role.
     */
    private class SendPanel extends SecurityPanel {
        private PrefillCombo role = new PrefillCombo("WSS4JInfoEditor.role", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel()); //$NON-NLS-1$
        
		protected JCheckBox buildEnableComponent() {
    		return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressingEditor.str.19")); //$NON-NLS-1$
    	}

	    public SendPanel() {
	        super(1);
	        // Only the send role combo gets this setup; the receive combo is used as built.
	        WSS4JInfoEditor.setupPrefillCombo(role);
	        gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.1"), role.getComponent()); //$NON-NLS-1$
	    }

        public void display(WSS4JInfo.SecurityHeader header) {
            // The enable box shows mustUnderstand, not whether the header is active.
            enabled.setSelected(header.isMustUnderstand());
            role.setText(header.getRole());
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeader save() {
            WSS4JInfo.SecurityHeader tsp = new WSS4JInfo.SecurityHeader();
            tsp.setSend(true);
            tsp.setMustUnderstand(enabled.isSelected());
            tsp.setRole(role.getText());
            // The entered role is stored in the combo's remembered entries on each save.
            role.saveCurrentEntry();
            return tsp;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.2"); //$NON-NLS-1$
        }

        /**
         * Header panels are always enabled; the checkbox only carries the mustUnderstand value.
         */
        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Editor for an incoming security header; it has only a role and always saves with send set to
     * false.
     */
    private class RecvPanel extends SecurityPanel {
        /**
         * Shares the "WSS4JInfoEditor.role" preference key with the send panel, so both offer the
         * same remembered roles.
         */
        private PrefillCombo role = new PrefillCombo("WSS4JInfoEditor.role", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel()); //$NON-NLS-1$
		protected JCheckBox buildEnableComponent() {
			// no enable field for recv
    		return null;
    	}

        public RecvPanel() {
            super(1);
            // Reuses the send panel's label key for the role field.
            gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.1"), role.getComponent()); //$NON-NLS-1$
        }

        public void display(WSS4JInfo.SecurityHeader header) {
            role.setText(header.getRole());
            setUIEnabledState();
        }

        public WSS4JInfo.SecurityHeader save() {
            WSS4JInfo.SecurityHeader tsp = new WSS4JInfo.SecurityHeader();
            tsp.setSend(false);
            tsp.setRole(role.getText());
            role.saveCurrentEntry();
            return tsp;
        }

        public String toString() {
            return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.RecvPanel.str.0"); //$NON-NLS-1$
        }

        public boolean isEnabled() {
            return true;
        }
    }

    private JPanel itemPanel;
    private DefaultTreeModel model;
    private AddSecurityItemPopupMenu popup = new AddSecurityItemPopupMenu();
    private JCheckBox wsibsp = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.2")); //$NON-NLS-1$
    private JButton export;
    private JButton importFromFile;
    private String curDir;
    private TestCaseInfo testCaseInfo;
    
    /**
     * The test case info is kept as given; setup builds the whole UI at once.
     */
    public WSS4JInfoEditor (TestCaseInfo tci) {
      testCaseInfo = tci;
      setup();
    }

    private void setup() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        model = new DefaultTreeModel(root);
        tree.setModel(model);
        // The root carries no panel; only headers and their items are visible.
        tree.setRootVisible(false);
        DefaultTreeCellRenderer renderer = new MyDefaultTreeCellRenderer();
        tree.setCellRenderer(renderer);

        setLayout(new BorderLayout());
        itemPanel = new JPanel(new BorderLayout());
        itemPanel.setOpaque(false);
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setOpaque(false);

        JPanel buttonPanel = new LisaGradientPanel(new FlowLayout());
        buttonPanel.setOpaque(false);
        // The add action uses a mouse-press listener rather than an action listener so the popup
        // can be placed under the button.
        final JButton add = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.add.b.tt"), ModuleLegacy.resources.getIcon("icon.plus-light"), "");
        add.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                TreePath tp = tree.getSelectionPath();
                SecurityPanel sp = null;
                // With no usable selection the root is passed with a null panel, letting the popup
                // offer top-level headers only.
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                if (tp != null) {
                    Object[] selPath = tp.getPath();
                    // Path element 0 is the hidden root; element 1 is always the top-level header
                    // node, even when an item below it is selected, so items are added to that
                    // header.
                    if (selPath.length > 1) {
                        selectedNode = (DefaultMutableTreeNode) selPath[1];
                        sp = (SecurityPanel) selectedNode.getUserObject();
                        log.debug("selected main:" + sp);
                    } else {
                        log.debug("path length " + selPath.length);
                    }
                } else {
                    log.debug("nothing selected");
                }
                // Opens the popup just below the add button, one pixel under its bottom edge.
                popup.showMe(selectedNode, sp, add, 0, add.getSize().height + 1);
            }
        });
        buttonPanel.add(add);

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only the right mouse button opens the popup; the clicked row is selected first
                // so the popup and the item panel agree.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                    SecurityPanel sp = null;
                    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                    if (tp != null) {
                        Object[] selPath = tp.getPath();
                        if (selPath.length > 1) {
                            selectedNode = (DefaultMutableTreeNode) selPath[1];
                            sp = (SecurityPanel) selectedNode.getUserObject();
                            log.debug("selected main:" + sp);
                        } else {
                            log.debug("path length " + selPath.length);
                        }
                    } else {
                        log.debug("nothing selected");
                    }
                    // tp may be null for a click on empty space, which clears the selection and
                    // hands the popup the root.
                    tree.setSelectionPath(tp);
                    popup.showMe(selectedNode, sp, tree, e.getX(), e.getY());
                }
            }
        });

        JButton up = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.up.b.tt"), ModuleLegacy.resources.getIcon("icon.move-up"), "");
        up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelectedNodeUp();
            }
        });
        buttonPanel.add(up);
        JButton down = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.down.b.tt"), ModuleLegacy.resources.getIcon("icon.move-down"), "");
        down.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelectedNodeDown();
            }
        });
        buttonPanel.add(down);
        JButton del = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.del.b"), ModuleLegacy.resources.getIcon("icon.trash"), "");
        del.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedNode();
            }
        });
        buttonPanel.add(del);
        importFromFile = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.import.b"), ModuleLegacy.resources.getIcon("icon.new.reload"), "");
        importFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importFromFile();
            }
        });
        buttonPanel.add(importFromFile);
        export = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.export.b"), ModuleLegacy.resources.getIcon("icon.toolbar.save.small"), "");
        export.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportToFile();
            }
        });
        buttonPanel.add(export);
        treePanel.add(buttonPanel, BorderLayout.NORTH);

        JScrollPane pane = new JScrollPane(tree);
        // A split resize weight of 0 below gives extra width to the item panel, while the tree
        // keeps this preferred size.
        pane.setPreferredSize(new Dimension(160, 200));
        pane.setMinimumSize(new Dimension(50, 50));
        treePanel.add(pane, BorderLayout.CENTER);
        treePanel.add(wsibsp, BorderLayout.SOUTH);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, itemPanel);
        splitPane.setResizeWeight(0);
        splitPane.setOpaque(false);
        add(splitPane, BorderLayout.CENTER);
        // Single selection keeps the move, delete and add actions working on exactly one node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The item panel always shows only the panel of the current selection; it is
                // emptied first so a cleared selection leaves it blank.
                itemPanel.removeAll();
                if (e != null) {
                    TreePath tp = e.getNewLeadSelectionPath();
                    if (tp != null) {
                        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
                        if (selectedNode != null) {
                            SecurityPanel sp = (SecurityPanel) selectedNode.getUserObject();
                            if (sp != null) {
                                // Refresh enabled state before showing, since other fields may
                                // have changed it while the panel was hidden.
                                sp.setUIEnabledState();
                                itemPanel.add(sp.getPanel(), BorderLayout.CENTER);
                            }
                        }
                    } else {
                        // selection was cleared: select the parent of the previous selection
                        if (e.getOldLeadSelectionPath() != null) tree.setSelectionPath(e.getOldLeadSelectionPath().getParentPath());
                    }
                }
                // Needed after removeAll/add for Swing to lay out and draw the new contents.
                itemPanel.revalidate();
                itemPanel.repaint();
            }
        });
    }

    /**
     * Declared after setup() but initialised before the constructor body runs, since field
     * initialisers execute before it; tree is therefore ready when setup() uses it.
     */
    private KeystoreLog ksLog = new KeystoreLog();

    private JTree tree = new FullyShowTree();

    private void exportToFile() {
        String filename = BrowseForStreamButton.browseFilesystem(false, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.3"), curDir, //$NON-NLS-1$
                new SimpleFileFilter(new String[]{"wss"},
                		ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.5")), export, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.83")); //$NON-NLS-1$ //$NON-NLS-2$
        if (filename != null) {
            // The folder of the chosen file becomes the starting folder for the next import or
            // export.
            curDir = new File(filename).getParent();
            try {
                WSS4JInfo info = new WSS4JInfo();
                // Exports the current editor state, not the saved step, wrapped in a single "wss"
                // element so import can read it back as one document.
                save(info);
                StringWriter out = new StringWriter();
                PrintWriter pw = new PrintWriter(out);
                // The writer wraps a StringWriter, so nothing touches the file until the content
                // is complete.
                XMLUtils.streamOpenTag(pw, "wss"); //$NON-NLS-1$
                info.writeXML(pw);
                XMLUtils.streamCloseTag(pw, "wss"); //$NON-NLS-1$
                // Writes the whole text at once, only after the XML was built without error.
                StreamHelp.writeFileOfString(filename, out.toString(), false);
            } catch (Exception e) {
                log.error("An error occurred trying to save the file:" + filename, e); //$NON-NLS-1$
                LisaGuiPanel.errorMsg(this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.3"),  //$NON-NLS-1$
                        ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.7",filename), e);  //$NON-NLS-1$
            }
        }
    }

    private void importFromFile() {
        String filename = BrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.8"), curDir,  //$NON-NLS-1$
                new SimpleFileFilter(new String[]{"wss"},
                		ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.5")), importFromFile); //$NON-NLS-1$
        if (filename != null) {
            curDir = new File(filename).getParent();
            try {
                // Import replaces the whole tree through display; a read or parse failure leaves
                // the current tree unchanged and reports the error.
                Document doc = XMLUtils.openXMLDoc(filename, false);
                display(new WSS4JInfo(doc.getDocumentElement()));
            } catch (Exception e) {
                log.error("An error occurred trying to load the file:" + filename, e); //$NON-NLS-1$
                LisaGuiPanel.errorMsg(this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.8"),  //$NON-NLS-1$
                        ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.9",filename), e);   //$NON-NLS-1$
            }
        }
    }

    private void moveSelectedNodeDown() {
        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
            int index = parent.getIndex(selectedNode);
            // Only a node that is not already last may move down; a node at index 2 of 3 children
            // has 2 < 2 false and stays put.
            boolean move = index < parent.getChildCount() - 1;
            if (move) {
                Object o = selectedNode.getUserObject();
                // Keeps every send header above every receive header: a send node is never moved
                // down past a receive node, so display and save see all sends first.
                if (o instanceof SendPanel) {
                    DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(index + 1);
                    Object nxt = next.getUserObject();
                    if (nxt instanceof RecvPanel) {
                        move = false;
                    }
                }
            }
            if (move) {
                // Remove first and then insert at index + 1: after the removal the former next
                // sibling sits at index, so index + 1 places the node right after it.
                parent.remove(index);
                parent.insert(selectedNode, index + 1);
                // Rebuilding the parent's structure collapses its rows, so the tree is re-expanded
                // and the moved node selected again to keep it visible and shown in the item
                // panel.
                model.nodeStructureChanged(parent);
                expandEntireTree();
                tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }
        }
    }

    private void moveSelectedNodeUp() {
        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
            int index = parent.getIndex(selectedNode);
            // Index 0 cannot move up; any other index swaps with its left neighbour.
            boolean move = index > 0;
            if (move) {
                Object o = selectedNode.getUserObject();
                // Mirror of the down rule: a receive node never moves up past a send node, so the
                // send/receive boundary stays fixed.
                if (o instanceof RecvPanel) {
                    DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(index - 1);
                    Object nxt = next.getUserObject();
                    if (nxt instanceof SendPanel) {
                        move = false;
                    }
                }
            }
            if (move) {
                parent.remove(index);
                // After removal the former previous sibling is still at index - 1, so inserting
                // there puts the node just before it.
                parent.insert(selectedNode, index - 1);
                model.nodeStructureChanged(parent);
                expandEntireTree();
                tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }
        }
    }

    private void deleteSelectedNode() {
        TreePath tp = tree.getSelectionPath();
        if (tp != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp.getLastPathComponent();
            if (selectedNode != null) {
                // A return of 0 is the YES option; any other answer leaves the tree unchanged.
                if (JOptionPane.showConfirmDialog(this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.10",selectedNode), ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.11"), JOptionPane.YES_NO_OPTION) == 0) { //$NON-NLS-1$
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
                    int index = parent.getIndex(selectedNode);
                    // Removing a header node also removes all its items with it.
                    parent.remove(index);
                    // Tells the model exactly which child went, so the tree updates without a full
                    // rebuild.
                    model.nodesWereRemoved(parent, new int[]{index}, new Object[]{selectedNode});
                }
            }
        }
    }

    private void expandEntireTree() {
        DefaultMutableTreeNode root1 = (DefaultMutableTreeNode) model.getRoot();
        // Only top-level header nodes are expanded; item nodes have no children.
        for (int i = 0; i < root1.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root1.getChildAt(i);
            tree.expandPath(new TreePath(child.getPath()));
        }
    }



    public void display(WSS4JInfo info) {
        DefaultMutableTreeNode root1 = new DefaultMutableTreeNode();
        // Add all send entries
        WSS4JInfo.SecurityHeader[] sentries = info.getHeaders();
        // A missing header list still yields one empty send header, so the tree always has a send
        // node to add items to.
        if (sentries == null) {
            WSS4JInfo.SecurityHeader sh = new WSS4JInfo.SecurityHeader();
            sh.setSend(true);
            sentries = new WSS4JInfo.SecurityHeader[]{sh};
        }
        // Two passes over the same array: all send headers are added first, then all receive
        // headers, whatever order they had in the info object.
        for (int i = 0; i < sentries.length; i++) {
            WSS4JInfo.SecurityHeader securityHeader = sentries[i];
            if (securityHeader.isSend()) {
                SendPanel sendPanel = new SendPanel();
                sendPanel.display(securityHeader);
                DefaultMutableTreeNode sendNode = new DefaultMutableTreeNode(sendPanel);
                root1.add(sendNode);

                WSS4JInfo.SecurityHeaderItem[] items = securityHeader.getItems();
                if (items != null) {
                    for (int ii = 0; ii < items.length; ii++) {
                        WSS4JInfo.SecurityHeaderItem item = items[ii];
                        SecurityPanel temp = null;
                        if (item instanceof WSS4JInfo.Timestamp) {
                            temp = new TimestampPanel();
                            ((TimestampPanel) temp).display((WSS4JInfo.Timestamp) item);
                        } else if (item instanceof WSS4JInfo.UsernameToken) {
                            temp = new UsernameTokenPanel();
                            ((UsernameTokenPanel) temp).display((WSS4JInfo.UsernameToken) item);
                        } else if (item instanceof WSS4JInfo.Signature) {
                            temp = new SignatureTokenPanel();
                            ((SignatureTokenPanel) temp).display((WSS4JInfo.Signature) item);
                        } else if (item instanceof WSS4JInfo.SAML1AssertionToken) {
                            temp = new SAML1TokenPanel();
                            ((SAML1TokenPanel) temp).display((WSS4JInfo.SAML1AssertionToken) item);
                        } else if (item instanceof WSS4JInfo.Encryption) {
                            temp = new EncryptionPanel();
                            ((EncryptionPanel) temp).display((WSS4JInfo.Encryption) item);
                        } else {
                            // Items of an unknown type are logged and skipped, so they are dropped
                            // from the tree and lost on the next save.
                            log.error("Unexpected Security Header type for Send Action: " + item);
                        }
                        if (temp != null) {
                            DefaultMutableTreeNode n = new DefaultMutableTreeNode(temp);
                            sendNode.add(n);
                        }
                    }
                }
            }
        }
        // Second pass adds only receive headers, placing them after every send header built in the
        // first pass.
        for (int i = 0; i < sentries.length; i++) {
            WSS4JInfo.SecurityHeader securityHeader = sentries[i];
            if (!securityHeader.isSend()) {
                RecvPanel recvPanel = new RecvPanel();
                recvPanel.display(securityHeader);
                DefaultMutableTreeNode recvNode = new DefaultMutableTreeNode(recvPanel);
                root1.add(recvNode);

                WSS4JInfo.SecurityHeaderItem[] items = securityHeader.getItems();
                if (items != null) {
                    for (int ii = 0; ii < items.length; ii++) {
                        WSS4JInfo.SecurityHeaderItem item = items[ii];
                        SecurityPanel temp = null;
                        if (item instanceof WSS4JInfo.Decryption) {
                            temp = new DecryptPanel();
                            ((DecryptPanel) temp).display((WSS4JInfo.Decryption) item);
                        } else if (item instanceof WSS4JInfo.SignatureVerifier) {
                            temp = new SigVerifyPanel();
                            ((SigVerifyPanel) temp).display((WSS4JInfo.SignatureVerifier) item);
                        } else if (item instanceof WSS4JInfo.SAML1AssertionVerifier) {
                            temp = new SAML1VerifyPanel();
                            ((SAML1VerifyPanel) temp).display((WSS4JInfo.SAML1AssertionVerifier) item);
                        } else if (item instanceof WSS4JInfo.TimestampRec) {
                            temp = new TimestampRecvPanel();
                            ((TimestampRecvPanel) temp).display((WSS4JInfo.TimestampRec) item);
                        } else if (item instanceof WSS4JInfo.SignatureConfirmation) {
                            temp = new SignatureConfirmationPanel();
                            ((SignatureConfirmationPanel) temp).display((WSS4JInfo.SignatureConfirmation) item);
                        } else if (item instanceof WSS4JInfo.UsernameTokenVerifier) {
                            temp = new UsernameTokenVerifierPanel();
                            ((UsernameTokenVerifierPanel) temp).display((WSS4JInfo.UsernameTokenVerifier) item);
                        } else {
                            // As on the send side, unrecognised receive items are logged and left
                            // out of the tree.
                            log.error("Unexpected Security Header type for Recv Action: " + item);
                        }
                        if (temp != null) {
                            DefaultMutableTreeNode n = new DefaultMutableTreeNode(temp);
                            recvNode.add(n);
                        }
                    }
                }
            }
        }
        // Replacing the root discards the old tree and its selection; the new top-level nodes are
        // expanded next so their items show.
        model.setRoot(root1);
        for (int i = 0; i < root1.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) root1.getChildAt(i);
            tree.expandPath(new TreePath(n.getPath()));
        }
        // The compliance box is set from the info on every display, including after an import.
        wsibsp.setSelected(info.isWsiBSPCompliant());
    }

}
