/*
 * Flattens an XML element tree into name/value parameters for a request. The nested default parser
 * parses the body, takes the document root, and lets an XMLParserUtils instance read the root's
 * attributes into tmpAttributes. Leaf child elements go into tmpArguments, keyed by their element
 * path joined with underscores. Repeated paths get _1, _2 suffixes. A second, separate path
 * (parseNodesWithAttributesIntoArguments, then getArgumentWithAttrsParameterList) also keeps child
 * attributes, storing them as name@attr. Results are only filled after a parse method has run.
 */
package com.obvelor.lisa.vse.stateful.protocol.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class XMLParserUtils {
    
    /**
     * Joins an argument name to one of its element's attribute names, for example item@id.
     */
    @NonNls
    private static final String ARG_ATTR_SEP = "@";
    /**
     * Attribute key under which saveResultsToRequest stores the raw request body.
     */
    @NonNls
    public static String RAW_REQUEST_ATTR_NAME = "recorded_raw_request";
    
    /**
     * @param request the request
     * @return the parser. Not null
     */
    public static XMLRequestParser getDefaultXMLRequestParser(Request request) {
        return new DefaultXMLRequestParser(request);
    }
    
    private static final class DefaultXMLRequestParser extends XMLRequestParser {

        /**
         * Null until doParseXml runs, so getOperationNameFromXML and saveResultsToRequest must be
         * called after parseXml.
         */
        XMLParserUtils parser;

        public DefaultXMLRequestParser(Request request) {
            super(request);
        }
        
        private Element getParseRootFromXML() throws IOException, SAXException {
            return XMLUtils.openXMLDocFromStrBuffer(getXmlForParsing(), false).getDocumentElement();
        }

        @Override
        protected void doParseXml() throws IOException, SAXException {
            this.parser = new XMLParserUtils(getParseRootFromXML());
            this.parser.parseArgumentsAndAttributes();
        }
        
        @Override
        public String getOperationNameFromXML() {
            return parser.getOperationNameFromParsedElement();
        }

        @Override
        public void saveResultsToRequest() {
            getRequest().getArguments().addAll(parser.getArgumentParameterList());
            getRequest().getAttributes().addAll(parser.getAttributeParameterList());
            // Any earlier entry under this name, including a root attribute of the same name, is
            // removed before the current body is stored.
            getRequest().getAttributes().removeParameter(RAW_REQUEST_ATTR_NAME);
            getRequest().getAttributes().put(RAW_REQUEST_ATTR_NAME, getRequest().getBodyAsString());
        }
        
    }
    
    /**
     * Operation root: its attributes become request attributes, and path names stop just below it.
     */
    private final Element parseRoot;
    
    private final ParameterList tmpArguments;
    private final ParameterList tmpAttributes;
    /**
     * Counts how many times each leaf path name has been seen, for the _n suffixes.
     */
    private Map<String, Integer> argumentArrayIndexes;
    private final XMLElementParser elementParser;
    
    public XMLParserUtils(Element parseRoot) {
        this(parseRoot, new DefaultXMLElementParser());
    }
    
    public XMLParserUtils(Element parseRoot, XMLElementParser elementParser) {
        this.parseRoot = parseRoot;
        this.elementParser = elementParser;
        this.tmpArguments = new ParameterList();
        this.tmpAttributes = new ParameterList();
        this.argumentArrayIndexes = new HashMap<String, Integer>();
    }

    private Element getParseRoot() {
        return parseRoot;
    }
    
    public ParameterList getArgumentParameterList() {
        return tmpArguments;
    }
    // Argument names with attribute suffixes joined by the @ sign
    // Argument names with multi occurs and the node has attr
    // keep trailing number as well.
    public ParameterList getArgumentWithAttrsParameterList() {
        // Walks listExpandedNames, which holds one entry per occurrence. A name seen once gives
        // name and name@attr. Repeated names advance the group's stored cursor on each visit, so
        // two <item id="7"> leaves give item_1, item_1@id, item_2, item_2@id. Each call moves the
        // cursors stored in the groups.
        ParameterList argumentParameterList = new ParameterList();
        // Go through the list of expanded names
        for (String expandedName : listExpandedNames) {
            ExpandedNameList enl = mapExpandedNameToValues.get(expandedName);
            List<ExpandedNameInfo> listValues = enl.getListExpandedNames();
            if (listValues.size() == 1) {
                ExpandedNameInfo en = listValues.get(0);
                argumentParameterList.put(expandedName, en.getExpandedNameValue());
                Map<String, String> mapAttrs = en.getMapAttrs();
                for (String attrName : mapAttrs.keySet()) {
                    argumentParameterList.put(expandedName + ARG_ATTR_SEP + attrName, mapAttrs.get(attrName));
                }
            } else {
                int expandedNameIndex = enl.getCurrentNameIndex();
                ExpandedNameInfo en = listValues.get(expandedNameIndex);
                expandedNameIndex++;
                enl.setCurrentNameIndex(expandedNameIndex);
                argumentParameterList.put(expandedName + "_" + expandedNameIndex, en.getExpandedNameValue());
                Map<String, String> mapAttrs = en.getMapAttrs();
                for (String attrName : mapAttrs.keySet()) {
                    argumentParameterList.put(expandedName + "_" + expandedNameIndex + ARG_ATTR_SEP + attrName, mapAttrs.get(attrName));
                }
            }
        }
        return argumentParameterList;
    }
    
    public ParameterList getAttributeParameterList(){
        return tmpAttributes;
    }
    
    public String getOperationNameFromParsedElement() {
        // Returns null when there is no root; otherwise the local name of the root element.
        return getParseRoot() == null ? null : getParseRoot().getLocalName();
    }
    
    public void parseArgumentsAndAttributes() {
        // Reads the root's attributes, then turns the leaf children reached from the root into
        // arguments.
        parseAttributesFromParsedElement();
        parseChildNodesIntoArguments();
    }
    
    private void parseAttributesFromParsedElement() {
        NamedNodeMap nnm = getParseRoot().getAttributes();
        for (int loop = 0; loop < nnm.getLength(); loop++) {
            Attr attr = (Attr)nnm.item(loop);
            // Keyed by the attribute's qualified name, as getName returns it.
            tmpAttributes.put(attr.getName(), attr.getValue());
        }
    }
    
    private void parseChildNodesIntoArguments() {
        List<Node> nodes = XMLUtils.getChildNodeList(getParseRoot(), false);
        // Each node the list returns is cast to Element.
        for (Node node : nodes)
            turnElementIntoArgumentIfIsLeafNode((Element) node);
    }

    public void parseNodesWithAttributesIntoArguments(){
        List<Node> nodes = XMLUtils.getChildNodeList(getParseRoot(), false);
        for (Node node : nodes)
            turnLeafElementAndAttributesIntoArgument((Element) node);
    }
    
    private void turnElementIntoArgumentIfIsLeafNode(Element childElement) {
        // Elements with children give no argument of their own.
        if (isLeafNode(childElement)) {
            String name = getExpandedName(childElement);
            String value = elementParser.getValue(childElement);
            tmpArguments.put(name, value);
        }
    }
    
    private void turnLeafElementAndAttributesIntoArgument(Element childElement){
        NamedNodeMap nnm = childElement.getAttributes();
        // Skipped only when the element has no attributes and is not a leaf; a non-leaf with
        // attributes is still recorded.
        if (nnm.getLength() == 0 && !isLeafNode(childElement)) {
            // if no attr and not leaf element - just return
            return;
        }
        // A LinkedHashMap keeps the attributes in DOM order for the name@attr output.
        Map<String, String> mapAttrs = new LinkedHashMap<String, String>();
        for (int loop = 0; loop < nnm.getLength(); loop++) {
            Attr attr = (Attr)nnm.item(loop);
            mapAttrs.put(attr.getName(), attr.getValue());
        }
        // Unlike the leaf path, the name is not indexed here; repeats are grouped by
        // addExpandedName instead.
        addExpandedName(buildNameFromElementPath(childElement), elementParser.getValue(childElement), mapAttrs);
    }
    
    private String getExpandedName(Element element) {
        StringBuilder buffer = new StringBuilder();
        buildNameFromElementPath(element, buffer);
        // For <op><a><b>x</b></a></op> the element b gives "a_b", before any index suffix.
        return appendIndexesToArgumentNames(buffer.toString());
    }
    
    private void buildNameFromElementPath(Element element, StringBuilder buffer) {
        // Walks upward, prepending each name, until it reaches the root or a null parent; the
        // root's own name is never included.
        do  {
            insertNamePartIntoBuffer(element, buffer);
            element = (Element) element.getParentNode();
        } while (element != null && !element.equals(getParseRoot()));
    }

    private String appendIndexesToArgumentNames(String name) {
        int index = getAndSaveIndexForArgumentName(name);
        // Trace for three <item> leaves: the first is stored as item; the second renames it to
        // item_1 and returns item_2; the third returns item_3.
        if (index == 2)
            updateExistingArgumentNameWithIndex(name);
        return index > 1 ? name + "_" + index : name;
    }
    
    private int getAndSaveIndexForArgumentName(String name) {
        Integer count = argumentArrayIndexes.get(name);
        // First sighting gives 1; each later sighting gives the previous count plus one, and the
        // new count is stored.
        int index = count == null ? 1 : ++count;
        argumentArrayIndexes.put(name, index);
        return index;
    }
    
    // renames the first occurrence of this argument with the _1 suffix
    private void updateExistingArgumentNameWithIndex(String name) {
        // Only reached at index 2, when the single earlier argument still has the plain name.
        Parameter argument = tmpArguments.getParameter(name);
        argument.setKey(name + "_" + 1);
    }
    
    private static boolean isLeafNode(Element childElement) {
        // A leaf is an element for which XMLUtils.getChildNodeList with true returns nothing.
        return XMLUtils.getChildNodeList(childElement, true).size() == 0;
    }
    
    /**
     * Same upward walk as the buffer overload, but it returns the path without adding an index.
     */
    private String buildNameFromElementPath(Element element) {
        StringBuilder buffer = new StringBuilder();
        do  {
            insertNamePartIntoBuffer(element, buffer);
            element = (Element) element.getParentNode();
        } while (element != null && !element.equals(getParseRoot()));
        return buffer.toString();
    }
    
    // This will hold all ExpandedNameList attributes
    // Where an ExpandedNameList has a name/value as well as
    // an attribute name/value lists.
    private final Map<String, ExpandedNameList> mapExpandedNameToValues = new LinkedHashMap<String, ExpandedNameList>();
    
    // List of all expanded names
    private final List<String> listExpandedNames = new ArrayList<String>();


    
    private void addExpandedName(String name, String value, Map<String, String> mapAttrs) {
        // Groups occurrences by path name and keeps their order, while listExpandedNames records
        // every occurrence, duplicates included.
        ExpandedNameList expandedNameList = mapExpandedNameToValues.get(name);
        if(expandedNameList==null) {
            expandedNameList = new ExpandedNameList();
            mapExpandedNameToValues.put(name, expandedNameList);
        }
        List<ExpandedNameInfo> valueList = expandedNameList.getListExpandedNames();

        valueList.add(new ExpandedNameInfo(name, value, mapAttrs));
        listExpandedNames.add(name);
    }

    
    private void insertNamePartIntoBuffer(Element element, StringBuilder buffer) {
        // The underscore goes before the existing text, since the walk runs from the leaf up
        // toward the root.
        if (buffer.length() > 0)
            buffer.insert(0, '_');
        buffer.insert(0, elementParser.getElementName(element));
    }
    
    // This is a value holder for names list i.e. ExpandedNameInfo's
    private final class ExpandedNameList {
        
        /**
         * Position of the next occurrence that getArgumentWithAttrsParameterList will emit; it
         * starts at 0.
         */
        private int currentNameIndex = 0;
        private final List<ExpandedNameInfo> listExpandedNames;
        
        public ExpandedNameList() {
            this.listExpandedNames = new ArrayList<ExpandedNameInfo>();
            
        }
        
        public int getCurrentNameIndex() {
            return currentNameIndex;
        }
        
        public void setCurrentNameIndex(int currentNameIndex) {
            this.currentNameIndex = currentNameIndex;
        }
        
        public List<ExpandedNameInfo> getListExpandedNames() {
            return listExpandedNames;
        }
    }

    private final class ExpandedNameInfo {
        private final String expandedName;
        private final String expandedNameValue;
        private final Map<String, String> mapAttrs;
        
        public Map<String, String> getMapAttrs() {
            return mapAttrs;
        }
        public String getExpandedName() {
            return expandedName;
        }
        
        public String getExpandedNameValue() {
            return expandedNameValue;
        }
        public ExpandedNameInfo(String expandedName, String expandedNameValue, Map<String, String> mapAttrs) {
            super();
            this.expandedName = expandedName;
            // A null value is stored as an empty string, and null attributes as an empty map, so
            // later reads need no null checks.
            this.expandedNameValue = expandedNameValue == null ? "" : expandedNameValue;
            this.mapAttrs = mapAttrs == null ? new LinkedHashMap<String, String>() : mapAttrs;
        }
    }
    
    private static final class DefaultXMLElementParser implements XMLElementParser {

        @Override
        public String getElementName(Element element) {
            // Uses the local name, so namespace prefixes are not part of the argument names.
            return element.getLocalName();
        }

        @Override
        public String getValue(Element element) {
            return XMLUtils.getChildText(element);
        }
    }
    
}
