package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xpath.XPathUtils;
import com.obvelor.util.StrUtil;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.garvarix.asc.treetable.TreeTableModel;
import com.garvarix.asc.treetable.TreeTableNode;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.xml.namespace.QName;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Swing panel that edits an XML document as a tree table, with schema type and occurrence data
 * shown beside each element.
 */
public class XMLEditor extends JPanel implements PropertyChangeListener, ValidationResultsPanel.ValidationResultsNodeSelectedEventListener, TreeModelListener {
    private XMLTreeTableModel xmlTreeTableModel;
    private List<XmlSchema> xmlSchemaList;

    /**
     * Values shown in the nillable column. NO_AND_NIL marks an element whose schema says it is not
     * nillable but which is nil anyway.
     */
    private enum Nillable {
        NO,
        NO_AND_NIL,
        YES
    }

	// TreeTableModel

    public class XMLTreeTableModel extends DefaultTreeTableModel {
        /**
         * The order of these names must match the *_COLUMN indices below, because getColumnName
         * reads this array by column index.
         */
        private final String[] columnNames = {
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.0", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.1", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.2", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.3", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.4", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.5", new String[0])
        };
        public static final int NODE_COLUMN = 0;
        public static final int TYPE_COLUMN = 1;
        public static final int OCCURS_COLUMN = 2;
        public static final int NIL_COLUMN = 3;
        public static final int NILLABLE_COLUMN = 4;
        public static final int VALUE_COLUMN = 5;

        public XMLTreeTableModel() {
            super(new DocumentTreeTableNode(null));
        }

        public Class getColumnClass(int columnIndex) {
            Class cls;
            switch (columnIndex) {
                case NODE_COLUMN:
                    cls = TreeTableModel.class;//NODE_COLUMN column uses a tree cell renderer
                    break;
              case NIL_COLUMN:
                    cls = Boolean.class;
                    break;
                case NILLABLE_COLUMN:
                    cls = Nillable.class;
                    break;
                default:
                    cls = String.class;// All other columns use a text cell renderer
            }
            return cls;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int i) {
            return columnNames[i];
        }

        public Object getValueAt(Object treeNode, int columnIndex) {
            return ((XMLTreeTableNode)treeNode).getValueAt(columnIndex);
        }

        public boolean isCellEditable(Object treeNode, int columnIndex) {
            XMLTreeTableNode xmlSchemaTreeNode = (XMLTreeTableNode)treeNode;
            return xmlSchemaTreeNode.isCellEditable(columnIndex);
        }

        /**
         * Changes are applied and events fired only when the value differs. Nulls are compared by
         * identity and everything else with equals, so writing back an equal value is a no-op.
         */
        public void setValueAt(Object value, Object treeNode, int columnIndex) {
            Object oldValue = getValueAt(treeNode, columnIndex);
            boolean valueChanged = false;

            if (value == null && oldValue != null) {
                valueChanged = true;
            }

            if (value != null && oldValue == null) {
                valueChanged = true;
            }

            if (value != null && oldValue != null) {
                if (!value.equals(oldValue)) {
                    valueChanged = true;
                }
            }

            if (valueChanged) {
                super.setValueAt(value, treeNode, columnIndex);
                nodeChanged((XMLTreeTableNode)treeNode);
                // The whole tree is reported as restructured, so rows are expanded again
                // afterwards to keep the view from showing a collapsed tree.
                nodeStructureChanged((TreeNode)getRoot());
                XMLEditor.this.expandAllRows();
            }
        }

        /**
         * Returns one QName path per leaf element whose schema type resolves to xs:base64Binary.
         * An empty list means no such element exists.
         */
        public List<QName[]> getBase64BinaryPaths() {
            ArrayList<QName[]> paths = new ArrayList<QName[]>();
            walk(getRoot(), paths);
            return paths;
        }

