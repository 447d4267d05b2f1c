package com.obvelor.lisa.xml.editor;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOJTable;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Document;

/**
 * A graphical XML editor, which uses {@link XMLTreeTable} to render the tree of Document, Elements, Attributes, and
 * Text nodes of an XML document.
 */
public class XMLEditor extends JPanel implements PropertyChangeListener,
        ValidationResultsPanel.ValidationResultsNodeSelectedEventListener, TreeModelListener {
    protected static final Logger logger = Logger.getLogger(XMLEditor.class);

    /**
     * Model of the XMLTreeTable
     */
    private XMLTreeTableModel xmlTreeTableModel;

    /**
     * The tree table view
     */
    protected XMLTreeTable xmlTreeTable;

    /**
     * Validation results panel
     */
    private ValidationResultsPanel validationResultsPanel = new ValidationResultsPanel();

    /**
     * Show validation results button on toolbar
     */
    private JButton showValidationErrorsButton;

    /**
     * TestExec instance used for in-state values (may be null)
     */
    private TestExec testExec = TestExec.makeSimpleTestExec();

    /**
     * The use case of an action to add a new element node
     */
    private class AddElementNodeAction extends AddNodeAction {
        public AddElementNodeAction(String name, DocumentTreeTableNode parentNode) {
            super(name, parentNode);
        }

        public AddElementNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            // The new element is created in the DOM document that owns the parent's tree, keeping
            // it within the same document.
            return new ElementTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    /**
     * The use case of an action to toggle between whether text nodes are displayed
     */
    private static class ToggleShowTextNodesAction extends AbstractAction {
        private XMLEditor xmlEditor;

        public ToggleShowTextNodesAction(String name, XMLEditor xmlEditor) {
            super(name);
            this.xmlEditor = xmlEditor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            xmlEditor.setShowTextNodes(!xmlEditor.isShowTextNodes());
        }

        @Override
        public boolean isEnabled() {
            // Toggling is disabled when the document holds only text children, since hiding text
            // would leave nothing to show.
            return !DOMUtils.containsOnlyTextChildren(xmlEditor.getDocument());
        }
    }

    /**
     * Nillable constants
     */
    private enum Nillable {
        NO,
        NO_AND_NIL,
        YES,
    }

    /**
     * The use case of an action to validate the Document node
     */
    private class ValidateDocumentAction extends AbstractAction {
        public ValidateDocumentAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Validate the document
                DocumentTreeTableNode documentNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();
                Document document = documentNode.getDOMDocument();

                // Validation still proceeds without a TestExec; in that case only a warning is
                // logged.
                if (testExec == null) {
                    logger.warn("No testExec instance is available.");
                }

                List<String> invalidNodeXPaths = validationResultsPanel.validate(getXMLSchemas(), new DOMSource(document));
                // The results panel is revealed by clicking the toolbar button, so the button's
                // own toggle state stays in step with the panel's visibility.
                if (!validationResultsPanel.isShowing()) {
                    showValidationErrorsButton.doClick();
                }

                // Nodes are marked invalid only after the panel has run validation; the element
                // icons read this state through isValid.
                updateInvalidNodes(invalidNodeXPaths);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Custom mouse adapter to handle the logic of how users launch popup menus
     */
    private class TreeTablePopupMenuMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // Popup triggers arrive on press on some platforms and on release on others, so both
            // handlers check isPopupTrigger. Only the release path changes the selection.
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int rowIndex = xmlTreeTable.rowAtPoint(e.getPoint());
                // The row under the pointer is selected before the menu is built, so the menu acts
                // on the node that was right-clicked rather than on the previous selection. A
                // point outside all rows yields -1, and showPopupMenu then finds no path and
                // returns.
                xmlTreeTable.setRowSelectionInterval(rowIndex, rowIndex);
                showPopupMenu(e);
            }
        }

        private void showPopupMenu(MouseEvent e) {
            int rowIndex = xmlTreeTable.rowAtPoint(e.getPoint());
            JTree tree = xmlTreeTable.getTree();
            TreePath treePath = tree.getPathForRow(rowIndex);
            XMLTreeTableNode xmlTreeTableNode = treePath != null ? (XMLTreeTableNode) treePath.getLastPathComponent() : null;
            if (xmlTreeTableNode == null) {
                return;
            }
            JPopupMenu popupMenu = buildPopupMenu(xmlTreeTableNode, e);
            if (popupMenu == null) {
                return;
            }

            // An empty menu is never shown, which would otherwise appear as a blank popup.
            if (popupMenu.getComponentCount() > 0) {
                popupMenu.show(xmlTreeTable, e.getX(), e.getY());
            }
        }
    }

    /**
     * Mouse adapter for the component under the tree table to handle basic popup menu logic for adding children
     * elements based on the schema
     */
    private class ScrollPanePopupMenuMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }

        private void showPopupMenu(MouseEvent e) {
            DocumentTreeTableNode documentTreeTableNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();
            // Only offer this menu while the document has no children
            if (documentTreeTableNode.getChildCount() > 0) {
                return;
            }

            JPopupMenu popupMenu = new JPopupMenu();
            boolean addSchemaElementMenuAdded = false;

            // Create list of schema top-level elements to add to the document
            List<XmlSchemaElement> childSchemaElements = SchemaUtils.getAvailableChildElements(getXMLSchemas(),
                    (XmlSchemaElement) null, true, false);
            // Schema-dependent menu items are only added when the schemas offer elements
            if (!childSchemaElements.isEmpty()) {
                // With up to 20 top-level schema elements, each one gets its own submenu entry.
                // Beyond that, a single action is shown that receives no element, so the list does
                // not overflow the screen.
                if (childSchemaElements.size() <= 20) {
                    JMenu addSchemaElementMenu = new JMenu(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23"));
                    for (XmlSchemaElement childSchemaElement : childSchemaElements) {
                        addSchemaElementMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(childSchemaElement.getName(),
                                documentTreeTableNode, childSchemaElement)));
                    }
                    popupMenu.add(addSchemaElementMenu);
                } else {
                    popupMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.24"), documentTreeTableNode)));
                }

                addSchemaElementMenuAdded = true;
            }

            if (addSchemaElementMenuAdded) {
                popupMenu.addSeparator();
            }

            // Add top-level element node, parent=documentNode
            popupMenu.add(new JMenuItem(new AddElementNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.27"), documentTreeTableNode)));
            popupMenu.addSeparator();
            JCheckBoxMenuItem hideTextNodesMenuItem = new JCheckBoxMenuItem(new ToggleShowTextNodesAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.20"), XMLEditor.this));
            // The check box reads "hide", so its state is the inverse of isShowTextNodes.
            hideTextNodesMenuItem.setSelected(!isShowTextNodes());
            popupMenu.add(hideTextNodesMenuItem);

            if (popupMenu.getComponentCount() > 0) {
                popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Custom mouse adapter to display tooltips for relevant columns
     */
    private class TooltipMouseAdapter extends MouseMotionAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            int row = xmlTreeTable.rowAtPoint(e.getPoint());
            // When the pointer is below the last row, the tooltip is left as it was.
            if (row < 0) {
                return;
            }
            int viewColumn = xmlTreeTable.columnAtPoint(e.getPoint());
            int modelColumn = xmlTreeTable.convertColumnIndexToModel(viewColumn);
            // Cases 0, 1 and 5 are model column indexes, so they stay correct after the user
            // reorders columns. Any case that finds no text falls through to the final line, which
            // clears the tooltip.
            switch (modelColumn) {
                case 0: {
                    JTree tree = xmlTreeTable.getTree();
                    TreeCellRenderer treeCellRenderer = tree.getCellRenderer();
                    TreePath treePath = tree.getPathForRow(row);
                    if (treePath != null) {
                        XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath.getLastPathComponent();
                        // The tooltip for column 0 reuses the tree renderer, so it shows exactly
                        // the text drawn in the node cell.
                        JLabel label = (JLabel) treeCellRenderer.getTreeCellRendererComponent(tree, xmlTreeTableNode, false, false, false, row, false);
                        if (!StrUtil.isEmpty(label.getText())) {
                            xmlTreeTable.setToolTipText(label.getText());
                            return;
                        }
                    }
                    break;
                }
                case 1: {
                    JTree tree = xmlTreeTable.getTree();
                    TreePath treePath = tree.getPathForRow(row);
                    if (treePath != null) {
                        XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath.getLastPathComponent();
                        if (xmlTreeTableNode instanceof ElementTreeTableNode) {
                            ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
                            XmlSchemaType xmlSchemaType = elementTreeTableNode.getXmlSchemaType();
                            // When a node carries no resolved type, the type is looked up by name
                            // in the editor's schemas. The tooltip shows the full QName, whereas
                            // the type combo box shows only the local part.
                            if (xmlSchemaType == null && elementTreeTableNode.getXmlSchemaElement() != null
                                    && elementTreeTableNode.getXmlSchemaElement().getSchemaTypeName() != null) {
                                xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), elementTreeTableNode
                                        .getXmlSchemaElement().getSchemaTypeName());
                            }
                            if (xmlSchemaType != null && xmlSchemaType.getQName() != null) {
                                xmlTreeTable.setToolTipText(xmlSchemaType.getQName().toString());
                                return;
                            }
                        } else if (xmlTreeTableNode instanceof AttributeTreeTableNode) {
                            AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) xmlTreeTableNode;
                            XmlSchemaType xmlSchemaType = attributeTreeTableNode.getXmlSchemaType();
                            if (xmlSchemaType == null && attributeTreeTableNode.getXmlSchemaAttribute() != null
                                    && attributeTreeTableNode.getXmlSchemaAttribute().getSchemaTypeName() != null) {
                                xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), attributeTreeTableNode
                                        .getXmlSchemaAttribute().getSchemaTypeName());
                            }
                            if (xmlSchemaType != null && xmlSchemaType.getQName() != null) {
                                xmlTreeTable.setToolTipText(xmlSchemaType.getQName().toString());
                                return;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    TableCellRenderer tableCellRenderer = xmlTreeTable.getCellRenderer(row, viewColumn);

                    Component component = tableCellRenderer.getTableCellRendererComponent(xmlTreeTable, xmlTreeTable.getValueAt(row,
                            viewColumn), false, false, row, viewColumn);
                    // A renderer may wrap its label in a panel as the second component
                    if (component instanceof JPanel) {
                        JPanel panel = (JPanel) component;
                        // Only a panel with exactly two children is unwrapped, to the second
                        // child. Any other panel gets no tooltip.
                        if (panel.getComponentCount() == 2) {
                            component = panel.getComponent(1);
                        }
                    }
                    if (component instanceof JLabel) {
                        JLabel label = (JLabel) component;
                        String tooltip = label.getText();
                        if (!StrUtil.isEmpty(tooltip)) {
                            // Renderer text is trimmed so that surrounding padding does not show
                            // up in the tooltip.
                            xmlTreeTable.setToolTipText(tooltip.trim());
                            return;
                        }
                    }
                    break;
                }
                default: {
                    xmlTreeTable.setToolTipText(null);
                    break;
                }
            }
            xmlTreeTable.setToolTipText(null);
        }
    }

    /**
     * Custom icon TreeCellRenderer which is used to render just the NODE column of the tree table
     */
    private class NodeTreeCellRenderer extends DefaultTreeCellRenderer {
        // TODO: Pick or make better icons.
        private final Icon elementIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.0");
        private final Icon elementErrorIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.1");
        private final Icon attributeIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.2");
        private final Icon namespaceIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.3");
        private final Icon textIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.4");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // Values that are not XML nodes keep the default rendering.
            if (!(value instanceof XMLTreeTableNode)) {
                return label;
            }

            XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) value;
            String text = xmlTreeTableNode.getDisplayValueAt(0);
            boolean enabled = xmlTreeTableNode.isEnabled(0);

            if (xmlTreeTableNode instanceof ElementTreeTableNode) {
                ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
                label.setIcon(elementTreeTableNode.isValid() ? elementIcon : elementErrorIcon);
            } else if (xmlTreeTableNode instanceof AttributeTreeTableNode) {
                AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) xmlTreeTableNode;
                label.setIcon(!attributeTreeTableNode.isNamespaceAttribute() ? attributeIcon : namespaceIcon);
            } else if (xmlTreeTableNode instanceof TextTreeTableNode) {
                label.setIcon(textIcon);
            }

            label.setText(text);
            label.setEnabled(enabled);

            // The tree's colours are forced and the label made opaque on every call, so a reused
            // renderer component never keeps the selection colours from an earlier row.
            label.setBackground(tree.getBackground());
            label.setForeground(tree.getForeground());
            label.setOpaque(true);

            return label;
        }
    }

    /**
     * Renderer for JComboBoxes that is state-aware
     */
    public static class TooltipComboBoxRenderer extends BasicComboBoxRenderer {
        private TestExec testExec;

        /**
         * Constructor
         * 
         * @param testExec
         *            The TestExec instance used to resolve in-state values (may be null)
         */
        public TooltipComboBoxRenderer(TestExec testExec) {
            this.testExec = testExec;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // A resolved in-state value is shown only for strings containing state references, and
            // only when a TestExec is present. Every other case clears the tooltip, because the
            // renderer label is reused across list rows.
            if (getTestExec() != null && value instanceof String) {
                String stringValue = (String) value;
                if (TestExec.hasState(stringValue)) {
                    label.setToolTipText(getTestExec().parseInState(stringValue));
                    return label;
                }
            }

            label.setToolTipText(null);
            return label;
        }

        public TestExec getTestExec() {
            return testExec;
        }
    }

    /**
     * Convenience custom renderer for JComboBoxes that display types
     */
    private static class SchemaTypeComboBoxRenderer extends TooltipComboBoxRenderer {
        public SchemaTypeComboBoxRenderer() {
            // Type entries are QNames rather than strings, so no TestExec is needed here.
            super(null);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Every value is cast to QName, so this renderer must only be used on combo boxes that
            // hold QNames or null.
            QName xmlSchemaType = (QName) value;
            if (xmlSchemaType != null) {
                String text = xmlSchemaType.getLocalPart();
                label.setText(text);
            }
            return label;
        }
    }

    /**
     * Custom DefaultCellEditor to inject TestExec data, etc. into the combo box
     */
    private class NodeTableCellEditor extends DefaultCellEditor {
        public NodeTableCellEditor() {
            super(new JComboBox());
            // A double click is required to begin editing, so a single click still just selects
            // the row.
            setClickCountToStart(2);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            /*
             * NOTE: We use the following custom panel which draws the default first column cell renderer on its left-side.
             */
            CustomPanel customPanel = new CustomPanel();
            customPanel.setEditingRow(row);

            JComboBox comboBox = (JComboBox) editorComponent;
            // The editor keeps a single combo box, so its items are cleared before it is filled
            // for the cell being edited.
            comboBox.removeAllItems();
            initComboBox(comboBox, getTestExec(), value);
            customPanel.setEditorComponent(comboBox);

            return customPanel;
        }

        @Override
        public Object getCellEditorValue() {
            JComboBox comboBox = (JComboBox) editorComponent;
            return comboBox.getSelectedItem();
        }
    }

    /**
     * Custom panel implemented as a component which has the editor component as a child (so that user input goes to the
     * correct component) and which paints the first column's cell renderer on its left side.
     */
    private class CustomPanel extends JPanel {
        private static final int ICON_OFFSET = 20;

        private int editingRow;
        private Component editorComponent;

        public CustomPanel() {
            setBorder(null);
            // A null layout is needed because validate positions the editor by hand from the tree
            // row bounds.
            setLayout(null);
        }

        public void setEditorComponent(Component editorComponent) {
            this.editorComponent = editorComponent;
        }

        public void setEditingRow(int editingRow) {
            this.editingRow = editingRow;
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);

            // The editor's left strip is repainted with the real column 0 renderer, clipped to the
            // tree indent plus ICON_OFFSET, so the node's icon and indentation stay visible while
            // the combo box occupies the rest of the cell.
            Rectangle rowBounds = xmlTreeTable.getTree().getRowBounds(xmlTreeTable.getEditingRow());
            TableCellRenderer tableCellRenderer = xmlTreeTable.getCellRenderer(editingRow, 0);
            // NOTE: This takes care of the selection highlight, too
            Component rendererComponent = xmlTreeTable.prepareRenderer(tableCellRenderer, editingRow, 0);
            // Painting after super.paint draws the renderer over the panel's own background; with
            // editing in progress the renderer is prepared for the editing row, so its selection
            // colours match the row being edited.
            SwingUtilities.paintComponent(g, rendererComponent, this, 0, 0, rowBounds.x + ICON_OFFSET, rowBounds.height);
        }

        @Override
        public void validate() {
            // The editor component is added on the first layout pass
            if (getComponentCount() == 0) {
                // The combo box is added lazily because the panel is built fresh for each edit and
                // the editor component is set after construction; the count check keeps repeated
                // layout passes from adding it twice.
                add(editorComponent, 0);
            }

            Rectangle rowBounds = xmlTreeTable.getTree().getRowBounds(editingRow);
            Rectangle editorBounds = getBounds();
            // The editor starts where the painted renderer strip ends, at rowBounds.x + 20, and
            // takes the remaining width. For example, a node indented 40 pixels in a 300-pixel
            // panel gives an editor 240 pixels wide starting at x = 60.
            editorComponent.setBounds(rowBounds.x + ICON_OFFSET, 0, editorBounds.width - (rowBounds.x + ICON_OFFSET),
                    rowBounds.height);

            super.validate();
        }
    }

    /**
     * Renders the nillable state as a centered icon
     */
    private static class NillableTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
        // TODO: Ultimately we may need other icons if nillability can vary
        private static final Icon notNillableIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NillableTableCellRenderer.str.0");
        private static final Icon notNillableAndNilIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NillableTableCellRenderer.str.1");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            // Text and icon are reset on every call because the label is reused. YES and null
            // therefore render as an empty cell.
            label.setText(null);
            label.setIcon(null);

            if (value != null) {
                Nillable nillable = (Nillable) value;

                switch (nillable) {
                    case NO:
                        label.setIcon(notNillableIcon);
                        break;
                    case NO_AND_NIL:
                        label.setIcon(notNillableAndNilIcon);
                        break;
                    default:
                        break;
                }
            }

            return label;
        }
    }

    /**
     * Renders the value column using the display value and enabled state of the row's node
     */
    private class ValueTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Get the XMLTreeTableNode on the tree by determining first what row is displayed
            JTree tree = xmlTreeTable.getTree();
            TreePath treePath = tree.getPathForRow(row);
            // This assumes every rendered table row maps to a tree path; a row with no path would
            // throw here. Column 5 is the value column used for both text and enabled state.
            XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath.getLastPathComponent();
            boolean enabled = xmlTreeTableNode.isEnabled(5);
            String text = xmlTreeTableNode.getDisplayValueAt(5);

            label.setText(text);
            label.setEnabled(enabled);

            return label;
        }
    }

    /**
     * Custom DefaultCellEditor to inject TestExec data, etc. into the combo box
     */
    private class ValueTableCellEditor extends DefaultCellEditor {
        public ValueTableCellEditor() {
            super(new JComboBox());
            setClickCountToStart(2);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JComboBox comboBox = (JComboBox) editorComponent;
            comboBox.removeAllItems();
            initComboBox(comboBox, getTestExec(), value);
            return comboBox;
        }
    }
}
