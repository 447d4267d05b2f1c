package com.obvelor.lisa.xml.xpath;

import com.obvelor.lisa.xml.dom.DOMUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utility methods for computing XPaths.
 */
public final class XPathUtils {

    private XPathUtils() {
    }

    /**
     * Compute the XPath of the specified DOM node.
     * 
     * @param node DOM node to compute the XPath for.
     * @return the XPath of the DOM node.
     */
    public static String computeXPath(Node node) {
        return XPathUtils.computeXPath(node, XPathUtils.alwaysUseLocalNameFunctionForXPathGeneration(), false);
    }

    /**
     * Compute the XPath of the specified DOM node.
     * 
     * @param node DOM node to compute the XPath for.
     * @param alwaysUseLocalNameFunction If true, then even elements containing namespace prefixes will have
     *            their XPaths computed with the local-name() function. If false, then elements with namespace
     *            prefixes will be computed with their prefixes. For example:
     *            <ul>
     *            <li>If true, the XPath would be: /*[local-name()='root']/*[local-name()='segment']
     *            /*[local-name()='component']</li>
     *            <li>If false, the XPath would be: /:root/:segment/:component</li>
     *            </ul>
     * @return the XPath of the DOM node.
     */
    public static String computeXPath(Node node, boolean alwaysUseLocalNameFunction) {
        return XPathUtils.computeXPath(node, alwaysUseLocalNameFunction, false);
    }

    /**
     * Compute the XPath of the specified DOM node.
     * 
     * @param node DOM node to compute the XPath for.
     * @param alwaysUseLocalNameFunction If true, then even elements containing namespace prefixes will have
     *            their XPaths computed with the local-name() function. If false, then elements with namespace
     *            prefixes will be computed with their prefixes. For example:
     *            <ul>
     *            <li>If true, the XPath would be: /*[local-name()='root']/*[local-name()='segment']
     *            /*[local-name()='component']</li>
     *            <li>If false, the XPath would be: /:root/:segment/:component</li>
     *            </ul>
     * @param alwaysUseIndex If true, then XPath indexes will always be computed for nodes (for example,
     *            /:root/:segment[2]/:component[1]/text()[1]). If false, then XPath indexes will be
     *            only computed for nodes that contain other nodes with the same name (for example, /:root/:
     *            segment[2]/:component/text()).
     * @return the XPath of the DOM node.
     */
    public static String computeXPath(Node node, boolean alwaysUseLocalNameFunction, boolean alwaysUseIndex) {
        return XPathUtils.computeXPath(node, alwaysUseLocalNameFunction, alwaysUseIndex, XPathUtils
                .getXPathNamespaceInfo(node));
    }

