package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.editor.dom.CustomDocument;
import com.obvelor.util.StrUtil;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

/**
 * Swing panel that edits an XML DOM through a tree table whose rows wrap DOM nodes and can be
 * matched against the XML schemas in xmlSchemaList.
 */
public class XMLEditor extends JPanel implements PropertyChangeListener, ValidationResultsPanel.ValidationResultsNodeSelectedEventListener, TreeModelListener {
    private XMLTreeTableModel xmlTreeTableModel;
    protected XMLTreeTable xmlTreeTable;
    private JTextArea errorsTextArea;
    private List<XmlSchema> xmlSchemaList;
    private AddSchemaElementDialog addSchemaElementDialog;
    private AddSchemaAttributeDialog addSchemaAttributeDialog;

    /**
     * AttributeTreeTableNode is the tree-table node representation of an xml DOM attribute.
     */
    public class AttributeTreeTableNode extends XMLTreeTableNode {
        @NonNls private static final String NEW_ATTRIBUTE = "newAttribute";
        private XmlSchemaAttribute xmlSchemaAttribute;
        private XmlSchemaType xmlSchemaType;

        public AttributeTreeTableNode(Document document) {
            super();

            if(document != null) {
                setDOMAttr(document.createAttributeNS(null, NEW_ATTRIBUTE));
            }

            setAllowsChildren(false);
        }

        public Attr getDOMAttr() {
            return (Attr)getDOMNode();
        }

        public void setDOMAttr(Attr attr) {
            setDOMNode(attr);
        }

        public XmlSchemaAttribute getXmlSchemaAttribute() {
            return xmlSchemaAttribute;
        }

        public void setXmlSchemaAttribute(XmlSchemaAttribute xmlSchemaAttribute) {
            this.xmlSchemaAttribute = xmlSchemaAttribute;

            // If the schema attribute changes, update the name of the DOM attr so the prefix lines up with the correct namespace
            if(xmlSchemaAttribute != null) {
                QName qName = SchemaUtils.getQName(xmlSchemaAttribute);
                // An empty namespace URI keeps the prefix empty, so the attribute is renamed to
                // its bare local part.
                String namespacePrefix = "";
                if(!StrUtil.isEmpty(qName.getNamespaceURI())) {
                    namespacePrefix = lookupNamespacePrefix(qName.getNamespaceURI());

                    if(namespacePrefix == null) {
                        // If the namespace prefix could not be found, define it at the document element and use it
                        namespacePrefix = addNamespaceToDocumentElement(qName.getNamespaceURI());
                    }
                }
                // The existing attribute value is carried into the rename, so a schema change
                // alters only the name and prefix. For example, picking a schema attribute "lang"
                // in the XML namespace gives "xml:lang" and keeps the value.
                renameDOMNode(XMLEditor.getQualifiedName(namespacePrefix, qName.getLocalPart()), getDOMAttr().getValue());
            }
        }

        private String lookupNamespacePrefix(String namespaceURI) {
            // Check the xml namespace first, it wont be present in the document
            if("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
                return "xml";
            } else {
                // This assumes the parent is an ElementTreeTableNode. A null result means the
                // namespace is not declared in scope, and the caller then declares it.
                return ((ElementTreeTableNode)getParent()).getDOMElement().lookupPrefix(namespaceURI);
            }
        }

        /**
         * A type set explicitly, such as from the Type column, takes precedence. Otherwise the
         * type comes from the referenced schema attribute when there is one, or from the attribute
         * itself.
         */
        public XmlSchemaType getXmlSchemaType() {
            if(xmlSchemaType != null) {
                return xmlSchemaType;
            }

            XmlSchemaAttribute referencedAttribute = SchemaUtils.getReferencedAttribute(getXMLSchemas(), getXmlSchemaAttribute());
            XmlSchemaAttribute xmlSchemaAttribute = referencedAttribute != null ? referencedAttribute : getXmlSchemaAttribute();
            return SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaAttribute);
        }