        /**
         * Returns true only when o has no element children. A type is therefore checked only on
         * leaf elements, and an element with child elements is never reported even if its type
         * derives from base64Binary. The value returned for the root is ignored.
         */
        private boolean walk(Object o, List<QName[]> paths) {
            boolean shouldCheckElement = true;

            int cc = getChildCount(o);
            for (int i = 0; i < cc; i++) {
                Object child = getChild(o, i);
                if (child instanceof ElementTreeTableNode) {
                    shouldCheckElement = false;

                    if (walk(child, paths)) {
                        ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode)child;
                        XmlSchemaType xmlSchemaType = elementTreeTableNode.getXmlSchemaType();
                        if (isBase64Binary(xmlSchemaType)) {
                            paths.add(getQNamePath(elementTreeTableNode));
                        }
                    }
                }
            }

            return shouldCheckElement;
        }

        /**
         * Follows simple-type restrictions and complex types with simple content down their base
         * types until it reaches xs:base64Binary. A null or unresolvable type ends the search with
         * false.
         */
        private boolean isBase64Binary(XmlSchemaType xmlSchemaType) {
            if (xmlSchemaType == null) {
                return false;
            }

            if (xmlSchemaType instanceof XmlSchemaSimpleType) {
                XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType)xmlSchemaType;

                String ns = xmlSchemaSimpleType.getQName().getNamespaceURI();
                if ("http://www.w3.org/2001/XMLSchema".equals(ns)) {
                    String localPart = xmlSchemaSimpleType.getQName().getLocalPart();
                    if ("base64Binary".equals(localPart)) {
                        return true;
                    }
                } else {
                    // For a user-defined simple type, the inline base type is preferred. The base
                    // type name is looked up across all schemas only when no inline base type
                    // exists.
                    XmlSchemaSimpleTypeContent schemaSimpleTypeContent = ((XmlSchemaSimpleType)xmlSchemaType).getContent();
                    if (schemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
                        XmlSchemaSimpleTypeRestriction xmlSchemaSimpleTypeRestriction = (XmlSchemaSimpleTypeRestriction)schemaSimpleTypeContent;
                        XmlSchemaSimpleType baseType = xmlSchemaSimpleTypeRestriction.getBaseType();
                        if (baseType != null) {
                            return isBase64Binary(baseType);
                        } else {
                            QName baseTypeName = xmlSchemaSimpleTypeRestriction.getBaseTypeName();
                            if (baseTypeName != null) {
                                return isBase64Binary(SchemaUtils.getSchemaType(xmlSchemaList, baseTypeName));
                            }
                        }
                    }
                }
            } else if (xmlSchemaType instanceof XmlSchemaComplexType) {
                XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType)xmlSchemaType;
                // Only complex types with simple content, no particle and no mixed content can
                // carry base64 text. All other complex types are not base64.
                if (null == xmlSchemaComplexType.getParticle() &&
                     null != xmlSchemaComplexType.getContentModel() &&
                     !xmlSchemaComplexType.isMixed() && 
                     xmlSchemaComplexType.getContentModel() instanceof XmlSchemaSimpleContent) 
                {
                    XmlSchemaContent schemaContent = xmlSchemaComplexType.getContentModel().getContent();
                    if (schemaContent instanceof XmlSchemaSimpleContentExtension) {
                        return isBase64Binary(SchemaUtils.getSchemaType(xmlSchemaList, ((XmlSchemaSimpleContentExtension)schemaContent).getBaseTypeName()));
                    } else if (schemaContent instanceof XmlSchemaSimpleContentRestriction) {
                        return isBase64Binary(SchemaUtils.getSchemaType(xmlSchemaList, ((XmlSchemaSimpleContentRestriction)schemaContent).getBaseTypeName()));
                    }
                }
            }

            return false;
        }

        /**
         * The path runs from the root element to node and keeps only element nodes. For example,
         * Envelope/Body/op/data yields [Body, op, data] when Envelope is in either the SOAP 1.1 or
         * the SOAP 1.2 envelope namespace.
         */
        private QName[] getQNamePath(XMLTreeTableNode node) {
            List<QName> qNames = new ArrayList<QName>();

            TreeNode[] path = node.getPath();
            for (TreeNode treeNode : path) {
                if (treeNode instanceof ElementTreeTableNode) {
                    ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode)treeNode;
                    Node domNode = elementTreeTableNode.getDOMNode();

                    String ns = domNode.getNamespaceURI();
                    String local = domNode.getLocalName();

                    // A SOAP Envelope element is left out, so paths start below it. An Envelope in
                    // any other namespace is kept.
                    if ("Envelope".equals(local)) {
                        if ("http://schemas.xmlsoap.org/soap/envelope/".equals(ns) ||
                            "http://www.w3.org/2003/05/soap-envelope".equals(ns)) {
                            continue;
                        }
                    }

                    qNames.add(new QName(ns, local));
                }
            }

            return qNames.toArray(new QName[qNames.size()]);
        }
    }

	// TreeTableNodes
    
    public abstract class XMLTreeTableNode extends TreeTableNode {
        /**
         * Key under which each DOM node stores the tree node that wraps it. This gives a way back
         * from DOM to tree.
         */
        @NonNls
        public static final String domUserDataKey = "XMLTreeTableNode";
        private Node domNode;
        private boolean valid = true;
        private String xPath;

        public XMLTreeTableNode() {
            super(Collections.emptyList());
        }

        public Node getDOMNode() {
            return domNode;
        }

        /**
         * The user data on the old DOM node is cleared before the node is replaced, so the old
         * node no longer points at this tree node. The cached XPath is dropped because equals and
         * hashCode depend on it.
         */
        public void setDOMNode(Node domNode) {
            boolean domNodeChanged = false;

            if (domNode != this.domNode) {
                domNodeChanged = true;

                if (this.domNode != null) {
                    removeDOMUserData();
                }
            }

            this.domNode = domNode;
            if (domNodeChanged) {
                if (this.domNode != null) {
                    setDOMUserData();
                }

                setXPath(null);
            }
        }

        public DocumentTreeTableNode getDocumentTreeTableNode() {
            return (getRoot() instanceof DocumentTreeTableNode) ? (DocumentTreeTableNode)getRoot() : null;
        }

        public boolean isCellEditable(int columnIndex) {
            return false;
        }

        public void add(MutableTreeNode newChild, boolean updateDOM) {
            super.add(newChild);
        }

        /**
         * Listeners are told about the insertion at exactly childIndex, so the index must be the
         * one the child ended up at.
         */
        public void insert(MutableTreeNode newChild, int childIndex) {
            super.insert(newChild, childIndex);

            int[] childIndices = new int[1];
            childIndices[0] = childIndex;
            xmlTreeTableModel.nodesWereInserted(this, childIndices);
        }

        public void insert(MutableTreeNode newChild, int childIndex, boolean updateDOM) {
            insert(newChild, childIndex);
            XMLEditor.this.expandAllRows();
        }

        /**
         * The child is fetched before removal so the removal event can carry it along with its
         * former index.
         */
        public void remove(int childIndex) {
            MutableTreeNode child = (MutableTreeNode)getChildAt(childIndex);

            super.remove(childIndex);
            XMLEditor.this.expandAllRows();

            int[] childIndices = new int[1];
            childIndices[0] = childIndex;
            Object[] removedChildren = new Object[1];
            removedChildren[0] = child;
            xmlTreeTableModel.nodesWereRemoved(this, childIndices, removedChildren);
        }

        /**
         * Detaching a child also clears its DOM back-reference. This overload fires no model
         * event.
         */
        public void remove(MutableTreeNode aChild) {
            super.remove(aChild);

            XMLTreeTableNode treeTableNode = (XMLTreeTableNode)aChild;
            treeTableNode.removeDOMUserData();
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String toString() {
            return getValueAt(0).toString();
        }

        private void setDOMUserData() {
            getDOMNode().setUserData(domUserDataKey, this, null);
        }

        private void removeDOMUserData() {
            getDOMNode().setUserData(domUserDataKey, null, null);
        }

        /**
         * Declares namespaceURI with a newly made unique prefix on the document element and
         * returns that prefix. An empty or null URI declares nothing and returns "". A non-empty
         * URI requires a document element to exist.
         */
        protected String addNamespaceToDocumentElement(String namespaceURI) {
            String namespacePrefix = "";

            if (!StrUtil.isEmpty(namespaceURI)) {
                ElementTreeTableNode documentElementTreeTableNode = getDocumentTreeTableNode().getDocumentElementTreeTableNode();

                namespacePrefix = documentElementTreeTableNode.createUniqueNamespacePrefix();
                documentElementTreeTableNode.addAttributeNode(getQualifiedName("xmlns", namespacePrefix), namespaceURI);
            }

            return namespacePrefix;
        }

        String getDisplayValueAt(int columnIndex) {
            return null;
        }

        public boolean isEnabled(int columnIndex) {
            return true;
        }

        /**
         * Returns null while the node has no column values, rather than letting the lookup fail.
         */
        public Object getValueAt(int columnIndex) {
            return (columnValues == null || columnValues.isEmpty()) ? null : super.getValueAt(columnIndex);
        }

        /**
         * Subclasses store the value. This base version only drops the cached XPath, since an edit
         * can change it.
         */
        public void setValueAt(Object value, int columnIndex) {
          setXPath(null);
        }

        /**
         * Nodes that both wrap DOM nodes are equal when their computed XPaths match. Nodes that
         * wrap no DOM node are equal only when they are of the same class. This stays consistent
         * with hashCode, which uses the same XPath or 0.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof XMLTreeTableNode)) {
                return false;
            }

            XMLTreeTableNode that = (XMLTreeTableNode)o;

            Node node = getDOMNode();
            Node thatNode = that.getDOMNode();
            if (node == null && thatNode != null) {
              return false;
            }

            if (node != null && thatNode == null) {
              return false;
            }

            if (node != null) {
                return getXPath().equals(that.getXPath());
            }

            return getClass() == that.getClass();
        }

        public int hashCode() {
            return (getDOMNode() != null) ? getXPath().hashCode() : 0;
        }

        protected String getTypeName(XmlSchemaType xmlSchemaType) {
            return SchemaUtils.getSchemaTypeName(xmlSchemaType);
        }

        /**
         * The XPath is computed lazily and cached until setDOMNode or setValueAt clears it.
         */
        private String getXPath() {
            if (xPath == null) {
                xPath = XPathUtils.computeXPath(getDOMNode(), false, true);
            }

            return xPath;
        }

        private void setXPath(String xPath) {
            this.xPath = xPath;
        }
    }

    public class DocumentTreeTableNode extends XMLTreeTableNode {
        /**
         * Strict error checking is turned off so that edits through this editor are not rejected
         * by the DOM's extra checks.
         */
        public DocumentTreeTableNode(Document document) {//Document may be null
            super();
            setDOMDocument(document);
            if (document != null) document.setStrictErrorChecking(false);
            setAllowsChildren(true);
        }

        public Document getDOMDocument() {
            return (Document)getDOMNode();
        }

        public void setDOMDocument(Document document) {
            setDOMNode(document);
        }

        /**
         * The document element is expected to be child 0 of the document node.
         */
        public ElementTreeTableNode getDocumentElementTreeTableNode() {
            // Returns null if the model does not contain a DOM Document or if the
            // the Document node does not have an associated DOM Element node.
            return ((getChildCount() > 0) && (getChildAt(0) instanceof ElementTreeTableNode)) ? (ElementTreeTableNode)getChildAt(0) :
                                                                                                null;
        }

        public void add(MutableTreeNode newChild, boolean updateDOM) {
            super.add(newChild);

            if (updateDOM) {
                Document document = (Document)getDOMNode();
                ElementTreeTableNode elementNode = (ElementTreeTableNode)newChild;
                // The element is appended only when it is not already the document's first child,
                // so adding a node that already wraps the existing document element does not
                // append it a second time.
                if (document.getFirstChild() != elementNode.getDOMElement()) {
                  document.appendChild(elementNode.getDOMNode());
                }
            }
        }

        public void remove(MutableTreeNode aChild) {
          super.remove(aChild);
          Document document = (Document)getDOMNode();
          XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode)aChild;
          document.removeChild(xmlTreeTableNode.getDOMNode());
        }

        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP",justification="It's OK to return null here.")
        public String toString() {
            return null;
        }
    }

    public class ElementTreeTableNode extends XMLTreeTableNode {
        @NonNls
        private static final String NEW_ELEMENT = "newElement";
        @NonNls
        private static final String DEFAULT_NAMESPACE_PREFIX_PREFIX = "ns";
        @NonNls
        private static final String TRUE = "true";
        @NonNls
        private static final String XSI = "xsi";
        private XmlSchemaElement xmlSchemaElement;
        private XmlSchemaType xmlSchemaType;

        /**
         * With a null document no DOM element is created, so getDOMElement returns null until one
         * is set.
         */
        public ElementTreeTableNode(Document document) {//Document may be null
            super();
            if (document != null) {
                setDOMElement(document.createElementNS(null, NEW_ELEMENT));
            }
            setAllowsChildren(true);
        }

        public Element getDOMElement() {
            return (Element)getDOMNode();
        }

        public void setDOMElement(Element domElement) {
            setDOMNode(domElement);
        }

        public XmlSchemaElement getXmlSchemaElement() {
            return xmlSchemaElement;
        }

        /**
         * Renames the DOM element to the schema element's qualified name. A no-namespace element
         * placed under an inherited default namespace gets xmlns="", which keeps it out of that
         * namespace. Otherwise an in-scope prefix is reused, or a new prefix is declared on the
         * document element.
         */
        public void setXmlSchemaElement(XmlSchemaElement xmlSchemaElement) {
            this.xmlSchemaElement = xmlSchemaElement;

            if (xmlSchemaElement != null) {
                QName qName = SchemaUtils.getQName(xmlSchemaElement);

                String namespacePrefix = "";

                if (StrUtil.isEmpty(qName.getNamespaceURI())) {
                    if (!StrUtil.isEmpty(lookupDefaultNamespace())) {
                        addAttributeNode(getQualifiedName(null, "xmlns"), "");
                    }
                } else {
                    namespacePrefix = lookupNamespacePrefix(qName.getNamespaceURI(), true);

                    if (namespacePrefix == null) {
                        namespacePrefix = addNamespaceToDocumentElement(qName.getNamespaceURI());
                    }
                }

                renameDOMNode(getQualifiedName(namespacePrefix, qName.getLocalPart()));
            }
        }

        private String lookupNamespacePrefix(String namespaceURI, boolean useDefaultPrefixes) {
            return DOMUtils.lookupNamespacePrefix(getDOMElement(), namespaceURI, useDefaultPrefixes);
        }

        private String lookupDefaultNamespace() {
            return DOMUtils.lookupDefaultNamespaceURI(getDOMElement());
        }

        public XmlSchemaElement getReferencedElement() {
            return SchemaUtils.getReferencedElement(getXMLSchemas(), getXmlSchemaElement());
        }

        /**
         * The type is resolved in this order: an explicitly set type, then the type given by the
         * type attribute, then the referenced element's type, then the declared element's type.
         * Only an explicitly set type is cached.
         */
        public XmlSchemaType getXmlSchemaType() {
            if (xmlSchemaType != null) {
                return xmlSchemaType;
            } else {
              XmlSchemaType xmlSchemaType = getTypeFromTypeAttribute();
              if (xmlSchemaType != null) return xmlSchemaType;

              XmlSchemaElement xmlSchemaElement = null;
              if (getReferencedElement() != null) {
                xmlSchemaElement = getReferencedElement();
              } else if (getXmlSchemaElement() != null) {
                xmlSchemaElement = getXmlSchemaElement();
              }

              return SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaElement);
          }
        }

        public void setXmlSchemaType(XmlSchemaType xmlSchemaType) {
            this.xmlSchemaType = xmlSchemaType;
        }

        public Object getValueAt(int columnIndex) {
            switch (columnIndex) {
                case XMLTreeTableModel.NODE_COLUMN:
                    return getDOMElement().getTagName();

                case XMLTreeTableModel.TYPE_COLUMN: {
                  XmlSchemaType xmlSchemaType = getXmlSchemaType();
                  return (xmlSchemaType != null) ? getTypeName(xmlSchemaType) : null;
              }
              case XMLTreeTableModel.OCCURS_COLUMN: {
                String minOccurs;
                String maxOccurs;

                if (xmlSchemaElement != null) {
                    minOccurs = String.valueOf(xmlSchemaElement.getMinOccurs());
                    // A maxOccurs of Long.MAX_VALUE means unbounded and is shown as the infinity
                    // sign. For example, minOccurs 0 with unbounded displays "0..∞", and 1 with 1
                    // displays "1..1". Without a schema element the cell is empty.
                    maxOccurs = (xmlSchemaElement.getMaxOccurs() == Long.MAX_VALUE) ? String.valueOf('\u221e') :
                                String.valueOf(xmlSchemaElement.getMaxOccurs());

                    return new StringBuilder("").append(minOccurs).append("..").append(maxOccurs).
                        append("").toString();
                }

                return "";
            }
            case XMLTreeTableModel.NIL_COLUMN:
                return isNil();
            // This column is null when no schema element is attached.
            case XMLTreeTableModel.NILLABLE_COLUMN: {
                if (xmlSchemaElement != null) {
                    if (xmlSchemaElement.isNillable()) {
                        return Nillable.YES;
                    } else {
                        if (isNil()) {
                            return Nillable.NO_AND_NIL;
                        }

                        return Nillable.NO;
                    }
                }

                return null;
            }
            case XMLTreeTableModel.VALUE_COLUMN:
                return getText();

            default:
                // Any index outside the six defined columns is a programming error.
                throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.ElementTreeTableNode.str.4", new Object[]{Integer.valueOf(columnIndex)}));
            }
        }

        String getDisplayValueAt(int columnIndex) {
            switch (columnIndex) {
                case XMLTreeTableModel.NODE_COLUMN:
                    return getDOMElement().getTagName();

                case XMLTreeTableModel.TYPE_COLUMN:
                    return (String)getValueAt(XMLTreeTableModel.TYPE_COLUMN);

                case XMLTreeTableModel.VALUE_COLUMN:
                    return getText();

                default:
                    return null;
            }
        }

        public boolean isCellEditable(int columnIndex) {
            switch (columnIndex) {
                case XMLTreeTableModel.NODE_COLUMN:
                    return true;

                // The type can be edited only when the declared element type has derived types to
                // choose from.
                case XMLTreeTableModel.TYPE_COLUMN: {
                  XmlSchemaType xmlSchemaType = getXmlSchemaType();
                  if (xmlSchemaType != null) {
                    XmlSchemaElement xmlSchemaElement = getXmlSchemaElement();
                    if (xmlSchemaElement != null) {
                      XmlSchemaType baseSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaElement);
                      return !SchemaUtils.getDerivedSchemaTypes(getXMLSchemas(), baseSchemaType).isEmpty();
                    }
                  } 

                  return false;
              }
            case XMLTreeTableModel.NIL_COLUMN:
                return true;
            // A nil element has no text, so its value cannot be edited while it is nil.
            case XMLTreeTableModel.VALUE_COLUMN:
                return !isNil();
            default:
                return false;
          }
        }

    }
}