    /**
     * Compute the XPath of the specified DOM node.
     * <p>
     * The <i>xPathNamespaceInfo</i> parameter is QUITE independent from the <i>alwaysUseLocalNameFunction</i>
     * parameter. <i>alwaysUseLocalNameFunction</i> affects every single XPath node name in the XPath. The
     * <i>xPathNamespaceInfo</i> parameter is used <u>only</u> to determine if a prefix should be included or
     * not in the XPath.
     * </p>
     * 
     * @param node DOM node to compute the XPath for.
     * @param alwaysUseLocalNameFunction If true, then even elements containing namespace prefixes will have
     *            their XPaths computed with the local-name() function. If false, then elements with namespace
     *            prefixes will be computed with their prefixes. For example:
     *            <ul>
     *            <li>If true, the XPath would be: /*[local-name()='root']/*[local-name()='segment']
     *            /*[local-name()='component']</li>
     *            <li>If false, the XPath would be: /:root/:segment/:component</li>
     *            </ul>
     * @param alwaysUseIndex If true, then XPath indexes will always be computed for nodes (for example,
     *            /:root/:segment[2]/:component[1]/text()[1]). If false, then XPath indexes will be
     *            only computed for nodes that contain other nodes with the same name (for example, /:root/:
     *            segment[2]/:component/text()).
     * @param xPathNamespaceInfo used to determine if an XPath element node should include a prefix or not. If
     *            the element's prefix maps to a single namespace URI, the XPath element node uses the tag name
     *            (preceded by ":" when the element has a namespace but no prefix in its tag name). Otherwise the
     *            XPath element node will have a local-name() function: '*[local-name()=\'elem\']'. A non-null
     *            <i>xPathNamespaceInfo</i> parameter is required.
     * @return the XPath of the DOM node.
     */
    public static String computeXPath(Node node, boolean alwaysUseLocalNameFunction, boolean alwaysUseIndex,
            XPathNamespaceInfo xPathNamespaceInfo) {
        if (xPathNamespaceInfo == null) {
            throw new NullPointerException("xPathNamespaceInfo");
        } else if (node == null) {
            return null;
        }

        // Builds the path from the node upward, prepending each step and a separator before it.
        // For example, text under <b> under <a> gives "/a/b/text()".
        StringBuilder stringBuilder = new StringBuilder();
        Node temp = node;
        do {
            if (stringBuilder.length() > 0) {
                stringBuilder.insert(0, "/");
            }
            switch (temp.getNodeType()) {
            case Node.ELEMENT_NODE:

                Element tempElement = (Element) temp;
                boolean useLocalNameFunction = false;
                String elementName;
                // A prefix is written literally only when every node on the path maps it to one
                // namespace URI; otherwise the ambiguous prefix falls back to local-name().
                if (!alwaysUseLocalNameFunction
                        && xPathNamespaceInfo.isUniqueNamespacePrefix(tempElement.getPrefix())) {
                    if (tempElement.getNamespaceURI() != null && ! tempElement.getTagName().contains(":")) {
						// If there is a namespace, and no prefix included in the tagname, we must add a prefix
						elementName = ":" + tempElement.getTagName();
					} else {
						// No namespace, or the prefix is already part of the tagname.
						elementName = tempElement.getTagName();
					}
                } else {
                    useLocalNameFunction = true;
                    String localName = (tempElement.getLocalName() != null) ? tempElement.getLocalName()
                            : tempElement.getTagName();
                    elementName = "*[local-name()='" + localName + "']";
                }

                ChildNodeIndexInfo indexInfo = XPathUtils.getChildElementIndex(tempElement, useLocalNameFunction);
                // No index is added for a node without a parent. Otherwise the index appears only
                // when siblings share the name, unless alwaysUseIndex is set.
                if (indexInfo != null && (alwaysUseIndex || indexInfo.getNumberOfEqualChildNodes() > 1)) {
                    String xpathIndex = "[" + indexInfo.getIndexOfChildNode() + "]";
                    elementName += xpathIndex;
                }
                stringBuilder.insert(0, elementName);
                temp = DOMUtils.getParentElement(temp);
                break;

            case Node.ATTRIBUTE_NODE:

                // Uses the original node, not temp, because this case is only reached on the first
                // pass. After it, temp moves to the owner element and never returns to an
                // attribute.
                Attr attr = (Attr) node; // attributes don't have parents, so use original node
                String prefix = attr.getPrefix();
                // Namespace declarations are written with the namespace:: axis instead of @. A
                // bare xmlns declaration gets an empty local-name in the local-name() form.
                boolean isNamespaceDeclaration = "xmlns".equals(prefix)
                        || (prefix == null && "xmlns".equals(attr.getLocalName()));
                String axis = (!isNamespaceDeclaration) ? "@" : "namespace::";
                useLocalNameFunction = false;
                String attributeName;
                if (alwaysUseLocalNameFunction) {
                    useLocalNameFunction = true;
                    String localName = (attr.getLocalName() != null) ? attr.getLocalName() : attr.getName();
                    if ("xmlns".equals(localName)) {
                        localName = "";
                    }
                    attributeName = axis + "*[local-name()='" + localName + "']";
                } else {
                    attributeName = axis + ("xmlns".equals(prefix) ? attr.getLocalName() : attr.getName());
                }

                indexInfo = XPathUtils.getAttributeIndex(attr, useLocalNameFunction);
                if (indexInfo != null && (alwaysUseIndex || indexInfo.getNumberOfEqualChildNodes() > 1)) {
                    String xpathIndex = "[" + indexInfo.getIndexOfChildNode() + "]";
                    attributeName += xpathIndex;
                }

                stringBuilder.insert(0, attributeName);
                temp = ((Attr) node).getOwnerElement();
                break;

            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:

                String textName = "text()";
                indexInfo = XPathUtils.getChildTextIndex((Text) temp);
                if (indexInfo != null && (alwaysUseIndex || indexInfo.getNumberOfEqualChildNodes() > 1)) {
                    String xpathIndex = "[" + indexInfo.getIndexOfChildNode() + "]";
                    textName += xpathIndex;
                }
                stringBuilder.insert(0, textName);
                temp = DOMUtils.getParentElement(temp);
                break;

            // Any other node type, such as the Document, ends the walk, so the path ends with a
            // leading "/".
            default:
                temp = null;

            }

        } while (temp != null);
        stringBuilder.insert(0, "/");
        return stringBuilder.toString();
    }

