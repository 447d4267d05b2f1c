package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator;
import com.obvelor.lisa.mobile.appium.pagesource.PageSourceDialect;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.mobile.utils.xml.XPathParser;
import com.obvelor.lisa.mobile.utils.xml.XPathSegment;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;
import com.obvelor.util.XMLUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides analysis of XML from mobile applications
 * for content and structural data.
 * Wraps a DOM Document representation of the XML
 * to provide browsing and matching functionality
 * that is specific to mobile applications.
 * 
 * Paths are computed to a set of anchor nodes which are
 * ranked against each other.  Anchors matching fewer
 * nodes rank higher.
 */
public class ScreenXml {
    private static Log LOGGER = LogFactory.getLog(ScreenXml.class);

    /**
     * Key in settings for whether to use screen XML
     */
    public static final String USE_SCREEN_XML_KEY = "use.screen.xml";

    /**
     * Pattern to detect XPath values with numerics in them.
     */
    private static final Pattern NUMERIC_VALUE = Pattern.compile("(.*)\\d+(.*)");
    /**
     * Pattern to trim non-word chars at both ends of a value.
     */
    private static final Pattern TRIM_NON_WORD_CHARS = Pattern.compile("\\W*(.*?)\\W*");
    /**
     * Fix up element xpath for nested edit controls
     */
    private static final Pattern FIXUP_NESTED_UIATEXT_XPATH = Pattern.compile("(.*/UIA.*TextField.*)/UIA.*TextField\\[1\\]");
    /**
     * List of paths that are bad anchors
     */
    private static final Pattern[] BAD_ANCHOR_PATHS = {
        Pattern.compile(".*\\/{2}INPUT\\[text\\(\\)=.*"),
        Pattern.compile(".*\\/{2}INPUT\\[contains\\(text\\(\\),.*")
    };

    private final String xml;
    private final Document xmlDoc;
    private final IXmlPageSourceTranslator translator;

    /**
     * Tells if jobs will get and use XML.
     */
    public static final boolean useScreenXml() {
        return MobileSettings.isUseScreenXml();
    }

    /** Map of xpath to UITarget. */
    private Map<String,UITarget> xpathToTargetMap = new HashMap<>();
    
    /** Map of element to UITarget. */
    private Map<Element,UITarget> elementToTargetMap = new HashMap<>();
    
    /**
     * Cache of sorted XPath anchors by context node.
     */
    private Map<Node, List<XPathAnchor>> relSortedAnchors = new HashMap<>();

    /**
     * Cache of sorted XPath anchors by context node, built without value predicates.
     */
    private Map<Node, List<XPathAnchor>> relSortedNoValueAnchors = new HashMap<>();

    public ScreenXml(String xml) throws SAXException {
        this.xml = xml;
        try {
            // IOException is rethrown as SAXException, so callers handle only one exception type.
            this.xmlDoc   = XMLUtils.openXMLDocFromStrBuffer(xml, false);
            this.translator = getTranslator(this.xmlDoc);
        }
        catch(IOException ioe) {
            throw new SAXException(ioe);
        }
    }

    /**
     * Returns the xml data for this screen.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Returns the DOM representation.
     */
    public Document getXmlDoc() {
        return xmlDoc;
    }

