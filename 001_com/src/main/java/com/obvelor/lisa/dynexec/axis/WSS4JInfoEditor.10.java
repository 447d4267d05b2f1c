package com.obvelor.lisa.dynexec.axis;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.swing.components.FullyShowTree;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.Option;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSS4JInfoEditor extends JPanel {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor");
    private DefaultTreeModel model;
    private JTree            tree = new FullyShowTree();

    public static class LogEditorPane extends JEditorPane {
        private int charCacheMax = 0;

        public LogEditorPane() {
            this(0);
        }

        public LogEditorPane(int lineCacheMax) {
            super("text/html", "");
            this.charCacheMax = lineCacheMax;
            this.setEditable(false);
        }

        public void paint(Graphics g) {
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            super.paint(g);
        }

        public void appendHTML(String t) {
            javax.swing.text.Document doc = this.getDocument();

            Reader r = new StringReader(t);
            EditorKit kit = this.getEditorKit();

            try {
                kit.read(r, doc, doc.getLength());
                // Strips trailing newlines and spaces that the HTML reader appends after each
                // read, so repeated appends do not accumulate blank lines. An empty document would
                // make getLength() - 1 negative and raise BadLocationException, which is caught
                // and logged below.
                while (doc.getText(doc.getLength() - 1, 1).equals("\n") || doc.getText(doc.getLength() - 1, 1).equals(" ")) {
                    doc.remove(doc.getLength() - 1, 1);
                }

                // Trims from the front so only the last charCacheMax characters stay; zero or less
                // disables trimming. The minus three gives a small slack before trimming starts.
                // Example: with a limit of 1000 and a length of 1200, the first 200 characters are
                // removed.
                if ((this.charCacheMax > 0) && ((doc.getLength() - 3) > this.charCacheMax)) {
                    doc.remove(0, doc.getLength() - this.charCacheMax);
                }
                // Moves the caret to the end so the pane scrolls to the newest appended text.
                this.setCaretPosition(doc.getLength());
            } catch (IOException e) {
                log.error("Error trying to append to call log.", e);
            } catch (BadLocationException e) {
                log.error("Error trying to append to call log.", e);
            }
        }

        public void copy() {
            Clipboard clipboard;
            if ((clipboard = getClipboard()) != null) {
                try {
                    // Dot and mark can be in either order depending on selection direction, so
                    // they are normalized into start and end.
                    int start = Math.min(this.getCaret().getDot(), this.getCaret().getMark());
                    int end = Math.max(this.getCaret().getDot(), this.getCaret().getMark());
                    // An empty selection leaves the clipboard untouched.
                    if (start != end) {
                        javax.swing.text.Document doc = this.getDocument();
                        StringWriter sw = new StringWriter();
                        // The selection is written through a writer that drops tags, so the
                        // clipboard gets plain text rather than HTML markup.
                        HTMLWriter w = new HTML2TextWriter(sw, doc, start, end);
                        w.write();
                        StringSelection contents = new StringSelection(sw.toString());
                        // Copy failures are silently ignored; the clipboard is left as it was.
                        clipboard.setContents(contents, defaultClipboardOwner);
                    }
                } catch (IOException e) {
                } catch (BadLocationException e) {
                }
            }

        }

        public void copyAll() {
            Clipboard clipboard;
            if ((clipboard = getClipboard()) != null) {
                try {
                    javax.swing.text.Document doc = this.getDocument();
                    StringWriter sw = new StringWriter();
                    // Same as copy() but covers the whole document regardless of selection.
                    HTMLWriter w = new HTML2TextWriter(sw, doc, 0, doc.getLength());
                    w.write();
                    StringSelection contents = new StringSelection(sw.toString());
                    clipboard.setContents(contents, defaultClipboardOwner);
                } catch (IOException e) {
                } catch (BadLocationException e) {
                }
            }
        }

//
//  This owner is called whenever we lose the ownership of the
//  system clipboard.
//
        class ClipboardObserver implements ClipboardOwner {
            public void lostOwnership(Clipboard clipboard,
                                      Transferable contents) {}
        }

// The system clipboard is used as default.
        private Object SandboxClipboardKey = new Object();
        private ClipboardOwner defaultClipboardOwner = new ClipboardObserver();
        private Map clipboardMap = new HashMap();

// Utility method used to access either the System or Sandbox clipboard.
        private Clipboard getClipboard() {
            if (canAccessSystemClipboard()) {
                return getToolkit().getSystemClipboard();
            } else {
                Clipboard clipboard =
                    (Clipboard) clipboardMap.get(SandboxClipboardKey);
                if (clipboard == null) {
                    // The fallback clipboard is cached under a private key so later copies reuse
                    // the same instance.
                    clipboard = new Clipboard(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.LogEditorPane.str.1"));
                    clipboardMap.put(SandboxClipboardKey, clipboard);
                }
                return clipboard;
            }
        }

// Determines if it is possible to access the System clipboard.
// If not, we will use our own Sandbox clipboard.
        private boolean canAccessSystemClipboard = true;

        /**
         * Once a SecurityException is seen, the result is cached as false and the check is not
         * repeated. Without a security manager, access is always allowed.
         */
        private boolean canAccessSystemClipboard() {

            if (canAccessSystemClipboard) {
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    try {
                        sm.checkSystemClipboardAccess();
                        return true;
                    } catch (SecurityException se) {
                        canAccessSystemClipboard = false;
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * HTMLWriter that emits only text content: start tags, comments, options and embedded tags
     * write nothing, and BR becomes a line separator.
     */
    static class HTML2TextWriter extends HTMLWriter {
        public HTML2TextWriter(StringWriter sw, javax.swing.text.Document doc, int start, int end) {
            // HTMLWriter takes a start offset and a length, so end is converted to a length here.
            super(sw, (HTMLDocument) doc, start, end - start);
            // A very large line length keeps the writer from inserting its own line breaks into
            // the copied text.
            this.setLineLength(Integer.MAX_VALUE);
        }

        protected void comment(javax.swing.text.Element elem) {
        }

        protected void startTag(javax.swing.text.Element elem) throws IOException, BadLocationException {
        }

        protected void endTag(javax.swing.text.Element elem) throws IOException {
            // Writes no closing tags; the overridden closeOutUnwantedEmbeddedTags does nothing.
            closeOutUnwantedEmbeddedTags(elem.getAttributes());
        }

        protected void emptyTag(javax.swing.text.Element elem) throws BadLocationException, IOException {
            AttributeSet attr = elem.getAttributes();
            Object nameAttribute = attr.getAttribute(StyleConstants.NameAttribute);
            HTML.Tag name = null;
            if (nameAttribute instanceof HTML.Tag) {
                name = (HTML.Tag) nameAttribute;
                // A BR element has no text, so it is turned into a line break to keep line
                // structure in the copied text.
                if (name == HTML.Tag.BR) {
                    writeLineSeparator();
                }
            }
            closeOutUnwantedEmbeddedTags(attr);
            writeEmbeddedTags(attr);
            // Only content elements carry text; other empty tags such as images produce nothing.
            if (matchNameAttribute(attr, HTML.Tag.CONTENT)) {
                text(elem);
            }
        }

        protected void writeOption(Option option) throws IOException {}
        protected void writeEmbeddedTags(AttributeSet attr) throws IOException {}
        protected void closeOutUnwantedEmbeddedTags(AttributeSet attr) throws IOException {}
    }

    /**
     * Implemented by editor panels that turn their field values into a security header item.
     */
    private interface SecurityHeaderItemPanel {
        public WSS4JInfo.SecurityHeaderItem save();
    }

    /**
     * Context menu that adds send-side and receive-side security actions to the tree, and, when
     * opened on the tree, also offers delete and reordering.
     */
    private class AddSecurityItemPopupMenu extends JPopupMenu {
        private JMenuItem send       = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SendPanel.str.2"));
        private JMenuItem timestamp  = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampPanel.str.4"));
        private JMenuItem username   = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.12"));
        private JMenuItem saml       = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.0"));
        private JMenuItem signature;
        private JMenuItem encrypt;
        private JMenuItem receive;
        private JMenuItem decrypt;
        private JMenuItem sigVerify;
        private JMenuItem samlVerify      = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.1"));
        private JMenuItem timestampRec;
        private JMenuItem usernameVerifier;
        private JMenuItem sigConf;
        private JMenuItem delete;
        private JMenuItem moveUp;
        private JMenuItem moveDown;
        private DefaultMutableTreeNode node;
        private JPopupMenu.Separator separator;

        public AddSecurityItemPopupMenu() {
            signature        = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.9"));
            encrypt          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.3"));

            receive          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.RecvPanel.str.0"));
            decrypt          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.DecryptPanel.str.1"));
            sigVerify        = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SigVerifyPanel.str.1"));
            timestampRec     = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.TimestampRecvPanel.str.4"));
            sigConf          = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureConfirmationPanel.str.1"));
            usernameVerifier = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenVerifierPanel.str.3"));
            delete           = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.2"));
            moveUp           = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.3"));
            moveDown         = new JMenuItem(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.4"));

            receive.setFont(receive.getFont().deriveFont(Font.BOLD));
            send.setFont(send.getFont().deriveFont(Font.BOLD));
            delete.setFont(delete.getFont().deriveFont(Font.ITALIC));
            moveUp.setFont(moveUp.getFont().deriveFont(Font.ITALIC));
            moveDown.setFont(moveDown.getFont().deriveFont(Font.ITALIC));

            send.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SendPanel());
                }
            });
            timestamp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new TimestampPanel());
                }
            });
            username.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new UsernameTokenPanel());
                }
            });
            saml.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SAML1TokenPanel());
                }
            });
            signature.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SignatureTokenPanel());
                }
            });
            encrypt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new EncryptionPanel());
                }
            });

            receive.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new RecvPanel());
                }
            });
            decrypt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new DecryptPanel());
                }
            });
            sigVerify.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SigVerifyPanel());
                }
            });
            samlVerify.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SAML1VerifyPanel());
                }
            });
            timestampRec.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new TimestampRecvPanel());
                }
            });
            sigConf.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new SignatureConfirmationPanel());
                }
            });
            usernameVerifier.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doResults(new UsernameTokenVerifierPanel());
                }
            });

            delete.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedNode();
                }
            });
            moveDown.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    moveSelectedNodeDown();
                }
            });
            moveUp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    moveSelectedNodeUp();
                }
            });

            add(send);
            add(timestamp);
            add(username);
            add(saml);
            add(signature);
            add(encrypt);
            addSeparator();
            add(receive);
            add(decrypt);
            add(sigVerify);
            add(samlVerify);
            add(usernameVerifier);
            add(timestampRec);
            add(sigConf);

            separator = new JPopupMenu.Separator();
            add(separator);
            add(moveUp);
            add(moveDown);
            add(delete);

            // Delete and move entries start hidden; showMe reveals them only when the menu is
            // opened over the tree.
            separator.setVisible(false);
            delete.setVisible(false);
            moveUp.setVisible(false);
            moveDown.setVisible(false);
        }

        /**
         * Inserts the chosen panel as a tree node and selects it. Send and Receive nodes always go
         * under the root; any other item goes under the node passed to the last showMe call.
         */
        private void doResults(SecurityPanel resultPanel) {
            if (resultPanel != null) {
                DefaultMutableTreeNode newNode = null;
                if (resultPanel instanceof SendPanel) {
                    // Resets the target node to the root, replacing whatever showMe set.
                    node = (DefaultMutableTreeNode) model.getRoot();

                    // a new Send node goes before the first Receive node
                    int index = -1;
                    for (int i = 0; i < node.getChildCount(); i++) {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                        Object o = child.getUserObject();
                        if (o instanceof RecvPanel) {
                            index = i;
                            break;
                        }
                    }
                    // Keeps every Send node ahead of the first Receive node; with no Receive node
                    // the Send node is appended at the end.
                    if (index > -1) {
                        node.insert(newNode = new DefaultMutableTreeNode(resultPanel), index);
                        model.nodesWereInserted(node, new int[] { index });
                    } else {
                        node.add(newNode = new DefaultMutableTreeNode(resultPanel));
                        model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
                    }
                } else if (resultPanel instanceof RecvPanel) {
                    node = (DefaultMutableTreeNode) model.getRoot();
                    // The presence check must run before the add, otherwise the new node would
                    // always count as an existing Receive node.
                    boolean contains = !doesNotContain(node, RecvPanel.class);
                    node.add(newNode = new DefaultMutableTreeNode(resultPanel));
                    model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
                    // A second Receive node is still added; the dialog only informs the user.
                    if (contains) {
                        JOptionPane.showMessageDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.5"), ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.AddSecurityItemPopupMenu.str.6"), JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    // Relies on node having been set by showMe; if the menu was never shown, node
                    // is null here.
                    node.add(newNode = new DefaultMutableTreeNode(resultPanel));
                    model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
                }
                // Expands the parent so the newly added child is visible before it is selected.
                tree.expandPath(new TreePath(node.getPath()));
                if (newNode != null) {
                    tree.setSelectionPath(new TreePath(newNode.getPath()));
                }
            }
        }

        /**
         * Enables send-side items only on a Send node and receive-side items only on a Receive
         * node. Each receive-side item is disabled once that node already has a child of that
         * type, so each appears at most once per Receive node.
         */
        public void showMe(DefaultMutableTreeNode node, SecurityPanel panel, JComponent add, int x, int y) {
            this.node = node;
            timestamp.setEnabled(panel instanceof SendPanel);
            username.setEnabled(panel instanceof SendPanel);
            saml.setEnabled(panel instanceof SendPanel);
            signature.setEnabled(panel instanceof SendPanel);
            encrypt.setEnabled(panel instanceof SendPanel);

            decrypt.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, DecryptPanel.class)));
            sigVerify.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, SigVerifyPanel.class)));
            timestampRec.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, TimestampRecvPanel.class)));
            sigConf.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, SignatureConfirmationPanel.class)));
            samlVerify.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, SAML1VerifyPanel.class)));
            usernameVerifier.setEnabled((panel instanceof RecvPanel) && (doesNotContain(node, UsernameTokenVerifierPanel.class)));

            // Delete and move entries apply to a selected tree node, so they show only when the
            // menu is invoked on a JTree.
            separator.setVisible(add instanceof JTree);
            delete.setVisible(add instanceof JTree);
            moveUp.setVisible(add instanceof JTree);
            moveDown.setVisible(add instanceof JTree);
            show(add, x, y);
        }

        /**
         * Returns true when no direct child of node holds a user object of type c or of a subclass
         * of c. Grandchildren are not checked, and a child with a null user object would throw
         * here.
         */
        private boolean doesNotContain(DefaultMutableTreeNode node, Class c) {
            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                if (c.isAssignableFrom(child.getUserObject().getClass())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Renders Send and Receive nodes in bold and greys out disabled security items, with no node
     * icons.
     */
    private class MyDefaultTreeCellRenderer extends DefaultTreeCellRenderer {
        private Font origFont;
        private Font boldFont;
        private Color origFG;

        public MyDefaultTreeCellRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // Captures the look-and-feel font and colour on first use, so that later changes made
            // for one cell can be reset on the next cell.
            if (origFont == null) {
                origFont = getFont();
                // Every cell is set back to the original font and colour before styling, because
                // the same renderer component is reused for all rows.
                boldFont = new Font(origFont.deriveFont(Font.BOLD)){};
            }

            if (origFG == null) {
                origFG = getForeground();
            }

            if (c instanceof JComponent) {
                JComponent component = (JComponent) c;
                // Selected rows keep the selection foreground set by the superclass.
                if ((origFG != null) && !sel) {
                    component.setForeground(origFG);
                }
                if (origFont != null) {
                    component.setFont(origFont);
                }

                if (component instanceof JLabel) {
                    JLabel label = (JLabel) component;
                    label.setIcon(null);
                }
                if (value instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                    Object obj = node.getUserObject();

                    if (obj instanceof SecurityPanel) {
                        SecurityPanel panel = (SecurityPanel) obj;
                        if ((obj instanceof SendPanel) || (obj instanceof RecvPanel)) {
                            if (boldFont != null) {
                                component.setFont(boldFont);
                            }
                        } else {
                            if (!panel.isEnabled() && (origFG != null)) {
                                // Disabled items use a lighter grey when selected so they remain
                                // readable against the selection background.
                                component.setForeground(sel ? Color.lightGray : Color.gray);
                            }
                        }
                    }
                }
            }
            return c;
        }
    }
}