    /**
     * Returns the 1-based position of the element among same-named element siblings, plus the
     * count of them. Names are compared by local name in local-name mode and by full tag name
     * otherwise, matching how the step is written.
     */
    private static ChildNodeIndexInfo getChildElementIndex(Element element, boolean useLocalNameFunction) {
        ChildNodeIndexInfo indexInfo = new ChildNodeIndexInfo();
        int childIndex = 0;
        String targetElementName;
        if (useLocalNameFunction) {
            targetElementName = (element.getLocalName() != null) ? element.getLocalName() : element.getTagName();
        } else {
            targetElementName = element.getTagName();
        }
        Node parent = element.getParentNode();
        if (parent != null) {
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element) child;
                    String elementName;
                    if (useLocalNameFunction) {
                        elementName = (childElement.getLocalName() != null) ? childElement.getLocalName()
                                : childElement.getTagName();
                    } else {
                        elementName = childElement.getTagName();
                    }
                    if (elementName.equals(targetElementName)) {
                        ++childIndex;
                    }
                    if (child == element) {
                        indexInfo.indexOfChildNode = childIndex;
                    }
                }
            }
            indexInfo.numberOfEqualChildNodes = childIndex;
            return indexInfo;
        } else {
            return null;
        }
    }

    /**
     * Counts attributes of the owner element that share the target's name. With local names, a:id
     * and b:id both count as "id", giving a count of 2.
     */
    private static ChildNodeIndexInfo getAttributeIndex(Attr targetAttribute, boolean useLocalNameFunction) {
        Element element = targetAttribute.getOwnerElement();
        if (element == null) {
            return null;
        }
        ChildNodeIndexInfo indexInfo = new ChildNodeIndexInfo();
        int index = 0;
        String targetAttributeName;
        if (useLocalNameFunction) {
            targetAttributeName = (targetAttribute.getLocalName() != null) ? targetAttribute.getLocalName()
                    : targetAttribute.getName();
        } else {
            targetAttributeName = targetAttribute.getName();
        }
        NamedNodeMap namedNodeMap = element.getAttributes();
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Attr attribute = (Attr) namedNodeMap.item(i);
            String attributeName;
            if (useLocalNameFunction) {
                attributeName = (attribute.getLocalName() != null) ? attribute.getLocalName() : attribute.getName();
            } else {
                attributeName = attribute.getName();
            }
            if (attributeName.equals(targetAttributeName)) {
                ++index;
            }
            if (attribute == targetAttribute) {
                indexInfo.indexOfChildNode = index;
            }
        }
        indexInfo.numberOfEqualChildNodes = index;
        return indexInfo;
    }

    /**
     * Text and CDATA siblings are counted together, since both are written as text().
     */
    private static ChildNodeIndexInfo getChildTextIndex(Text text) {
        int index = 0;
        Node node = text.getParentNode();
        if (node == null) {
            return null;
        }
        ChildNodeIndexInfo indexInfo = new ChildNodeIndexInfo();

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            switch (childNode.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                ++index;
                if (childNode == text) {
                    indexInfo.indexOfChildNode = index;
                }
                break;
            default:
                break;
            }
        }
        indexInfo.numberOfEqualChildNodes = index;
        return indexInfo;
    }

    /**
     * Compute and obtain information about XPaths possibly associated with the specified leaf <i>Node</i>. The
     * purpose of this method is to determine namespaces and their prefixes that are associated with the
     * <i>leafNode</i> (and its ancestor nodes).
     * <p>
     * Note: this method will ascend through the <i>leafNode</i>'s ancestors until the ascension is halted by a
     * node that has no parent (<i>node.getParentNode() == null</i>) - usually the Document node.
     * </p>
     * 
     * @param leafNode the leaf <i>Node</i> that will be used to determine namespace information. Can be null.
     * @return the <i>XPathNamespaceInfo</i> object. Null if <i>leafNode</i> is null.
     * @see XPathNamespaceInfo
     */
    public static XPathNamespaceInfo getXPathNamespaceInfo(Node leafNode) {
        if (leafNode == null) {
            return null;
        }
        XPathNamespaceInfo pathNamespaceInfo = new XPathNamespaceInfo();
        Map<String, Set<String>> prefixToNamespaceURIMap = new LinkedHashMap<String, Set<String>>();
        XPathUtils.computeNamespaces(leafNode, prefixToNamespaceURIMap);
        pathNamespaceInfo.prefixToNamespaceURISetMap = Collections.unmodifiableMap(prefixToNamespaceURIMap);
        return pathNamespaceInfo;
    }

    /*
     * Recursive method
     */
    private static void computeNamespaces(Node node, Map<String, Set<String>> prefixToNamespaceURIMap) {
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE) {
            // Store prefix-uri mapping
            String prefix = node.getPrefix();
            // Unprefixed elements are recorded under "", and unprefixed attributes are skipped,
            // because attributes never take the default namespace.
            if (prefix == null && node.getNodeType() == Node.ELEMENT_NODE) {
                prefix = ""; // an unprefixed element is recorded under the empty (default) prefix
            }
            if (prefix != null) {
                String namespaceURI = node.getNamespaceURI();
                if (namespaceURI == null) {
                    namespaceURI = "";
                }
                Set<String> namespaceURISet;
                if (prefixToNamespaceURIMap.containsKey(prefix)) {
                    namespaceURISet = prefixToNamespaceURIMap.get(prefix);
                } else {
                    namespaceURISet = new LinkedHashSet<String>();
                }
                namespaceURISet.add(namespaceURI);
                prefixToNamespaceURIMap.put(prefix, namespaceURISet);
            }
        }

        Node parentNode;
        // An attribute's parent node is null in DOM, so the walk goes up through its owner element
        // instead.
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            parentNode = ((Attr) node).getOwnerElement();
        } else {
            parentNode = node.getParentNode();
        }
        if (parentNode != null) {
            // Keep going
            XPathUtils.computeNamespaces(parentNode, prefixToNamespaceURIMap);
        }
    }

    private static class ChildNodeIndexInfo {
        private int indexOfChildNode;
        private int numberOfEqualChildNodes;

        public int getIndexOfChildNode() {
            return this.indexOfChildNode;
        }

        public int getNumberOfEqualChildNodes() {
            return this.numberOfEqualChildNodes;
        }
    }

    public static class XPathNamespaceInfo {

        private Map<String, Set<String>> prefixToNamespaceURISetMap = Collections.<String, Set<String>> emptyMap();

        public boolean isXPathContainsUniqueNamespacePrefixes() {
            for (Map.Entry<String, Set<String>> entry : this.prefixToNamespaceURISetMap.entrySet()) {
                if (entry.getValue() != null && entry.getValue().size() > 1) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A prefix with no recorded mapping counts as unique. A null prefix is looked up as "",
         * the same key that computeNamespaces uses.
         */
        public boolean isUniqueNamespacePrefix(String prefix) {
            if (prefix == null) {
                prefix = "";
            }
            Set<String> namespaceURISet = this.prefixToNamespaceURISetMap.get(prefix);
            if (namespaceURISet != null) {
                return namespaceURISet.size() <= 1;
            }
            return true;
        }

        /**
         * Keeps only the first URI seen for each prefix, which is the one nearest the leaf because
         * insertion order is preserved. An empty set gives "".
         */
        public Map<String, String> getPrefixToNamespaceURIMap() {
            Map<String, String> prefixToNamespaceURIMap = new LinkedHashMap<String, String>(
                    this.prefixToNamespaceURISetMap.size());
            for (Map.Entry<String, Set<String>> entry : this.prefixToNamespaceURISetMap.entrySet()) {
                String value = "";
                if (entry.getValue() != null && entry.getValue().size() >= 1) {
                    value = entry.getValue().iterator().next();
                }
                prefixToNamespaceURIMap.put(entry.getKey(), value);
            }
            return prefixToNamespaceURIMap;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("XPathNamespaceInfo");
            sb.append("{prefixToNamespaceURISetMap=").append(this.prefixToNamespaceURISetMap);
            sb.append('}');
            return sb.toString();
        }
    }

    public static final String LISA_XML_XPATH_COMPUTEXPATH_ALWAYS_USE_LOCAL_NAME = "lisa.xml.xpath.computeXPath.alwaysUseLocalName";

    public static final boolean DEFAULT_XML_XPATH_COMPUTEXPATH_ALWAYS_USE_LOCAL_NAME = false;

    /**
     * Determine whether the "always use local-name XPath function" system property is set (through the
     * "lisa.xml.xpath.computeXPath.alwaysUseLocalName" property).
     * <p>
     * If this property is true, then "local-name()" function will be used for <u>all</u> XPath expressions
     * generated by this library. If false, then the namespace prefix function will be used whenever possible.
     * </p>
     * 
     * @return true if the "always use local-name XPath function" system property is set (through the
     *         "lisa.xml.xpath.computeXPath.alwaysUseLocalName" property); false otherwise.
     */
    public static boolean alwaysUseLocalNameFunctionForXPathGeneration() {
        // Any value other than a case-insensitive "true" reads as false.
        String alwaysUseLocalNameString = System.getProperty(LISA_XML_XPATH_COMPUTEXPATH_ALWAYS_USE_LOCAL_NAME,
                String.valueOf(DEFAULT_XML_XPATH_COMPUTEXPATH_ALWAYS_USE_LOCAL_NAME));
        return Boolean.parseBoolean(alwaysUseLocalNameString);
    }

}