        public void setXmlSchemaType(XmlSchemaType xmlSchemaType) {
            this.xmlSchemaType = xmlSchemaType;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return getDOMAttr().getName();
                case 1:
                    // Type
                    XmlSchemaType xmlSchemaType = getXmlSchemaType();
                    if(xmlSchemaType != null) {
                        return getTypeName(xmlSchemaType);
                    } else {
                        return null;
                    }
                case 2:
                    // Occurs
                    if(xmlSchemaAttribute != null) {
                        String use = xmlSchemaAttribute.getUse().getValue();
                        if("none".equals(use) || "optional".equals(use)) {
                            return "0..1";
                        } else if("prohibited".equals(use)) {
                            return "0..0";
                        } else {
                            return "1..1";
                        }
                    } else {
                        return null;
                    }
                // The Form and Nullable columns have no meaning for attributes, so they always
                // return null.
                case 3:
                    // Form
                    return null;
                case 4:
                    // Nullable
                    return null;
                case 5:
                    return getDOMAttr().getValue();
                default:
                    // Only columns 0 through 5 exist. Any other index is a programming error and
                    // throws.
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.ElementTreeTableNode.str.4", new Object[] {Integer.valueOf(columnIndex)}));
            }
        }

        @Override
        String getDisplayValueAt(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return getDOMAttr().getName();
                case 1:
                    // Type
                    return (String)getValueAt(1);
                case 5:
                    return getDOMAttr().getValue();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return true;
                case 1:
                    // Type
                    return false;
                case 5:
                    return true;
            }
            return false;
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            // The superclass runs before the column-specific handling, and then the
            // column-specific code applies the value to the DOM.
            super.setValueAt(value, columnIndex);
            switch(columnIndex) {
                case 0:
                    if(!(value instanceof String)) {
                        return;
                    }
                    String stringValue = (String)value;
                    // An empty name is ignored, because a DOM attribute cannot be renamed to an
                    // empty qualified name.
                    if(StrUtil.isEmpty(stringValue)) {
                        return;
                    }

                    // Rename the DOM node
                    String attributeValue = getDOMAttr().getValue();
                    renameDOMNode(stringValue, attributeValue);

                    ElementTreeTableNode parentNode = (ElementTreeTableNode)getParent();
                    // A node that is not yet attached has no parent, so the schema refresh is
                    // skipped.
                    if(parentNode != null) {
                        // Update the parent's xml schema element
                        parentNode.updateSchemaElement();
                    }
                    break;
                case 1:
                    // A null value clears the explicit type so that getXmlSchemaType derives it
                    // again. Values of any other type are ignored.
                    if(value instanceof XmlSchemaType) {
                        setXmlSchemaType((XmlSchemaType)value);
                    } else if(value == null) {
                        setXmlSchemaType(null);
                    }
                    break;
                case 5:
                    if(!(value instanceof String)) {
                        return;
                    }
                    stringValue = (String)value;
                    getDOMAttr().setNodeValue(stringValue);

                    parentNode = (ElementTreeTableNode)getParent();
                    if(parentNode != null) {
                        parentNode.updateSchemaElement();
                    }
                    break;
            }
        }

        private void renameDOMNode(String qualifiedName, String attributeValue) {
            // renameNode is passed a null namespace, so any prefix in qualifiedName is resolved
            // only through the prefix declarations already in scope.
            Attr attr = (Attr)getDOMNode().getOwnerDocument().renameNode(getDOMAttr(), null, qualifiedName);
            // The value has to be set again after renaming the node
            attr.setValue(attributeValue);

            setDOMNode(attr);
        }

        /**
         * The schema attribute is recomputed from the current name and parent path whenever the
         * node is in a document and schemas are loaded. Otherwise it is cleared.
         */
        public void updateSchemaAttribute() {
            if(getDocumentTreeTableNode() != null && getXMLSchemas() != null) {
                xmlSchemaAttribute = findXmlSchemaAttribute();
            } else {
                xmlSchemaAttribute = null;
            }
        }

        private XmlSchemaAttribute findXmlSchemaAttribute() {
            List<XmlSchema> xmlSchemaList = getXMLSchemas();
            ElementTreeTableNode elementNode = (ElementTreeTableNode)getParent();
            QName[] elementQNamePath = elementNode.getQNamePath();
            Attr attr = getDOMAttr();
            // A null DOM prefix becomes "", because the QName constructor does not accept a null
            // prefix.
            QName attributeQName = new QName(attr.getNamespaceURI(), attr.getLocalName(), StrUtil.safeString(attr.getPrefix()));
            return SchemaUtils.findSchemaAttribute(xmlSchemaList, elementQNamePath, attributeQName);
        }

        public boolean isNamespaceAttribute() {
            return DOMUtils.isNamespaceAttribute(getDOMAttr());
        }

        // Determine if this is the xsi:nil attribute
        public boolean isNilAttribute() {
            String qualifiedName = getDOMAttr().getName();
            String prefix = XMLEditor.getPrefix(qualifiedName);
            String namespaceUri = getDOMAttr().lookupNamespaceURI(prefix);
            String localName = getDOMAttr().getLocalName();
            return "http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri) && "nil".equals(localName);
        }

        // Determine if this is the xsi:type attribute
        public boolean isTypeAttribute() {
            String qualifiedName = getDOMAttr().getName();
            String prefix = XMLEditor.getPrefix(qualifiedName);
            String namespaceUri = getDOMAttr().lookupNamespaceURI(prefix);
            String localName = getDOMAttr().getLocalName();
            return "http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri) && "type".equals(localName);
        }

        /**
         * Columns are enabled only when they are editable, so the Type column stays disabled.
         */
        @Override
        public boolean isEnabled(int columnIndex) {
            return isCellEditable(columnIndex);
        }
    }

    /**
     * Tree-table node that wraps a DOM Text node. It has no children, and only its text in column
     * 5 can be edited.
     */
    public class TextTreeTableNode extends XMLTreeTableNode {
        public TextTreeTableNode(Document document) {
            super();

            if(document != null) {
                // When no document is given the node has no DOM text, and a text node must be set
                // before any column is read.
                setDOMNode(document.createTextNode(null));
            }

            setAllowsChildren(false);
        }

        public Text getDOMText() {
            return (Text)getDOMNode();
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            switch(columnIndex) {
                case 5:
                    return true;
            }
            return false;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return getDOMText().getNodeName();
                case 1:
                    // Type
                    return null;
                case 2:
                    // Occurs
                    return "";
                case 3:
                    // Form
                    return false;
                case 4:
                    // Nullable
                    return null;
                case 5:
                    return getDOMText().getData();
                default:
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.ElementTreeTableNode.str.4", new Object[] {Integer.valueOf(columnIndex)}));
            }
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            super.setValueAt(value, columnIndex);
            switch(columnIndex) {
                case 5:
                    if(!(value instanceof String)) {
                        return;
                    }
                    String stringValue = (String)value;
                    getDOMText().setData(stringValue);
                    break;
            }
        }

        @Override
        public boolean isEnabled(int columnIndex) {
            // The name column is enabled so that the row does not look disabled, even though it
            // cannot be edited.
            switch(columnIndex) {
                case 0:
                    return true;
                default:
                    return isCellEditable(columnIndex);
            }
        }

        @Override
        String getDisplayValueAt(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    // Name
                    return getDOMText().getNodeName();
                case 5:
                    // Value
                    return getDOMText().getData();
                default:
                    return null;
            }
        }
    }

    /**
     * Base class for the add actions. It creates a child, appends it to the fixed parent, rebuilds
     * the tree from the document root and selects the new row.
     */
    protected abstract class AddNodeAction extends AbstractAction {
        private XMLTreeTableNode parentNode;

        public AddNodeAction(String name, XMLTreeTableNode parentNode) {
            super(name);

            this.parentNode = parentNode;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            XMLTreeTableNode childNode = createChildNode();

            parentNode.add(childNode, true);

            JTree tree = xmlTreeTable.getTree();
            DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
            // The structure is refreshed from the document root rather than from the parent,
            // because adding a node can change other rows, such as namespace declarations added at
            // the document element.
            treeModel.nodeStructureChanged(parentNode.getDocumentTreeTableNode());
            expandAllRows();
            tree.setSelectionPath(new TreePath(childNode.getPath()));
        }

        protected abstract XMLTreeTableNode createChildNode();

        protected XMLTreeTableNode getParentNode() {
            return parentNode;
        }
    }

    private class AddElementNodeAction extends AddNodeAction {
        public AddElementNodeAction(String name, DocumentTreeTableNode parentNode) {
            super(name, parentNode);
        }

        public AddElementNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            return new ElementTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    /**
     * Adds an element taken from the schema. When no element is given, the user picks one in a
     * dialog.
     */
    private class AddElementFromSchemaNodeAction extends AddNodeAction {
        private XmlSchemaElement xmlSchemaElement;

        public AddElementFromSchemaNodeAction(String name, DocumentTreeTableNode parentNode,  XmlSchemaElement xmlSchemaElement) {
            super(name, parentNode);

            this.xmlSchemaElement = xmlSchemaElement;
        }

        public AddElementFromSchemaNodeAction(String name, DocumentTreeTableNode parentNode) {
            this(name, parentNode, null);
        }

        public AddElementFromSchemaNodeAction(String name, ElementTreeTableNode parentNode,  XmlSchemaElement xmlSchemaElement) {
            super(name, parentNode);

            this.xmlSchemaElement = xmlSchemaElement;
        }

        public AddElementFromSchemaNodeAction(String name, ElementTreeTableNode parentNode) {
            this(name, parentNode, null);
        }

        /**
         * Unlike the base action, this adds the child itself and does not return it to be
         * appended, and actionPerformed is overridden to match.
         */
        @Override
        protected XMLTreeTableNode createChildNode() {
            // If the parent element has a nil=true attribute remove it
            if(getParentNode() instanceof  ElementTreeTableNode) {
                ElementTreeTableNode parentNode = (ElementTreeTableNode)getParentNode();
                // An element marked nil cannot have content, so the nil flag is removed before a
                // child is added.
                parentNode.removeNilAttribute();
            }

            // Create the new element
            ElementTreeTableNode elementTreeTableNode = createFromSchema(getParentNode(), getXMLSchemas(), xmlSchemaElement, false);

            // Add the nil attribute to the new element
            elementTreeTableNode.addNilAttribute();

            return elementTreeTableNode;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            XmlSchemaType parentSchemaType = null;
            if(getParentNode() instanceof  ElementTreeTableNode) {
                ElementTreeTableNode parentNode = (ElementTreeTableNode)getParentNode();
                parentSchemaType = parentNode.getXmlSchemaType();
            }

            // Let the user select an element from a list
            if(xmlSchemaElement == null) {
                addSchemaElementDialog.setModal(true);
                addSchemaElementDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23", new String[0]));
                addSchemaElementDialog.setXMLSchemaList(getXMLSchemas());
                addSchemaElementDialog.setParentSchemaType(parentSchemaType);
                addSchemaElementDialog.rebuildModel();
                addSchemaElementDialog.setVisible(true);
                if(!addSchemaElementDialog.isCancelled()) {
                    xmlSchemaElement = addSchemaElementDialog.getAddedSchemaElement();
                }
            }

            // If the dialog is cancelled, the schema element stays null and nothing is added.
            if(xmlSchemaElement != null) {
                XMLTreeTableNode childNode = createChildNode();

                JTree tree = xmlTreeTable.getTree();
                DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
                treeModel.nodeStructureChanged(getParentNode().getDocumentTreeTableNode());
                expandAllRows();
                tree.setSelectionPath(new TreePath(childNode.getPath()));
            }
        }
    }

    private class AddAttributeNodeAction extends AddNodeAction {
        public AddAttributeNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            return new AttributeTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    /**
     * Adds an attribute taken from the schema. The parent must be an element, and when no
     * attribute is given the user picks one in a dialog.
     */
    private class AddAttributeFromSchemaNodeAction extends AddNodeAction {
        private XmlSchemaAttribute xmlSchemaAttribute;

        public AddAttributeFromSchemaNodeAction(String name, ElementTreeTableNode parentNode, XmlSchemaAttribute xmlSchemaAttribute) {
            super(name, parentNode);

            this.xmlSchemaAttribute = xmlSchemaAttribute;
        }

        public AddAttributeFromSchemaNodeAction(String name, ElementTreeTableNode parentNode) {
            this(name, parentNode, null);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            return createFromSchema((ElementTreeTableNode)getParentNode(), xmlSchemaAttribute);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            ElementTreeTableNode parentNode = (ElementTreeTableNode)getParentNode();

            // Let the user select an attribute from a list
            if(xmlSchemaAttribute == null) {
                addSchemaAttributeDialog.setModal(true);
                addSchemaAttributeDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.25", new String[0]));
                addSchemaAttributeDialog.setXMLSchemaList(getXMLSchemas());
                addSchemaAttributeDialog.setParentSchemaType(parentNode.getXmlSchemaType());
                addSchemaAttributeDialog.rebuildModel();
                addSchemaAttributeDialog.setVisible(true);
                if(!addSchemaAttributeDialog.isCancelled()) {
                    xmlSchemaAttribute = addSchemaAttributeDialog.getAddedSchemaAttribute();
                }
            }

            if(xmlSchemaAttribute != null) {
                XMLTreeTableNode childNode = createChildNode();

                JTree tree = xmlTreeTable.getTree();
                DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
                treeModel.nodeStructureChanged(getParentNode().getDocumentTreeTableNode());
                expandAllRows();
                tree.setSelectionPath(new TreePath(childNode.getPath()));
            }
        }
    }

    private class AddTextNodeAction extends AddNodeAction {
        public AddTextNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            return new TextTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    private class RemoveNodeAction extends AbstractAction {
        private XMLTreeTableNode targetNode;

        public RemoveNodeAction(XMLTreeTableNode targetNode) {
            this(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.RemoveNodeAction.str.0", new String[0]), targetNode);
        }

        public RemoveNodeAction(String name, XMLTreeTableNode targetNode) {
            super(name);

            this.targetNode = targetNode;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The row index is remembered before removal, so selection can stay at the same
            // position after the rows shift.
            int selectedRow = xmlTreeTable.getSelectedRow();

            // The parent is captured before removal, because removeFromParent clears the parent
            // link.
            TreeNode parentNode = targetNode.getParent();
            targetNode.removeFromParent();

            JTree tree = xmlTreeTable.getTree();
            DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
            treeModel.nodeStructureChanged(parentNode);
            expandAllRows();
            // If the removed row was the last one, the index may now be out of range, and then
            // nothing is selected.
            if(selectedRow < xmlTreeTable.getRowCount() && selectedRow > -1) {
                xmlTreeTable.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    /**
     * Moves a node one position among its siblings. The caller must provide a valid neighbouring
     * index, because no bounds check is made here.
     */
    private class MoveNodeAction extends AbstractAction {
        private XMLTreeTableNode targetNode;
        private boolean moveUp;
        private int selectedRow = -1;

        public MoveNodeAction(String name, XMLTreeTableNode targetNode, boolean moveUp, int selectedRow) {
            super(name);

            this.targetNode = targetNode;
            this.moveUp = moveUp;
            this.selectedRow = selectedRow;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            JTree tree = xmlTreeTable.getTree();
            // The path is taken from the row index given to the constructor, before the move. It
            // identifies the same node afterwards, so the moved node stays selected.
            TreePath treePath = tree.getPathForRow(selectedRow);

            XMLTreeTableNode parentNode = (XMLTreeTableNode)targetNode.getParent();

            int currentChildIndex = parentNode.getIndex(targetNode);
            int newChildIndex = moveUp ? currentChildIndex - 1 : currentChildIndex + 1;
            parentNode.insert(targetNode, newChildIndex, true);

            DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
            treeModel.nodeStructureChanged(parentNode);
            expandAllRows();

            tree.setSelectionPath(treePath);
        }
    }

    /**
     * Toggles whether text nodes are shown. This is a static class, so it works only through the
     * editor reference passed to it.
     */
    private static class ToggleShowTextNodesAction extends AbstractAction {
        private XMLEditor xmlEditor;

        public ToggleShowTextNodesAction(String name, XMLEditor xmlEditor) {
            super(name);

            this.xmlEditor = xmlEditor;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            xmlEditor.setShowTextNodes(!xmlEditor.isShowTextNodes());
        }

        @Override
        public boolean isEnabled() {
            // Only enable this if the document does not contain ONLY text nodes
            return !DOMUtils.containsOnlyTextChildren(xmlEditor.getDocument());
        }
    }

    private static class ToggleShowNamespaceNodesAction extends AbstractAction {
        private XMLEditor xmlEditor;

        public ToggleShowNamespaceNodesAction(String name, XMLEditor xmlEditor) {
            super(name);

            this.xmlEditor = xmlEditor;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            xmlEditor.setShowNamespaceNodes(!xmlEditor.isShowNamespaceNodes());
        }
    }

    private class NewDocumentAction extends AbstractAction {
        public NewDocumentAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The new root wraps an empty document. Old errors are cleared, then the components
            // are refreshed to match the empty document.
            xmlTreeTableModel.setRoot(new DocumentTreeTableNode(new CustomDocument()));
            errorsTextArea.setText(null);
            updateComponents();
        }
    }
}
