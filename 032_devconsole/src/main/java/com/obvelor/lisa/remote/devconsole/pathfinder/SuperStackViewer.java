/*
 * Shows a StackView as a tree. The first node is a header built from the thrown class and
 * exception. Then comes one node per frame, each holding its "this" source, its arguments and its
 * locals. Each variable value is parsed as XML into nested field nodes, and shows as plain text
 * when parsing fails. A vertical toolbar expands or collapses the tree, jumps to the frame's
 * method in the classes console, and toggles a source preview in the right half of a split pane.
 * The divider position alone records whether the preview is open. load enables both navigation
 * buttons only when the client knows the view's agent, and clear disables them again.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.management.SourceViewer;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.transactions.StackFrameView;
import com.obvelor.lisa.remote.transactions.StackFrameView.StackFrameVariable;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Viewer used for StackView.
 */
public class SuperStackViewer extends JPanel {

    private static final Icon THIS_ICON = AgentConsole.getIcon("class.png");

    private static final Icon ARG_ICON = AgentConsole.getIcon("parameter.png");

    private static final Icon LOCAL_ICON = AgentConsole.getIcon("variable.png");

    private static final Icon EX_ICON = AgentConsole.getIcon("error.png");

    private static final Icon FIELD_ICON = AgentConsole.getIcon("field.png");

    private static final Icon EXPAND_ICON = AgentConsole.getIcon("expand.png");

    private static final Icon COLLAPSE_ICON = AgentConsole.getIcon("collapse.png");

    private static final Icon SOURCE_ICON = AgentConsole.getIcon("source.png");

    private static final Icon CLASS_VIEW_ICON = AgentConsole.getIcon("javaModule16.png");

    /**
     * The factory and builder are shared by all viewers. If building fails, s_builder stays null,
     * every parse throws, and variableToNode falls back to plain text.
     */
    private static DocumentBuilderFactory s_builderFactory = DocumentBuilderFactory.newInstance();

    private static DocumentBuilder s_builder = null;

    static {
        try {
            // Namespaces and validation are off, and DTD grammars and external DTDs are not
            // loaded, so element names are taken as written and no grammar is fetched.
            s_builderFactory.setFeature("http://xml.org/sax/features/namespaces", false);
            s_builderFactory.setFeature("http://xml.org/sax/features/validation", false);
            s_builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            s_builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // values come from remote agents, so external entities are never resolved
            s_builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            s_builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            s_builder = s_builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    private AgentConsole m_mainConsole;

    private JTree m_tree;

    private JSplitPane m_splitSourcePane;

    private SourceViewer m_sourceViewer;

    private StackView m_view;

    private JButton m_classView;

    private JButton m_source;

    /**
     * Tags each node for StackTreeCellRenderer's icon choice. none marks an empty root, frame
     * marks frame nodes and the header, and field marks nested XML elements.
     */
    private static enum VariableType {
        none, frame, src, arg, local, field
    };

    /**
     * Instantiate.
     * 
     * @param mainConsole
     *            reference to main console
     */
    public SuperStackViewer(AgentConsole mainConsole) {
        m_tree = new JTree();
        m_splitSourcePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        m_classView = new JButton(CLASS_VIEW_ICON);
        m_source = new JButton(SOURCE_ICON);
        m_mainConsole = mainConsole;

        m_sourceViewer = new SourceViewer(mainConsole);

        JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
        toolBar.setFloatable(false);
        toolBar.setBorder(null);
        toolBar.setOpaque(false);

        JButton expand = new JButton(EXPAND_ICON);
        expand.setToolTipText("Expand All");
        expand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DefaultTreeModel model = (DefaultTreeModel) m_tree.getModel();
                if (model.getRoot() != null) {
                    TreeUtils.expandNode(m_tree, new TreePath(model.getRoot()), true);
                }
            }
        });