    /**
     * Uses the first translator in IMPLEMENTATIONS whose understands() accepts the document, so
     * the list order sets the precedence. It throws when none accepts the document, so the
     * constructor fails for XML in an unknown dialect.
     */
    private static IXmlPageSourceTranslator getTranslator(Document doc) {
        for(Class<? extends IXmlPageSourceTranslator> impl : IXmlPageSourceTranslator.IMPLEMENTATIONS) {
            try {
                IXmlPageSourceTranslator instance = impl.newInstance();
                if(!instance.understands(doc)) {
                    continue;
                }
                return instance;
            }
            catch(InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("No translator understands XML");
    }

    public PageSourceDialect getDialect() {
        return translator.getDialect();
    }

    /**
     * Tells if the indicated target is visible.
     */
    public boolean isTargetVisible(String path) {
        Element target = getTarget(path);
        if(target == null) {
            LOGGER.info("isTargetVisible: " + path + " not found.");
            return false;
        }
        return isTargetVisible(target);
    }

    /**
     * Tells if the indicated target is visible.
     */
    public boolean isTargetVisible(Element target) {
        boolean result = false;
        if(target == null) {
            return result;
        }
        try {
            // A RuntimeException from the translator is read as not visible.
            result = translator.isVisible(target);
        }
        catch(RuntimeException e) {
        }
        return result;
    }

    /**
     * Gets the current value of an input control.
     */
    public String getValue(Element target) {
        return translator.getValue(target);
    }

    /**
     * Returns the label associated with this element, which may be null.
     */
    public String getLabel(Element target) {
        return translator.getLabel(target);
    }

    /**
     * Tells if the target can hold a label for another control.
     */
    public boolean isLabelType(Element target) {
        return translator.isLabelType(target);
    }

    /**
     * Tells if the indicated target is a text entry type.
     */
    public boolean isTextEntryType(Element target) {
        return translator.isTextEntryType(target);
    }

    /**
     * Tells if the indicated target is a secure text entry type.
     */
    public boolean isSecureTextEntryType(Element target) {
        return translator.isSecureTextEntryType(target);
    }

    /**
     * Tells if the indicated target is a keyboard type.
     */
    public boolean isKeyboardType(Element target) {
        return translator.isKeyboardType(target);
    }

    /**
     * Return the set of strings which can be tested to
     * tell if a target is a dialog component or not.
     */
    public Set<String> getDialogTargetTypes() {
        return translator.getDialogTargetTypes();
    }

    /**
     * Tells if the target is part of a dialog component.
     */
    public boolean isDialogTarget(Element target) {
        return translator.isDialogTarget(this, target);
    }

    /**
     * Finds the XPath of the nearest scrollable ancestor of the
     * indicated target, or null if there is none.
     */
    public String findScrollableParentXPath(String path) {
        String result = null;
        try {
            Element parent = (Element) getTarget(path).getParentNode();
            while(!translator.isScrollable(parent)) {
                parent = (Element) parent.getParentNode();
            }
            result = getBestXPath(parent);
        }
        catch(Throwable e) {
            result = null;
        }
        return result;
    }

    public Rectangle getTargetBounds(String path) {
        return getTargetBounds(getTarget(path));
    }

    /**
     * Decodes bounds for the target.
     */
    public Rectangle getTargetBounds(Element target) {
        Rectangle result = translator.getBounds(target);
        return result;
    }

    /**
     * Get the current screen dialog bounds.
     */
    public Rectangle getDialogBounds() {
        return translator.getDialogBounds(this);
    }

    /**
     * Returns the first non-empty bounds found walking down
     * the first children from the document root.
     */
    public Rectangle getRootBounds() {
        Element node = this.xmlDoc.getDocumentElement();
        Rectangle result = null;
        // Stops at the first bounds whose width is non-zero. Nodes whose bounds fail to decode are
        // skipped, not fatal. The result can still be null or zero-width when no node qualifies.
        while(node != null && (result == null || result.width == 0)) {
            try {
                result = translator.getBounds(node);
            }
            catch(Throwable t) {
                // Do nothing.
            }
            node = DOMTraversal.firstChild(node);
        }
        return result;
    }

    /**
     * Returns the union of the non-zero-width bounds of the target and all its descendants. It
     * returns null when none of them has usable bounds.
     */
    public Rectangle getEnclosingBounds(Element inTarget) {
        Rectangle result = this.getTargetBounds(inTarget);
        if(result != null && result.width == 0) {
            result = null;
        }

        for(Element child : DOMTraversal.childrenOf(inTarget)) {
            Rectangle childSize = this.getEnclosingBounds(child);
            if(result == null) {
                result = childSize;
            }
            else if(childSize != null) {
                result = childSize.union(result);
            }
        }

        return result;
    }

    /**
     * Computes the center of some rectangular node
     * in the currently cached XML Document.
     */
    public Point getTargetCenter(String path) {
        Rectangle rect = this.getTargetBounds(path);
        // Integer division rounds the center down. For example, x=10 and width=5 give 12.
        Point center   = new Point(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
        return center;
    }

    /**
     * For the Slider element, determine where the thumb has been adjusted.
     * Remarks: This returns a double value representing the percent of the
     * maximum value that the slider represents. For example: if the slider
     * is set to the center, this function would return a value of '0.5'.
     */
    public double getSliderPosition(Element target) {
        return translator.getSliderPosition(target);
    }

    /**
     * Acquires a Node in the current XML Document based on
     * a path to that node.
     *
     * In the case of multiple targets, the first instance
     * encountered is the target that is returned.
     */
    private Element getTarget(String path) {
        String xpath  = ActionUtils.stripXPathWrapper(path);
        Element target = findElementByXPath(xpath);
        return target;
    }

    /**
     * Turns ".../UIA...TextField[...]/UIA...TextField[1]" into the outer text field path, so a
     * nested edit control resolves to its container.
     */
    private String fixupInputXPath(String xpath) {
        String result = xpath;
        Matcher match = FIXUP_NESTED_UIATEXT_XPATH.matcher(xpath);
        if(match.matches()) {
            result = match.group(1);
        }
        return result;
    }
    /**
     * Return anchors relative to the context, those matching
     * the fewest nodes first.  Results are cached per context.
     */
    private List<XPathAnchor> getSortedAnchors(Element context, boolean allowValuePredicates) {
        // Each allowValuePredicates setting has its own cache, keyed by context.
        Map<Node, List<XPathAnchor>> cache = allowValuePredicates ? this.relSortedAnchors : this.relSortedNoValueAnchors;
        List<XPathAnchor> anchors = cache.get(context);
        if(anchors == null) {
            anchors = new ArrayList<XPathAnchor>();
            // The empty list is put into the cache before it is filled, so the cached entry is the
            // same list that gets sorted below.
            cache.put(context, anchors);
            // This set skips paths that match BAD_ANCHOR_PATHS. The set also removes duplicate
            // paths that several nodes would produce.
            Set<String> anchorSet = new HashSet<String>() {
                @Override
                public boolean add(String path) {
                    if(!isBadAnchorPath(path)) {
                        return super.add(path);
                    }
                    return false;
                }
            }; // Eliminates duplicates.
            addAnchorPaths(context, anchorSet, true, allowValuePredicates);

            for(String anchorPath : anchorSet) {
                NodeList matchingElements = findElementsByXPath(anchorPath, context);
                // Paths that match nothing under the context are dropped, so every anchor holds at
                // least one node. getNode() relies on that.
                if(matchingElements != null && matchingElements.getLength() > 0) {
                    XPathAnchor anchor = new XPathAnchor(anchorPath);
                    for(Element node : DOMTraversal.eachNode(matchingElements)) {
                        anchor.nodes.add(node);
                    }
                    anchors.add(anchor);
                }
            }
            // Sorted so the anchors matching the fewest nodes come first. Ties go to anchors with
            // a predicate, then to the attribute listed earlier in the translator's priority list.
            Collections.sort(anchors);
        }
        return anchors;
    }

    public NodeList findElementsByXPath(String xpath) {
        return findElementsByXPath(xpath, xmlDoc);
    }

    public NodeList findElementsByXPath(String xpath, Node context) {
        try {
            Document doc = (context instanceof Document) ? (Document) context : context.getOwnerDocument();
            String   evalXPath = xpath;
            // For an element context, the element's full path is prefixed to the path. A path
            // starting with "//" then searches only below that element. Evaluation always starts
            // from the document.
            if((context instanceof Element) && !context.isSameNode(doc)) {
                evalXPath = XPathUtils.getFullXPath((Element) context) + xpath;
            }
            XPathExpression expr = XPathUtils.getXPathExpr(evalXPath);
            NodeList        result = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            return result;
        }
        catch(XPathExpressionException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    public void registerUITarget(String xpath, Element e, UITarget uiTarget) {
        xpathToTargetMap.put(xpath, uiTarget);
        elementToTargetMap.put(e, uiTarget);
    }

    /**
     * A leading "path=" is removed. A path found through its element is cached under this exact
     * path string, so later lookups skip the XPath evaluation.
     */
    public UITarget locateUITargetFromPath(String path) {
        if(path.startsWith("path=")) {
            path = path.substring(5);
        }

        UITarget result = xpathToTargetMap.get(path);
        if(result == null) {
            Element e = findElementByXPath(path);
            if(e != null) {
                result = elementToTargetMap.get(e);
                if(result != null) {
                    xpathToTargetMap.put(path, result);
                }
            }
        }

        return result;
    }

    public Element findElementByXPath(String xpath) {
        try {
            String fixedXPath = fixupInputXPath(xpath);
            XPathExpression expr = XPathUtils.getXPathExpr(fixedXPath);
            // Only the first matching node is returned. A path that matches a non-element node
            // fails this cast.
            Element result = (Element) expr.evaluate(xmlDoc, XPathConstants.NODE);
            if(result == null && LOGGER.isDebugEnabled()) {
                XPathUtils.debugXPathFromNode(xmlDoc, fixedXPath, LOGGER);
            }
            return result;
        }
        catch(XPathExpressionException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    public Object evaluateXPath(String xpath, QName type) {
        try {
            Object result = XPathUtils.getXPathExpr(xpath).evaluate(xmlDoc, type);
            return result;
        }
        catch(XPathExpressionException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    public boolean evaluateBooleanXPath(String xpath) {
        return (Boolean) evaluateXPath(xpath, XPathConstants.BOOLEAN);
    }

    public Node evaluateNodeXPath(String xpath) {
        return (Node) evaluateXPath(xpath, XPathConstants.NODE);
    }

    public NodeList evaluateNodeListXPath(String xpath) {
        return (NodeList) evaluateXPath(xpath, XPathConstants.NODESET);
    }

    /**
     * XPath numbers come back as Double, and intValue() truncates them. For example, 2.9 becomes
     * 2. A failed evaluation returns null, which makes the unboxing throw.
     */
    public int evaluateIntXPath(String xpath) {
        // XPath numbers are evaluated as Double
        return ((Number) evaluateXPath(xpath, XPathConstants.NUMBER)).intValue();
    }

    public String evaluateStringXPath(String xpath) {
        return (String) evaluateXPath(xpath, XPathConstants.STRING);
    }

    /**
     * Returns an XPath expression that provides
     * a match for the name if the name is not already
     * an XPath.
     */
    public String getXPathFromName(String name) {
        if(ActionUtils.isXPath(name)) {
            return name;
        }
        // The name is quoted for XPath. If it cannot be quoted, it is placed between single quotes
        // as it is.
        String quoted = XPathUtils.getQuotedXPathValue(name);
        return "//*[@" + this.translator.getNameAttribute() + "=" + (quoted != null ? quoted : "'" + name + "'") + "]";
    }

    /**
     * Computes an XPath to this node, preferring anchors that
     * identify it unambiguously.
     */
    public String getBestXPath(Element node) {
        return getBestXPath(node, true);
    }

    public String getBestXPath(Element node, boolean allowValuePredicates) {
        return getBestXPath(node, xmlDoc.getDocumentElement(), allowValuePredicates);
    }

    /**
     * Ranks anchors under the from element, then picks in two passes. The first pass takes an
     * anchor that matches only the target. A unique anchor on a primary attribute of the target
     * wins at once. Other unique anchors are kept only while no unique primary anchor exists under
     * the root that is an ancestor or descendant of the target. The second pass builds a path
     * through the best non-unique anchor near the target and recurses from there.
     */
    private String getBestXPath(Element target, Element from, boolean allowValuePredicates) {
        List<XPathAnchor> anchors = this.getSortedAnchors(from, allowValuePredicates);
        boolean otherPrimary = false;
        XPathAnchor uniqueAnchor = null;
        // The anchors are sorted with unique ones first. The first non-unique anchor therefore
        // ends the unique scan.
        for(XPathAnchor anchor : anchors) {
            if(!anchor.isUnique()) {
                break;
            }
            if(target.isSameNode(anchor.getNode())) {
                if(this.translator.isPrimaryAnchorAttribute(anchor.getTagName(), anchor.getAttribute())) {
                    return anchor.getXPath();
                }

                uniqueAnchor = anchor;
            }
            else if(DOMTraversal.isRoot(from) && this.translator.isPrimaryAnchorAttribute(anchor.getTagName(), anchor.getAttribute())) {
                // We now see if we can find a pair of similar anchors based on
                // a primary anchor predicate.  In this case, we would prefer
                // those anchors over a local relative path reference that might
                // not be unique.
                if(DOMTraversal.isDescendant(target, anchor.getNode()) || DOMTraversal.isDescendant(anchor.getNode(), target)) {
                    otherPrimary = true;
                }
            }
        }

        if(!otherPrimary && uniqueAnchor != null) {
            return uniqueAnchor.getXPath();
        }

        XPathAnchor nextAnchor = null;
        int nodeIndex  = 0;
        int bestSubtreeDepth = DOMTraversal.getDepth(from);
        // Scans the anchors in rank order. Once an anchor has been chosen, only anchors that rank
        // equal to it (compareTo == 0) are still considered.
        for(XPathAnchor anchor : anchors) {
            if(nextAnchor != null && nextAnchor.compareTo(anchor) != 0) {
                break;  // Remaining anchors rank lower than the chosen one.
            }

            for(Element anchorNode : anchor.nodes) {
                boolean isBetterAnchor = false;
                 
                int subtreeDepth = -1;
                // The anchor lies inside the target's subtree. It replaces the current choice when
                // that choice is not inside the target, or lies farther from the target than this
                // node.
                if(DOMTraversal.isDescendant(target, anchorNode)) {
                    if((nextAnchor == null) || !DOMTraversal.isDescendant(target, nextAnchor.getNode(nodeIndex)) || 
                            (DOMTraversal.getDistance(target, nextAnchor.getNode(nodeIndex)) > DOMTraversal.getDistance(target, anchorNode))) {
                        subtreeDepth = DOMTraversal.getDepth(target);
                        isBetterAnchor = true;
                    }
                }
                else {
                    // The anchor is outside the target's subtree. It wins when the ancestor it
                    // shares with the target lies deeper than the best one so far, which keeps the
                    // relative step from the anchor short.
                    Element possibleFrom = DOMTraversal.firstAncestorOf(target, anchorNode);
                    subtreeDepth = DOMTraversal.getDepth(possibleFrom);
                    if(subtreeDepth > bestSubtreeDepth) {
                        isBetterAnchor = true;
                    }
                }

                if(isBetterAnchor) {
                    if(!anchor.isUnique()) { // anchors might not be unique.  so index them.
                        // A non-unique anchor is usable only when its last index predicate equals
                        // its match count. For example, three matches must give [1],[2],[3] so
                        // that "(path)[n]" picks exactly one node. Otherwise this node is skipped.
                        int[] indexPredicates = XPathUtils.computeIndexPredicates(anchor.nodes);
                        if(indexPredicates[indexPredicates.length - 1] != indexPredicates.length) {
                            continue; // Not represented index
                        }
                        nodeIndex = anchor.nodes.indexOf(anchorNode);
                    }
                    nextAnchor = anchor;
                    bestSubtreeDepth = subtreeDepth;
                }
            }
        }

        String result = null;
        if(nextAnchor == null) { // if we can't find an anchor, the relative path is the answer
            result = getRelativePath(from, target);
        }
        else {
            String anchorPath = nextAnchor.getXPath();
            if(!nextAnchor.isUnique()) { // if non-unique, have to do indexing...
                int[] indexPredicates = XPathUtils.computeIndexPredicates(nextAnchor.nodes);
                anchorPath += "[" + indexPredicates[nodeIndex] + "]"; // adds the index predicates...
            }
            Element nextAnchorNode = nextAnchor.getNode(nodeIndex);

            if(!nextAnchorNode.isSameNode(target)) { // Is the anchor node the target node?
                anchorPath += "/";

                Element nextFrom = nextAnchorNode;
                // Climbs from the anchor with "../" until reaching a node whose subtree holds the
                // target. If the climb reaches the target itself, the path ends there and the
                // trailing '/' is dropped.
                while(!DOMTraversal.isDescendant(nextFrom, target)) {
                    if(nextFrom.isSameNode(target)) {
                        result = anchorPath.substring(0, anchorPath.length() - 1); // Strip the trailing '/' if found...
                        break;
                    }
                    anchorPath += "../";
                    nextFrom = (Element) nextFrom.getParentNode();
                }

                if (result == null) {
                    // Recurses with the shared ancestor as the new from, so the rest of the path
                    // is computed relative to it.
                    String subPath = getBestXPath(target, nextFrom, allowValuePredicates);
                    if(subPath == null) {
                        subPath = getBestXPath(target, nextFrom, allowValuePredicates);
                    }

                    if(subPath.startsWith("/")) {
                        anchorPath += subPath.substring(1);
                    }
                    else {
                        anchorPath += subPath;
                    }

                    // The relative subpath is checked alone against the original from. If it
                    // matches only the target, the shorter subpath is returned and the anchor
                    // prefix is dropped.
                    NodeList withoutAnchorNodes = findElementsByXPath(subPath, from);
                    Node     first = withoutAnchorNodes.item(0);
                    if((withoutAnchorNodes.getLength() == 1) && first.isSameNode(target)) {
                        result = subPath;
                    }
                    else {
                        result = anchorPath;
                    }
                }
            }
            else {
                result = anchorPath;
            }
        }

        return result;
    }

    /**
     * Builds a path from the from element to the target. For an ancestor target, the path is "..",
     * joined by '/', once per level. Otherwise the path climbs with "/.." to the nearest ancestor
     * that holds the target, then descends with indexed steps. An example is
     * "/..'/LIST[2]/ITEM[1]" style segments placed before the climb. The result is "" when from
     * equals the target.
     */
    private String getRelativePath(Element from, Element target) {
        if(from.isSameNode(target)) {
            return "";
        }

        StringBuffer path = new StringBuffer();
        if(DOMTraversal.isDescendant(target, from)) {
            Node n = from;
            while(!n.isSameNode(target)) {
                if(path.length() > 0) {
                    path.append("/");
                }
                path.append("..");
                n = n.getParentNode();
            }
        }
        else {
            Element ancestor = from;
            while(!DOMTraversal.isDescendant(ancestor, target)) {
                path.append("/..");
                ancestor = (Element) ancestor.getParentNode();
            }
            for(Element e : DOMTraversal.descendantToAncestor(target, ancestor)) {
                // insert(0) builds the downward steps ahead of the "/.." climbs that were appended
                // earlier.
                path.insert(0, "/" + e.getNodeName() + "[" + XPathUtils.getElementIndex(e) + "]");
            }
        }
        return path.toString();
    }

    private void addAnchorPaths(Element node, Set<String> xpathSet, boolean isRoot, boolean allowValuePredicates) {
        String tagName = node.getNodeName();

        // Every non-root element adds a bare tag anchor "//tag". These anchors usually match many
        // nodes, so they sort low.
        if(!isRoot) { // Exclude the root from anchor nodes
            xpathSet.add("//" + tagName);
        }

        if(allowValuePredicates) {
            for(Attr attr : DOMTraversal.attributesOf(node)) {
                String attrName = attr.getName();
                if(isBadMatchAttribute(tagName, attrName)) {
                    continue;
                }
                String attrValue = attr.getValue();
                if(isBadMatchValue(attrValue)) {
                    continue;
                }
                List<String> anchorPaths = this.translator.getAnchorPathsForAttribute(tagName, attrName, attrValue);
                for(String xpath : anchorPaths) {
                    xpathSet.add(xpath);
                }
            }
            // Match on text content.
            if(!DOMTraversal.hasChildElements(node)) // Only match on direct text for leaf nodes.
            {
                String text = node.getTextContent();
                if(!isBadMatchValue(text)) {
                    String xpathStr = XPathUtils.getQuotedXPathValue(text);
                    if(xpathStr != null) {
                        String xpath = "//" + tagName + "[contains(text()," + xpathStr + ")]";
                        xpathSet.add(xpath);
                    }
                }
            }
        }
        for(Element e : DOMTraversal.childrenOf(node)) {
            addAnchorPaths(e, xpathSet, false, allowValuePredicates);
        }
    }

    public static String getNonNumericPredicate(String attr, String value) {
        String predicateValue = getNonNumericComponent(value);
        if(StringUtils.isEmpty(predicateValue)) {
            return null;
        }
        return "[contains(@" + attr + ",'" + predicateValue + "')]";
    }

    /**
     * Keeps the longest run that holds no digits, then trims non-word characters at both ends. For
     * example, "Item 12 of 30 total" splits into "Item ", " of " and " total". The longest piece, "
     * total", is then trimmed to "total". A value made only of digits gives "".
     */
    private static String getNonNumericComponent(String value) {
        if(hasNumericComponent(value)) {
            // Contains a numeric, return longest non-numeric component.
            String longest = "";
            for(String part : value.split("\\d+")) {
                if(part.length() >= longest.length()) {
                    longest = part;
                }
            }
            value = longest;
        }
        // Value begins (or ends) with non-word chars, trim these for a better XPath match.
        Matcher trimMatcher = TRIM_NON_WORD_CHARS.matcher(value);
        if(trimMatcher.matches()) {
            String trimmed = trimMatcher.group(1);
            value = trimmed;
        }
        return value;
    }

    private static boolean isBadMatchValue(String s) {
        // Values with brackets or parentheses are refused, as are values that getQuotedXPathValue
        // cannot quote. This way every generated predicate stays a valid XPath.
        return (StringUtils.isEmpty(s) ||
                StringUtils.isWhitespace(s) || // whitespace-only values make poor matches.
                s.contains("[") || s.contains("]") || s.contains("(") || s.contains(")") || // Values containing these symbols are not quoted safely here.
                null == XPathUtils.getQuotedXPathValue(s));
    }

    private boolean isBadMatchAttribute(String tagName, String attr) {
        // Attributes whose names start with "_" are never used for matching. The translator can
        // refuse more.
        return attr.startsWith("_") || this.translator.isBadXPathAttribute(tagName, attr);
    }

    /**
     * Tells if the String value contains a numeric value.
     */
    public static boolean hasNumericComponent(String value) {
        if(value == null) {
            return false;
        }
        return NUMERIC_VALUE.matcher(value).matches();
    }

    /**
     * Tells if an xpath is a bad path for an anchor.
     *
     * @param path The path to be tested
     * @return true indicates it is a 'bad path'.
     */
    private static boolean isBadAnchorPath(String path) {
        boolean result = false;
        for(Pattern badPattern : BAD_ANCHOR_PATHS) {
            // The assignment inside the condition keeps the result of the first match and stops at
            // it.
            if((result = badPattern.matcher(path).matches())) {
                break;
            }
        }
        return result;
    }

    // ---- INNER CLASSES ---- \\
    class XPathAnchor implements Comparable<XPathAnchor> {
        private final String xpath;
        private final XPathParser xpathObj;
        private final List<Element> nodes = new ArrayList<>();

        XPathAnchor(String xpath) {
            this.xpath = xpath;
            xpathObj = new XPathParser(xpath);
        }

        boolean isUnique() {
            return nodes.size() == 1;
        }

        String getXPath() {
            return xpath;
        }

        Element getNode() {
            return nodes.get(0);
        }

        Element getNode(int index) {
            return nodes.get(index);
        }

        @Override
        public int compareTo(XPathAnchor o) {
            // The anchor with fewer matched nodes ranks first. Anchors with equal counts are
            // ordered by their predicate.
            int result = nodes.size() - o.nodes.size();
            if(result == 0) {
                String predicate  = this.getPredicate();
                String oPredicate = o.getPredicate();

                // An anchor with a predicate ranks ahead of one without, such as a bare "//tag".
                if(predicate == null) {
                    if(oPredicate != null) {
                        result = 1;
                    }
                }
                else if(oPredicate == null) {
                    result = -1;
                }

                if(result == 0 && predicate != null) {
                    String[] keyAttributes = translator.getAttributePriority();
                    String predAttr  = XPathParser.getPredicateAttribute(predicate);
                    String oPredAttr = XPathParser.getPredicateAttribute(oPredicate);
                    if(!StringUtils.equal(predAttr, oPredAttr)) {
                        // The first priority attribute held by only one side decides.
                        for(String keyAttr : keyAttributes) {
                            boolean hasAttr  = ((predAttr != null) && keyAttr.equals(predAttr));
                            boolean oHasAttr = ((oPredAttr != null) && keyAttr.equals(oPredAttr));
                            
                            if(!hasAttr) {
                                if(oHasAttr) {
                                    result = 1;
                                }
                            }
                            else if(!oHasAttr) {
                                result = -1;
                            }

                            if(0 != result) {
                                break;
                            }
                        }
                    }
                }
            }
            return result;
        }

        public String getTagName() {
            return getSegment().getTag();
        }

        public String getAttribute() {
            String predicate = getPredicate();
            if(predicate != null) {
                return XPathParser.getPredicateAttribute(predicate);
            }
            return null;
        }

        @Override
        public String toString() {
            return xpath;
        }

        private XPathSegment getSegment() {
            // Only the first segment of the path decides the tag and predicate used for ranking.
            return this.xpathObj.getSegements().get(0);
        }

        private String getPredicate() {
            return getSegment().getFirstPredicate();
        }
    }
}
