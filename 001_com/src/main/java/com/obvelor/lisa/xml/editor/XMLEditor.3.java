package com.obvelor.lisa.xml.editor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.util.MapNamespaceContext;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLEditor extends JPanel implements PropertyChangeListener, ValidationResultsPanel.ValidationResultsNodeSelectedEventListener, TreeModelListener {

    protected static final Logger logger = Logger.getLogger(XMLEditor.class);
    private XMLTreeTableModel xmlTreeTableModel;
    protected XMLTreeTable xmlTreeTable;
    private ValidationResultsPanel validationResultsPanel = new ValidationResultsPanel();
    private List<XmlSchema> xmlSchemaList;
    private BindingOperation selectedOperation;
    private boolean request = true;
    private boolean documentStyle = true;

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

    private class AddAttributeNodeAction extends AddNodeAction {
        public AddAttributeNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            return new AttributeTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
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

    private static class ToggleShowTextNodesAction extends AbstractAction {
        private XMLEditor xmlEditor;

        public ToggleShowTextNodesAction(String name, XMLEditor xmlEditor) {
            super(name);

            this.xmlEditor = xmlEditor;
        }

        public void actionPerformed(ActionEvent e) {
            xmlEditor.setShowTextNodes(!xmlEditor.isShowTextNodes());
        }

        @Override
        public boolean isEnabled() {
            // Toggling text nodes is disabled when the document holds only text children, because
            // hiding them would leave nothing to show.
            return !DOMUtils.containsOnlyTextChildren(xmlEditor.getDocument());
        }
    }

    private static class ToggleShowNamespaceNodesAction extends AbstractAction {
        private XMLEditor xmlEditor;

        public ToggleShowNamespaceNodesAction(String name, XMLEditor xmlEditor) {
            super(name);

            this.xmlEditor = xmlEditor;
        }

        public void actionPerformed(ActionEvent e) {
            xmlEditor.setShowNamespaceNodes(!xmlEditor.isShowNamespaceNodes());
        }
    }

    private class ValidateDocumentAction extends AbstractAction {
        public ValidateDocumentAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                DocumentTreeTableNode documentNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();

                Document document = documentNode.getDOMDocument();

                // Validation still runs without testExec; its absence is only logged as a warning.
                if (testExec == null) {
                    logger.warn("No testExec instance is available.");
                }

                List<String> invalidNodeXPaths = validationResultsPanel.validate(getXMLSchemas(), new DOMSource(document));

                // Show the validation results panel if it isn't already
                if (!validationResultsPanel.isShowing()) {
                    // Opening the panel goes through its toggle button, which keeps the button
                    // state in step with the panel.
                    showValidationErrorsButton.doClick();
                }

                updateInvalidNodes(invalidNodeXPaths);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the operation wrapper element under parentNode and returns it. The element is added
     * to its parent before any attributes are set, so namespace lookups below can see declarations
     * already in scope. Part child elements are only generated for non-document (encoded) styles.
     */
    private ElementTreeTableNode createFromWSDLOperation(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList, Operation wsdlOperation) {
        DocumentTreeTableNode documentNode = parentNode.getDocumentTreeTableNode();
        ElementTreeTableNode elementNode = new ElementTreeTableNode(documentNode.getDOMDocument());
        parentNode.add(elementNode, true);

        // Create the operation element
        QName elementName = WSDLUtils.getElementNameForOperation(wsdlOperation, request);
        elementNode.setValueAt(elementName.getLocalPart(), 0);
        if (!StrUtil.isEmpty(elementName.getNamespaceURI())) {
            // This declares a default namespace, so the unprefixed local name set above belongs to
            // it.
            elementNode.addAttributeNode("xmlns", elementName.getNamespaceURI());
        }

        XmlSchemaElement xmlSchemaElement = SchemaUtils.getSchemaElement(xmlSchemaList, elementName);
        if (xmlSchemaElement != null) {
            XmlSchemaElement referencedElement = SchemaUtils.getReferencedElement(xmlSchemaList, xmlSchemaElement);
            // A schema element declared by ref takes its type from the referenced element;
            // otherwise its own type is used.
            XmlSchemaType xmlSchemaType = referencedElement != null ? referencedElement.getSchemaType() : xmlSchemaElement.getSchemaType();

            elementNode.setXmlSchemaType(xmlSchemaType);
        }

        // Create sub-elements for encoded (i.e. RPC style, non-Literal) operations
        if (!documentStyle) {
            // If an encodingStyle is referenced then add an attribute for it.
            String encodingStyle = WSDLUtils.getEncodingStyle(selectedOperation, request);
            if (encodingStyle != null) {
                elementNode.addAttributeNode("encodingStyle", encodingStyle);
            }

            // If a namespace is specified then add an attribute for it, but also make all the elements for the parts be qualified with the appropriate namespace prefix
            String namespaceURI = WSDLUtils.getNamespaceURI(selectedOperation, request);
            if (namespaceURI != null) {
                // Try to reuse the same namespace prefix if that namespace URI is already declared
                String namespacePrefix;
                // The search includes inherited declarations, which is why the element must
                // already be attached to its parent.
                Attr attr = DOMUtils.findNamespaceAttribute(elementNode.getDOMElement(), null, namespaceURI, true);
                if (attr != null) {
                    namespacePrefix = attr.getLocalName();
                } else {
                    namespacePrefix = elementNode.createUniqueNamespacePrefix();
                }
                // Example: a prefix "ns1" gives the attribute name "xmlns:ns1". The root element
                // is then renamed to "ns1:<localName>".
                elementNode.addAttributeNode(getQualifiedName("xmlns", namespacePrefix), namespaceURI);

                // Qualify the root element of all encoded operations
                elementNode.setValueAt(getQualifiedName(namespacePrefix, elementName.getLocalPart()), 0);
            }

            List<Part> partList = WSDLUtils.getPartsForOperation(wsdlOperation, request);
            for (Part part : partList) {
                createFromWSDLPart(elementNode, xmlSchemaList, part);
            }
        }

        return elementNode;
    }

    /**
     * Adds an attribute described by the schema to the element and returns it. Returns null when
     * an attribute with the same qualified name already exists, so calling this twice never adds a
     * duplicate.
     */
    private AttributeTreeTableNode createFromSchema(ElementTreeTableNode elementTreeTableNode, XmlSchemaAttribute xmlSchemaAttribute) {
        QName qName = SchemaUtils.getQName(xmlSchemaAttribute);
        String namespacePrefix = elementTreeTableNode.lookupNamespacePrefix(qName.getNamespaceURI(), false);
        String qualifiedName = getQualifiedName(namespacePrefix, qName.getLocalPart());

        // Check if an attribute with this name already exists
        if (DOMUtils.findAttribute(elementTreeTableNode.getDOMElement(), qualifiedName, null) != null) {
            return null;
        }

        DocumentTreeTableNode documentTreeTableNode = elementTreeTableNode.getDocumentTreeTableNode();

        AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(documentTreeTableNode.getDOMDocument());
        elementTreeTableNode.add(attributeTreeTableNode, true);
        attributeTreeTableNode.setXmlSchemaAttribute(xmlSchemaAttribute);

        XmlSchemaAttribute referencedAttribute = SchemaUtils.getReferencedAttribute(getXMLSchemas(), attributeTreeTableNode.getXmlSchemaAttribute());

        // The value is taken in priority order: the fixed value, then the default value, then a
        // generated value for the schema type. If generation fails, the error is logged and a null
        // value is stored.
        String defaultValue = xmlSchemaAttribute.getFixedValue();
        if (defaultValue == null) {
            defaultValue = xmlSchemaAttribute.getDefaultValue();
        }
        if (defaultValue == null) {
            // Type names come from the referenced attribute when the schema attribute is declared
            // by ref.
            QName schemaTypeName = referencedAttribute != null ? referencedAttribute.getSchemaTypeName() : xmlSchemaAttribute.getSchemaTypeName();

            try {
                defaultValue = SchemaUtils.createDefaultValueForSchemaType(schemaTypeName);
            } catch (Exception ex) {
                logger.error("Couldn't create default value.", ex);
            }
        }
        // Column 5 of the tree table holds the node's value.
        attributeTreeTableNode.setValueAt(defaultValue, 5);

        return attributeTreeTableNode;
    }

    /**
     * Recursively mirrors an existing DOM element as tree-table nodes. Attributes are added first,
     * then text and element children in document order; other child node types, such as comments,
     * get no tree node. The "false" argument to add keeps the DOM unchanged, since these nodes
     * already exist in it.
     */
    private ElementTreeTableNode createFromDocument(DocumentTreeTableNode documentTreeTableNode, Element domElement) {
        ElementTreeTableNode elementTreeTableNode = new ElementTreeTableNode(documentTreeTableNode.getDOMDocument());
        elementTreeTableNode.setDOMElement(domElement);

        // Create attribute nodes for each attribute
        NamedNodeMap attributes = domElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);

            AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(documentTreeTableNode.getDOMDocument());
            attributeTreeTableNode.setDOMAttr(attribute);
            elementTreeTableNode.add(attributeTreeTableNode, false);
        }

        NodeList childNodes = domElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);

            if (childNode instanceof Text) {
                TextTreeTableNode textNode = new TextTreeTableNode(documentTreeTableNode.getDOMDocument());
                textNode.setDOMNode(childNode);
                elementTreeTableNode.add(textNode, false);
            } else if (childNode instanceof Element) {
                // Recursive call to handle nested objects
                ElementTreeTableNode childElementTreeTableNode = createFromDocument(documentTreeTableNode, (Element) childNode);
                elementTreeTableNode.add(childElementTreeTableNode, false);
            }
        }

        return elementTreeTableNode;
    }

    /**
     * Prefers the application's main frame and falls back to the nearest enclosing Frame; the
     * result can still be null when neither exists.
     */
    private Frame getOwnerFrame() {
        Frame ownerFrame = LisaFrame.getMe();
        if (ownerFrame == null) {
            ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        }
        return ownerFrame;
    }

    // This is invoked in response to an invalid node being selected in the validation results table.
    public void validationResultsNodeSelected(String xPathExpression) {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();

        try {
            xPath.setNamespaceContext(new MapNamespaceContext(XMLUtils.getPrefixToNamespaceUriMap(getDocument())));
            Node node = (Node) xPath.evaluate(xPathExpression, getDocument(), XPathConstants.NODE);
            if (node != null) {
                // Relies on the same "XMLTreeTableNode" user-data link as updateInvalidNodes.
                XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) node.getUserData("XMLTreeTableNode");
                JTree tree = xmlTreeTable.getTree();
                TreePath selectionPath = new TreePath(xmlTreeTableNode.getPath());
                tree.setSelectionPath(selectionPath);
                // The selection can fail to yield a visible row, for example when the node is
                // hidden by the text or namespace filters; -1 then means there is nothing to
                // scroll to.
                if (xmlTreeTable.getSelectedRow() > -1) {
                    Rectangle cellRect = xmlTreeTable.getCellRect(xmlTreeTable.getSelectedRow(), 0, false);
                    if (cellRect != null) {
                        xmlTreeTable.scrollRectToVisible(cellRect);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            logger.debug("Couldn't select tree table node for XPath: " + xPathExpression, e);
        }
    }

    /**
     * Clears every invalid mark, then marks the nodes named by the XPaths; an empty list therefore
     * leaves every node marked valid. The model listener is detached for the whole pass and
     * re-attached in the finally block, even if an XPath step throws.
     */
    private void updateInvalidNodes(List<String> invalidNodeXPaths) {
        try {
            // Stop listening to the model so that marking nodes doesn't reset the validation status
            xmlTreeTableModel.removeTreeModelListener(this);

            // Mark all nodes as valid and redraw them
            XMLTreeTableNode root = (XMLTreeTableNode) xmlTreeTableModel.getRoot();
            // Breadth-first walk from the root, so every node in the tree is visited once,
            // whatever its depth.
            for (Enumeration breadthFirstEnumeration = root.breadthFirstEnumeration(); breadthFirstEnumeration.hasMoreElements(); ) {
                XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) breadthFirstEnumeration.nextElement();
                if (!xmlTreeTableNode.isValid()) {
                    xmlTreeTableNode.setValid(true);
                    xmlTreeTableModel.nodeChanged(xmlTreeTableNode);
                }
            }

            if (!invalidNodeXPaths.isEmpty()) {
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xPath = xPathFactory.newXPath();

                try {
                    // Prefixes in the validator's XPaths are resolved against the prefixes
                    // declared in the current document; a path whose prefix is not declared there
                    // fails on its own and is logged without stopping the rest.
                    xPath.setNamespaceContext(new MapNamespaceContext(XMLUtils.getPrefixToNamespaceUriMap(getDocument())));
                    // Mark the nodes referenced by the XPaths as invalid
                    for (String xPathExpression : invalidNodeXPaths) {
                        try {
                            Node node = (Node) xPath.evaluate(xPathExpression, getDocument(), XPathConstants.NODE);
                            if (node != null) {
                                // Retrieve the XMLTreeTableNode from the org.w3c.dom.Node's user data
                                XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) node.getUserData("XMLTreeTableNode");
                                xmlTreeTableNode.setValid(false);
                                xmlTreeTableModel.nodeChanged(xmlTreeTableNode);
                            }
                        } catch (XPathExpressionException e) {
                            logger.error("Error evaluating XPath: " + xPathExpression, e);
                        }
                    }
                } catch (XPathExpressionException e) {
                    logger.error("Error setting namespace context.", e);
                }
            }
        } finally {
            xmlTreeTableModel.addTreeModelListener(this);
        }
    }

    public void treeNodesChanged(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void treeNodesInserted(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void treeNodesRemoved(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void treeStructureChanged(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void addTreeModelListener(TreeModelListener treeModelListener) {
        xmlTreeTableModel.addTreeModelListener(treeModelListener);
    }

    public void removeTreeModelListener(TreeModelListener treeModelListener) {
        xmlTreeTableModel.removeTreeModelListener(treeModelListener);
    }

    /**
     * Any change to the tree model makes earlier validation results stale, so the panel is marked
     * as not validated and all invalid marks are cleared by passing an empty list.
     */
    private void resetValidationStatus() {
        validationResultsPanel.setValidationPerformed(false);
        updateInvalidNodes(Collections.<String>emptyList());
    }

    /**
     * Type-specific items come first, then a separator if any were added, then the view toggles.
     * Validate is offered only when schemas are present.
     */
    protected JPopupMenu buildPopupMenu(XMLTreeTableNode xmlTreeTableNode, MouseEvent mouseEvent) {
        JPopupMenu popupMenu = new JPopupMenu();

        if (xmlTreeTableNode instanceof ElementTreeTableNode) {
            ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
            buildPopupMenu(elementTreeTableNode, popupMenu, mouseEvent);
        } else if (xmlTreeTableNode instanceof AttributeTreeTableNode) {
            AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) xmlTreeTableNode;
            buildPopupMenu(attributeTreeTableNode, popupMenu, mouseEvent);
        } else if (xmlTreeTableNode instanceof TextTreeTableNode) {
            TextTreeTableNode textTreeTableNode = (TextTreeTableNode) xmlTreeTableNode;
            buildPopupMenu(textTreeTableNode, popupMenu, mouseEvent);
        }

        if (popupMenu.getComponentCount() > 0) {
            popupMenu.addSeparator();
        }

        JCheckBoxMenuItem hideTextNodesMenuItem = new JCheckBoxMenuItem(new ToggleShowTextNodesAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.20",new String[]{}), this));
        // The menu labels describe hiding, so the check state is the inverse of the show flag.
        hideTextNodesMenuItem.setSelected(!isShowTextNodes());
        popupMenu.add(hideTextNodesMenuItem);

        JCheckBoxMenuItem hideNamespaceNodesMenuItem = new JCheckBoxMenuItem(new ToggleShowNamespaceNodesAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.21",new String[]{}), this));
        hideNamespaceNodesMenuItem.setSelected(!isShowNamespaceNodes());
        popupMenu.add(hideNamespaceNodesMenuItem);

        if (getXMLSchemas() != null) {
            popupMenu.addSeparator();
            popupMenu.add(new JMenuItem(new ValidateDocumentAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.22",new String[]{}))));
        }

        return popupMenu;
    }

    protected void buildPopupMenu(ElementTreeTableNode elementTreeTableNode, JPopupMenu popupMenu, MouseEvent mouseEvent) {

        // Column 0 being editable decides whether any structural edits are offered. A nil element
        // may still receive attributes, but not child elements or text.
        boolean enabled = elementTreeTableNode.isEnabled(0);
        boolean nil = elementTreeTableNode.isNil();
        boolean addSchemaElementMenuAdded = false;
        boolean addSchemaAttributeMenuAdded = false;
        // If the node is enabled and its schema type allows child elements, offer adding them
        if (enabled) {
            List<XmlSchemaElement> childSchemaElements = SchemaUtils.getAvailableChildElements(getXMLSchemas(), elementTreeTableNode.getXmlSchemaType(), true, false);
            if (!childSchemaElements.isEmpty()) {
                // Up to 20 schema children are listed in a submenu. Beyond that, a single item is
                // shown, built without a specific child element.
                if (childSchemaElements.size() <= 20) {
                    JMenu addSchemaElementMenu = new JMenu(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23",new String[]{}));
                    for (XmlSchemaElement childSchemaElement : childSchemaElements) {
                        addSchemaElementMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(childSchemaElement.getName(), elementTreeTableNode, childSchemaElement)));
                    }
                    popupMenu.add(addSchemaElementMenu);
                } else {
                    popupMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.24",new String[]{}), elementTreeTableNode)));
                }
                addSchemaElementMenuAdded = true;
            }
        }
        if (enabled) {
            List<XmlSchemaAttribute> schemaAttributes = SchemaUtils.getAvailableAttributes(getXMLSchemas(), elementTreeTableNode.getXmlSchemaType(), false);
            if (!schemaAttributes.isEmpty()) {
                if (schemaAttributes.size() <= 20) {
                    JMenu addSchemaAttributeMenu = new JMenu(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.25",new String[]{}));
                    for (XmlSchemaAttribute schemaAttribute : schemaAttributes) {
                        addSchemaAttributeMenu.add(new AddAttributeFromSchemaNodeAction(schemaAttribute.getName(), elementTreeTableNode, schemaAttribute));
                    }
                    popupMenu.add(addSchemaAttributeMenu);
                } else {
                    popupMenu.add(new JMenuItem(new AddAttributeFromSchemaNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.26",new String[]{}), elementTreeTableNode)));
                }
                addSchemaAttributeMenuAdded = true;
            }
        }
        if (addSchemaElementMenuAdded || addSchemaAttributeMenuAdded) {
            popupMenu.addSeparator();
        }

        if (!nil && enabled) {
            popupMenu.add(new JMenuItem(new AddElementNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.27",new String[]{}), elementTreeTableNode)));
        }

        if (enabled) {
            popupMenu.add(new JMenuItem(new AddAttributeNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.28",new String[]{}), elementTreeTableNode)));
        }

        if (!nil && enabled) {
            popupMenu.add(new JMenuItem(new AddTextNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.29",new String[]{}), elementTreeTableNode)));
        }

        // Remove and move items are offered only for editable elements and come after a separator,
        // when anything precedes them.
        if (enabled) {
            if (popupMenu.getComponentCount() > 0) {
                popupMenu.addSeparator();
            }

            popupMenu.add(new JMenuItem(new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.30",new String[]{}), elementTreeTableNode)));

            addMoveUpMoveDownMenuItems(elementTreeTableNode, popupMenu, mouseEvent);
        }
    }

    protected void buildPopupMenu(AttributeTreeTableNode attributeTreeTableNode, JPopupMenu popupMenu, MouseEvent mouseEvent) {
        boolean enabled = attributeTreeTableNode.isEnabled(0);

        if (enabled) {
            popupMenu.add(new JMenuItem(new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.31",new String[]{}), attributeTreeTableNode)));
        }
    }

}
