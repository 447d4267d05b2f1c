package com.obvelor.lisa.xml.editor;
import com.obvelor.util.StrUtil;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.wsdl.BindingOperation;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLEditor extends JPanel implements PropertyChangeListener,
        ValidationResultsPanel.ValidationResultsNodeSelectedEventListener, TreeModelListener {
    protected static final Logger logger = Logger.getLogger(XMLEditor.class);

    private List<XmlSchema> xmlSchemaList;
    private BindingOperation selectedOperation;
    private boolean request = true;
    private boolean documentStyle = true;

    public class ElementTreeTableNode extends XMLTreeTableNode {
        private XmlSchemaElement xmlSchemaElement;

        @Override
        public void setValueAt(Object value, int columnIndex) {
            super.setValueAt(value, columnIndex);
            switch (columnIndex) {
                case 0: // Name
                    if (!(value instanceof String)) {
                        return;
                    }
                    String stringValue = (String) value;
                    if (StrUtil.isEmpty(stringValue)) {
                        return;
                    }
                    renameDOMNode(stringValue);
                    // update schema element for this and all descendant elements
                    updateSchemaElement();
                    break;
                case 1: // Type
                    XmlSchemaType currentType = getXmlSchemaType();
                    boolean typeChanged = false;
                    if (value instanceof XmlSchemaType) {
                        XmlSchemaType newType = (XmlSchemaType) value;
                        if (newType != currentType) {
                            setXmlSchemaType((XmlSchemaType) value);
                            typeChanged = true;
                        }
                    }
                    if (typeChanged) {
                        // remove nodes of previous schema type
                        removeNodes(true);
                        // add nodes for new schema type
                        addNilAttribute();
                        addTypeAttribute();
                    }
                    break;
                case 3: // Nil
                    if (!(value instanceof Boolean)) {
                        return;
                    }
                    boolean nil = ((Boolean) value).booleanValue();
                    if (nil == isNil()) {
                        return;
                    }
                    if (nil) {
                        // remove non-attribute nodes
                        removeNodes(false);
                        // add nil attribute
                        addNilAttribute();
                    } else {
                        // remove non-attribute nodes
                        removeNodes(false);
                        // create child nodes
                        createChildNodes();
                    }
                    break;
                case 5: // Text
                    stringValue = null;
                    if (value instanceof String) {
                        stringValue = (String) value;
                    }
                    setText(stringValue);
                    break;
                default:
                    break;
            }
        }

        private void removeNodes(boolean removeAllAttributeNodes) {
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            for (int i = getChildCount() - 1; i >= 0; i--) {
                XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                if (childNode instanceof AttributeTreeTableNode) {
                    if (removeAllAttributeNodes) {
                        remove(childNode);
                    } else {
                        AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) childNode;
                        Attr attr = attributeTreeTableNode.getDOMAttr();
                        if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "nil".equals(attr.getLocalName())) {
                            remove(childNode);
                        }
                    }
                } else {
                    remove(childNode);
                }
            }

            // remove any DOM child nodes that have no node in the tree
            NodeList childNodes = getDOMElement().getChildNodes();
            for (int i = childNodes.getLength() - 1; i >= 0; i--) {
                getDOMElement().removeChild(childNodes.item(i));
            }

            removeNilAttributeDOMNode();
            if (removeAllAttributeNodes) {
                removeTypeAttributeDOMNode();
            }
        }

        public void removeNilAttribute() {
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            for (int i = getChildCount() - 1; i >= 0; i--) {
                XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                if (childNode instanceof AttributeTreeTableNode) {
                    AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) childNode;
                    Attr attr = attributeTreeTableNode.getDOMAttr();
                    if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "nil".equals(attr.getLocalName())) {
                        remove(childNode);
                    }
                }
            }

            removeNilAttributeDOMNode();
        }

        private void removeNilAttributeDOMNode() {
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            NamedNodeMap namedNodeMap = getDOMElement().getAttributes();
            for (int i = namedNodeMap.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) namedNodeMap.item(i);
                if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "nil".equals(attr.getLocalName())) {
                    getDOMElement().removeAttributeNode(attr);
                }
            }
        }

        private void removeTypeAttributeDOMNode() {
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            NamedNodeMap namedNodeMap = getDOMElement().getAttributes();
            for (int i = namedNodeMap.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) namedNodeMap.item(i);
                if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "type".equals(attr.getLocalName())) {
                    getDOMElement().removeAttributeNode(attr);
                }
            }
        }

        public void addNilAttribute() {
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            addAttributeNode(getQualifiedName(xmlSchemaInstanceNamespacePrefix, "nil"), "true");
        }

        public void addTypeAttribute() {
            // Add xsi:type attribute if the element schema type is different from
            // the element type
            XmlSchemaType elementType = SchemaUtils.getSchemaType(getXMLSchemas(), getXmlSchemaElement());
            XmlSchemaType xmlSchemaType = getXmlSchemaType();
            if (elementType != null && xmlSchemaType != null && elementType != xmlSchemaType) {
                String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
                QName qName = xmlSchemaType.getQName();
                addAttributeNode(getQualifiedName(xmlSchemaInstanceNamespacePrefix, "type"), getQualifiedName(getNamespacePrefix(qName.getNamespaceURI(), true), qName.getLocalPart()));
            }
        }

        private XmlSchemaType getTypeFromTypeAttribute() {
            // Return the schema type from the xsi:type attribute if it exists, null otherwise
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(false);
            if (xmlSchemaInstanceNamespacePrefix == null) {
                return null;
            }

            NamedNodeMap namedNodeMap = getDOMElement().getAttributes();
            for (int i = namedNodeMap.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) namedNodeMap.item(i);
                if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "type".equals(attr.getLocalName())) {
                    // Parse out the namespace uri and name from the qualified name
                    String qualifiedName = attr.getValue();
                    String prefix = getPrefix(qualifiedName);
                    String localPart = getLocalPart(qualifiedName);
                    String namespaceURI = attr.lookupNamespaceURI(prefix);
                    QName typeName = new QName(namespaceURI, localPart);
                    return SchemaUtils.getSchemaType(getXMLSchemas(), typeName);
                }
            }
            return null;
        }

        private String getXmlSchemaInstanceNamespacePrefix(boolean createXMLNSAttribute) {
            // Return the namespace prefix for the 1st element towards the root of the tree
            // where the xmlns attribute exists which uses the XML schema instance namespace,
            // if necessary, adding the needed xmlns attribute
            return getNamespacePrefix("http://www.w3.org/2001/XMLSchema-instance", "xsi", createXMLNSAttribute);
        }

        private String getNamespacePrefix(String namespaceURI, boolean createXMLNSAttribute) {
            return getNamespacePrefix(namespaceURI, null, createXMLNSAttribute);
        }

        private String getNamespacePrefix(String namespaceURI, String defaultNamespacePrefix, boolean createXMLNSAttribute) {
            // Return the namespace prefix for the 1st element towards the root of the tree
            // where the xmlns attribute is that uses the given namespaceURI,
            // if necessary, adding the needed xmlns attribute
            String namespacePrefix = null;
            Attr namespaceAttribute = DOMUtils.findNamespaceAttribute(getDOMElement(), null, namespaceURI, true);
            if (namespaceAttribute == null) {
                // Namespace prefix not found in tree, create new one if requested
                if (createXMLNSAttribute) {
                    ElementTreeTableNode documentElementNode = getDocumentTreeTableNode().getDocumentElementTreeTableNode();
                    if (defaultNamespacePrefix != null) {
                        Attr namespacePrefixAttribute = DOMUtils.findNamespaceAttribute(getDOMElement(), getQualifiedName("xmlns", defaultNamespacePrefix), null, true);
                        if (namespacePrefixAttribute == null) {
                            namespacePrefix = defaultNamespacePrefix;
                        }
                    }

                    if (namespacePrefix == null) {
                        namespacePrefix = documentElementNode.createUniqueNamespacePrefix();
                    }

                    documentElementNode.addAttributeNode(getQualifiedName("xmlns", namespacePrefix), namespaceURI);
                }
            } else {
                namespacePrefix = namespaceAttribute.getLocalName();
            }

            return namespacePrefix;
        }

        private void createChildNodes() {
            // create nodes for the available attributes and child elements in the schema,
            // and for the WSDL operation or its parts below a SOAP body
            if (getXmlSchemaType() != null) {
                List<XmlSchema> xmlSchemaList = getXMLSchemas();
                List<XmlSchemaAttribute> xmlSchemaAttributeList = SchemaUtils.getAvailableAttributes(xmlSchemaList, getXmlSchemaType());
                for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
                    createFromSchema(this, xmlSchemaAttribute);
                }
                List<XmlSchemaElement> childElements = SchemaUtils.getAvailableChildElements(xmlSchemaList, getXmlSchemaType(), false);
                if (!childElements.isEmpty()) {
                    for (XmlSchemaElement xmlSchemaElement : childElements) {
                        ElementTreeTableNode childNode = createFromSchema(this, xmlSchemaList, xmlSchemaElement, false);
                        childNode.setValueAt(true, 3);
                    }
                }
            }
            if (selectedOperation != null) {
                if (DOMUtils.isSOAPBodyElement(getDOMElement())) {
                    ElementTreeTableNode childNode = XMLEditor.this.createFromWSDLOperation(this, xmlSchemaList, selectedOperation.getOperation());
                    childNode.setValueAt(true, 3);
                } else if (!documentStyle && getParent() instanceof ElementTreeTableNode && DOMUtils.isSOAPBodyElement(((ElementTreeTableNode) getParent()).getDOMElement())) {
                    List<Part> partList = WSDLUtils.getPartsForOperation(selectedOperation.getOperation(), request);
                    for (Part part : partList) {
                        ElementTreeTableNode childNode = XMLEditor.this.createFromWSDLPart(this, xmlSchemaList, part);
                        childNode.setValueAt(true, 3);
                    }
                }
            }
        }

        private String createUniqueNamespacePrefix() {
            // Find a namespace prefix that is not in use
            Set<String> namespacePrefixSet = new HashSet<String>();
            List<Attr> namespaceAttributeList = DOMUtils.findNamespaceAttributes(getDOMElement());
            for (Attr namespaceAttr : namespaceAttributeList) {
                namespacePrefixSet.add(namespaceAttr.getLocalName());
            }

            int counter = 0;
            do {
                counter++;
            } while (namespacePrefixSet.contains("ns" + counter));

            return "ns" + counter;
        }

        private AttributeTreeTableNode addAttributeNode(String qualifiedName, String value) {
            // add an attribute
            AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(getDOMElement().getOwnerDocument());
            attributeTreeTableNode.setValueAt(qualifiedName, 0);
            attributeTreeTableNode.setValueAt(value, 5);
            add(attributeTreeTableNode, true);
            return attributeTreeTableNode;
        }

        public boolean isNil() {
            Attr xsiNamespaceAttr = DOMUtils.findNamespaceAttribute(getDOMElement(), null, "http://www.w3.org/2001/XMLSchema-instance", true);
            if (xsiNamespaceAttr == null) {
                return false;
            }

            String xsiNamespacePrefix = xsiNamespaceAttr.getLocalName();
            String qualifiedName = getQualifiedName(xsiNamespacePrefix, "nil");
            return (findAttribute(getDOMElement(), qualifiedName, "true") != null);
        }

        private void setText(String text) {
            if (isShowTextNodes()) {
                // Remove all text nodes
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                    if (childNode instanceof TextTreeTableNode) {
                        remove(childNode);
                    }
                }

                if (text == null) { // Remove text node
                    return;
                }

                // Add a new text node with the given text
                Element element = getDOMElement();
                TextTreeTableNode textNode = new TextTreeTableNode(element.getOwnerDocument());
                add(textNode, true);
                textNode.setValueAt(text, 5);
            } else {
                Element element = getDOMElement();
                NodeList nodeList = element.getChildNodes();
                for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                    Node childNode = nodeList.item(i);
                    if (childNode instanceof Text) {
                        element.removeChild(childNode);
                    }
                }

                if (text != null) {
                    Text textNode = element.getOwnerDocument().createTextNode("");
                    element.appendChild(textNode);
                    textNode.setData(text);
                }
            }
        }

        String getText() {
            // Returns the combined text from all text child nodes
            StringBuilder stringBuilder = new StringBuilder();
            Element element = getDOMElement();
            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node childNode = nodeList.item(i);
                if (childNode instanceof Text) {
                    Text textNode = (Text) childNode;
                    stringBuilder.append(textNode.getData());
                }
            }
            return stringBuilder.toString();
        }

        private void renameDOMNode(String qualifiedName) {
            // Rename the DOM Element using the given qualified name
            setDOMNode(getDOMNode().getOwnerDocument().renameNode(getDOMElement(), null, qualifiedName));
        }

        public void updateSchemaElement() {
            // Update the schemaElement for this and all descendant elements
            if (getXMLSchemas() != null) {
                xmlSchemaElement = findXmlSchemaElement();
            } else {
                xmlSchemaElement = null;
            }

            for (int i = 0; i < getChildCount(); i++) {
                XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                if (childNode instanceof ElementTreeTableNode) {
                    ElementTreeTableNode childElementNode = (ElementTreeTableNode) childNode;
                    childElementNode.updateSchemaElement();
                } else if (childNode instanceof AttributeTreeTableNode) {
                    AttributeTreeTableNode attributeChildNode = (AttributeTreeTableNode) childNode;
                    attributeChildNode.updateSchemaAttribute();
                }
            }
        }

        private XmlSchemaElement findXmlSchemaElement() {
            // Returns a schema element which matches the path of this element
            List<XmlSchema> xmlSchemaList = XMLEditor.this.getXMLSchemas();
            QName[] elementPath = getQNamePath();
            XmlSchemaElement foundElement = SchemaUtils.findSchemaElement(xmlSchemaList, elementPath);
            if (foundElement != null) {
                XMLEditor.logger.debug("XMLEditor#findXmlSchemaElement(): found element=" + foundElement + ", elementPath=" + Arrays.toString(elementPath));
            } else {
                XMLEditor.logger.debug("XMLEditor#findXmlSchemaElement(): couldn't find element, elementPath=" + Arrays.toString(elementPath));
            }
            return foundElement;
        }

        public QName[] getQNamePath() {
            // Returns a path of QNames from the root to this element
            List<QName> qNameList = new ArrayList<QName>();
            TreeNode[] pathToRoot = getPath();
            for (TreeNode treeNode : pathToRoot) {
                if (treeNode instanceof ElementTreeTableNode) {
                    ElementTreeTableNode elementNode = (ElementTreeTableNode) treeNode;
                    Element domElement = elementNode.getDOMElement();
                    QName qName = new QName(domElement.getNamespaceURI(), domElement.getLocalName(), StrUtil.safeString(domElement.getPrefix()));
                    qNameList.add(qName);
                }
            }
            return qNameList.toArray(new QName[qNameList.size()]);
        }

        @Override
        public void add(MutableTreeNode newChild, boolean updateDOM) {
            if (newChild instanceof AttributeTreeTableNode) {
                // Add attribute node sorted by attribute name
                AttributeTreeTableNode newChildAttribute = (AttributeTreeTableNode) newChild;
                int insertIndex = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                    if (!(childNode instanceof AttributeTreeTableNode)) {
                        break;
                    }

                    AttributeTreeTableNode existingChildAttribute = (AttributeTreeTableNode) childNode;
                    if (newChildAttribute.getDOMAttr().getName().compareTo(existingChildAttribute.getDOMAttr().getName()) < 0) {
                        break;
                    }

                    insertIndex++;
                }

                insert(newChild, insertIndex, updateDOM);
            } else {
                insert(newChild, getChildCount(), updateDOM);
            }
        }

        @Override
        public void insert(MutableTreeNode newChild, int childIndex, boolean updateDOM) {
            boolean existingChild = (newChild.getParent() == this);

            if (updateDOM) {
                // Find the child which follows the childIndex position (null if one does not exist)
                XMLTreeTableNode beforeNode = null;
                if (childIndex + 1 <= getChildCount() - 1) {
                    beforeNode = (XMLTreeTableNode) getChildAt(childIndex + 1);
                    if (beforeNode == newChild) {
                        beforeNode = (XMLTreeTableNode) getChildBefore(beforeNode);
                    }
                }

                XMLTreeTableNode treeTableNode = (XMLTreeTableNode) newChild;
                if (newChild instanceof AttributeTreeTableNode) {
                    getDOMElement().setAttributeNodeNS((Attr) treeTableNode.getDOMNode());
                } else {
                    getDOMElement().insertBefore(treeTableNode.getDOMNode(), beforeNode != null ? beforeNode.getDOMNode() : null);

                    // If the newChild was already a child of this node, then re-bind the treemodel
                    if (existingChild) {
                        setDocument(getDocument());
                        return;
                    }
                }
            }

            boolean updateUI = true;
            if (newChild instanceof AttributeTreeTableNode) {
                AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) newChild;
                if (attributeTreeTableNode.isNamespaceAttribute() && !isShowNamespaceNodes()) {
                    updateUI = false;
                }
                if (attributeTreeTableNode.isNilAttribute() || attributeTreeTableNode.isTypeAttribute()) {
                    updateUI = false;
                }
            }
            if (newChild instanceof TextTreeTableNode && !isShowTextNodes()) {
                updateUI = false;
            }

            if (updateUI) {
                super.insert(newChild, childIndex);
            }
        }

        @Override
        public void remove(MutableTreeNode aChild) {
            super.remove(aChild);
            XMLTreeTableNode treeTableNode = (XMLTreeTableNode) aChild;
            if (aChild instanceof AttributeTreeTableNode) {
                getDOMElement().removeAttributeNode((Attr) treeTableNode.getDOMNode());
            } else {
                getDOMElement().removeChild(treeTableNode.getDOMNode());
            }
        }

        @Override
        public boolean isEnabled(int columnIndex) {
            return isCellEditable(columnIndex);
        }
    }
}