        JButton collapse = new JButton(COLLAPSE_ICON);
        collapse.setToolTipText("Collapse All");
        collapse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DefaultTreeModel model = (DefaultTreeModel) m_tree.getModel();
                if (model.getRoot() != null) {
                    // Collapses everything, then re-expands the hidden root so the header and
                    // frame nodes stay listed.
                    TreeUtils.expandNode(m_tree, new TreePath(model.getRoot()), false);
                    m_tree.expandPath(new TreePath(model.getRoot()));
                }
            }
        });

        m_classView.setEnabled(false);
        m_classView.setToolTipText("Navigate to selected method view");
        m_classView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigateToClassView();
            }
        });

        m_source.setEnabled(false);
        m_source.setToolTipText("Show Source Preview");
        m_source.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A divider beyond width minus 100 means the preview is hidden. For example, with
                // width 800 and the divider at 4096, it opens at 400 and loads the source.
                // Otherwise the divider moves far right to hide the preview.
                if (m_splitSourcePane.getDividerLocation() > getWidth() - 100) {
                    m_splitSourcePane.setDividerLocation(getWidth() / 2);
                    m_source.setToolTipText("Hide Source Preview");
                    showSource();
                } else {
                    m_splitSourcePane.setDividerLocation(4096);
                    m_source.setToolTipText("Show Source Preview");
                }
            }
        });

        toolBar.add(expand);
        toolBar.add(collapse);
        toolBar.add(m_classView);
        toolBar.add(m_source);

        // Starts with an empty placeholder root. The root is hidden, so its children appear as
        // top-level rows.
        m_tree.setModel(new DefaultTreeModel(new VariableTreeNode()));
        m_tree.setRootVisible(false);
        m_tree.setShowsRootHandles(true);
        m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_tree.setCellRenderer(new StackTreeCellRenderer());
        m_tree.setBorder(null);
        m_tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Selection reloads the source only while the preview is open, which is the
                // inverse of the toggle test above.
                if (m_splitSourcePane.getDividerLocation() < getWidth() - 100) {
                    showSource();
                }
            }
        });

        JScrollPane treePane = new JScrollPane(m_tree);
        treePane.setBorder(null);

        m_splitSourcePane.setLeftComponent(treePane);
        m_splitSourcePane.setRightComponent(m_sourceViewer);
        // Starts with the preview pushed aside. A resize weight of 0.5 splits extra width evenly
        // once it is open.
        m_splitSourcePane.setDividerLocation(4096);
        m_splitSourcePane.setResizeWeight(0.5);

        setBorder(null);
        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.WEST);
        add(m_splitSourcePane, BorderLayout.CENTER);

        if (AgentConsole.isApplet()) {
            setBackground(Color.white);
            m_splitSourcePane.setBackground(Color.white);
            m_splitSourcePane.setUI(new CustomSplitPaneUI(Color.white));
        }
    }

    /**
     * Load.
     * 
     * @param view
     *            view to use
     */
    public void load(StackView view) {
        m_view = view;
        // Both navigation buttons depend on the client knowing the view's agent GUID, because each
        // navigation needs that agent.
        IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo(m_view.getAgentGuid());
        m_classView.setEnabled(info != null);
        m_source.setEnabled(info != null);
        DefaultTreeModel model = (DefaultTreeModel) m_tree.getModel();
        // Replaces the whole tree, and reload tells the JTree to redraw from the new root.
        model.setRoot(viewToNode(view));
        model.reload();
    }

    /**
     * clear tree
     */
    public void clear() {
        m_view = null;
        m_classView.setEnabled(false);
        m_source.setEnabled(false);
        DefaultTreeModel model = (DefaultTreeModel) m_tree.getModel();
        model.setRoot(new VariableTreeNode());
        model.reload();
    }

    private void navigateToClassView() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_tree.getLastSelectedPathComponent();
        if (node != null) {
            // Walks up from the selection to the nearest frame node, so selecting an argument or a
            // nested field still resolves to its frame. From the header, the walk passes the root
            // and ends with null, so nothing happens.
            while (node != null && !(node.getUserObject() instanceof StackFrameView)) {
                node = (DefaultMutableTreeNode) node.getParent();
            }
        }

        if (node != null && node.getUserObject() instanceof StackFrameView) {
            StackFrameView frame = (StackFrameView) node.getUserObject();
            // Selects the agent first, then the classes console, then the package node, and only
            // then the method inside it.
            m_mainConsole.setSelectedAgent(m_view.getAgentGuid());
            m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
            m_mainConsole.getClassesConsole().selectPackageNode(frame.getClassName());
            // signature[0] holds comma-separated Java argument types and signature[1] the return
            // type. For example, "int, java.lang.String" splits into "int" and "java.lang.String"
            // before javaToVM converts them.
            String[] args = frame.getSignature()[0].split(",\\s?");
            String ret = frame.getSignature()[1];
            m_mainConsole.getClassesConsole().selectMethod(new MethodInfo(frame.getClassName(), frame.getMethod(), SignatureUtils.javaToVM(args, ret)));
        }
    }

    private void showSource() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_tree.getLastSelectedPathComponent();
        if (node != null) {
            while (node != null && !(node.getUserObject() instanceof StackFrameView)) {
                node = (DefaultMutableTreeNode) node.getParent();
            }
        }

        if (node != null && node.getUserObject() instanceof StackFrameView) {
            StackFrameView frame = (StackFrameView) node.getUserObject();
            // Looks up the agent again at call time, and does nothing if the client no longer
            // knows it.
            IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo(m_view.getAgentGuid());
            if (info != null) {
                m_sourceViewer.setInfo(info);
                m_sourceViewer.reload(frame.getClassName(), frame.getLineNo());
            }
        }
    }

    private static VariableTreeNode viewToNode(StackView view) {
        VariableTreeNode root = new VariableTreeNode();
        // The header node is typed frame. Because it is the first visible row, the renderer gives
        // it the error icon.
        root.add(new VariableTreeNode(new StackFrameView().new StackFrameVariable(view.getTclazz(), view.getException(), true), VariableType.frame));
        for (Iterator i = view.getFrames().iterator(); i.hasNext();) {
            StackFrameView frame = (StackFrameView) i.next();
            VariableTreeNode frameNode = new VariableTreeNode(frame, VariableType.frame);
            // The frame's source is wrapped as a variable named "this" so it goes through the same
            // XML parsing as arguments and locals.
            StackFrameVariable sfv = new StackFrameView().new StackFrameVariable("this", frame.getSource(), true);
            frameNode.add(variableToNode(sfv, VariableType.src));
            for (StackFrameVariable sfva : frame.getArgs()) {
                frameNode.add(variableToNode(sfva, VariableType.arg));
            }
            for (StackFrameVariable sfvl : frame.getLocals()) {
                frameNode.add(variableToNode(sfvl, VariableType.local));
            }
            root.add(frameNode);
        }
        return root;
    }

    private static VariableTreeNode variableToNode(StackFrameVariable sfv, VariableType type) {
        Document document;
        try {
            // A null or non-String value throws here and falls to the catch, which shows "name:
            // null" or the value's text.
            String value = (String) sfv.getValue();
            value = value.replaceAll("<!\\[CDATA\\{", "<![CDATA["); // restore CDATA sections written with '{' instead of '['
            document = s_builder.parse(new InputSource(new StringReader(value)));
            document.getDocumentElement().normalize();
            Element rootElement = document.getDocumentElement();
            // Prefixes the root element's label with the variable name. For example, name "x" with
            // <Implicit type="int">5</Implicit> gives "x {int}", and addChildren then makes it "x
            // {int} = 5".
            VariableTreeNode rootTreeNode = new VariableTreeNode(sfv.getName() + treeNodeLabel(rootElement), type);
            addChildren(rootTreeNode, rootElement);
            return rootTreeNode;
        } catch (Exception e) {
            // if it fails to parse, just show the string regardless
            return new VariableTreeNode(sfv.getName() + ": " + sfv.getValue(), type);
        }
    }

    /**
     * Text children append " = value" to the parent's label, with whitespace-only text skipped.
     * Every other child node becomes a field node and is filled in by recursion.
     */
    private static void addChildren(VariableTreeNode parentTreeNode, Node parentXMLElement) {
        NodeList childElements = parentXMLElement.getChildNodes();
        for (int i = 0; i < childElements.getLength(); i++) {
            Node childElement = childElements.item(i);
            // CDATA sections are Text nodes too, so their contents are appended to the label the
            // same way.
            if (childElement instanceof Text) {
                if (childElement.getNodeValue().trim().length() > 0) {
                    parentTreeNode.setUserObject(parentTreeNode.getUserObject() + " = " + childElement.getNodeValue().trim());
                }
                continue;
            }
            VariableTreeNode childTreeNode = new VariableTreeNode(treeNodeLabel(childElement), VariableType.field);
            parentTreeNode.add(childTreeNode);
            addChildren(childTreeNode, childElement);
        }
    }

    /**
     * Adds the VariableType to a tree node. The no-argument form keeps none and is used for the
     * hidden root.
     */
    private static class VariableTreeNode extends DefaultMutableTreeNode {

        private VariableType m_type = VariableType.none;

        public VariableTreeNode() {
            super();
        }

        /**
         * instantiate
         * 
         * @param value
         *            value
         * @param type
         *            type of var
         */
        public VariableTreeNode(Object value, VariableType type) {
            super(value);
            m_type = type;
        }

        /**
         * @return the var type
         */
        public VariableType getType() {
            return m_type;
        }

    }

    private static class StackTreeCellRenderer extends DefaultTreeCellRenderer {

        public StackTreeCellRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            VariableTreeNode node = (VariableTreeNode) value;
            Object uo = node.getUserObject();
            VariableType type = node.getType();
            setIcon(null);
            // Row 0 is the header, since the root is hidden, so it shares the error icon with
            // frame nodes.
            if (uo instanceof StackFrameView || row == 0){
                setIcon(EX_ICON);
            } else if (type == VariableType.src) {
                setIcon(THIS_ICON);
            } else if (type == VariableType.arg) {
                setIcon(ARG_ICON);
            } else if (type == VariableType.local) {
                setIcon(LOCAL_ICON);
            } else {
                setIcon(FIELD_ICON);
            }

            String text = String.valueOf(uo);
            if (uo instanceof StackFrameView) {
                // Splits the frame text so that the class and method are bold. For example,
                // "a.b.Foo.bar(int)" gives "a.b." plus bold "Foo.bar" plus "(int)". With no
                // package, as in "Foo.bar(int)", penDot is -1 and all of "Foo.bar" is bold.
                int parens = text.indexOf("(");
                String clazzAndMethod = text.substring(0, parens);

                int lastDot = clazzAndMethod.lastIndexOf(".");
                int penDot = clazzAndMethod.lastIndexOf(".",  lastDot-1);
                String pack = text.substring(0, penDot +1);
                String unclazzAndMethod = text.substring(penDot +1, parens);
                String signature = text.substring(parens);
                setText("<html>" + pack + "<b>" + unclazzAndMethod + "</b>" + signature);
            } else {
                // Greys the first {...} span, shown white when selected. For example, "x {int} =
                // 5" shows "{int}" greyed between "x " and " = 5".
                int pos1 = text.indexOf("{");
                int pos2 = text.indexOf("}", pos1);
                if (pos1 > -1 && pos2 > -1) {
                    String before = text.substring(0, pos1);
                    String middle = text.substring(pos1, pos2+1);
                    String after = text.substring(pos2+1);
                    setText("<html>" + before + "<font color=" + (sel ? "white" : "gray") + ">" + middle + "</font>" + after);
                }
            }
            return this;
        }
    }

    /**
     * Builds a node's label from its name, with "Implicit" blanked, plus the type attribute in
     * braces. For example, <count type="long"> gives "count {long}".
     */
    private static String treeNodeLabel(Node childElement) {
        if (childElement instanceof Text) {
            return childElement.getNodeValue();
        }
        String treeNodeLabel = childElement.getNodeName();
        if (treeNodeLabel.equals("Implicit")) {
            treeNodeLabel = "";
        }
        NamedNodeMap attributes = childElement.getAttributes();
        if (attributes != null && attributes.getLength() > 0) {
            Node typeAttribute = attributes.getNamedItem("type");
            if (typeAttribute != null) {
                treeNodeLabel += " {" + typeAttribute.getNodeValue() + "}";
            }
        }
        return treeNodeLabel;
    }
}
