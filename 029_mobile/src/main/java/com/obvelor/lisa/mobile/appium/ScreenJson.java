package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.perfecto.PerfectoJsonHandler;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.ScreenOrientation;

/**
 * @class ScreenJson
 * This handler delegates most calls to {@link IJsonHandler} - the handler
 * appropriate to the test device.
 */
public class ScreenJson implements IJsonHandler {

    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    public static final Object jsonCacheLock = new Object();
    private static Log LOGGER = LogFactory.getLog(ScreenJson.class);
    public static JSONObject jsonCache = null;
    private static String jsonText = null;
    private IJsonHandler handler;
    private JSONObject topJson;

    /**
     * Constructor
     *
     * @param topJson the JSONObject of the screen source
     */
    public ScreenJson(JSONObject topJson) {
        this.topJson = topJson;
        init();
    }

    /**
     * return a JSONObject suitable for processing by this handler
     *
     * @param jsonScreenDescriptor the screen source (a JSON string)
     * @return the JSONObject or null
     */
    public static JSONObject getJsonObject(String jsonScreenDescriptor) {
        JSONObject json = null;
        // The text is compared, so only the same descriptor gets the cached object back.
        // The cache is one static slot shared by every instance and thread. The check, the parse
        // and the update of the cache fields happen under the same lock, so jsonCache and jsonText
        // always describe the same parse.
        synchronized (jsonCacheLock) {
            if (jsonScreenDescriptor.equals(jsonText) && jsonCache != null) {
                // reuse cached json object
                json = jsonCache;
            } else {
                JsonConfig cfg = ScreenJsonDiff.createJsonConfigForBounds();
                try {
                    // The cast throws ClassCastException, which is not caught here, if the text
                    // parses to a JSON array instead of an object.
                    json = (JSONObject) JSONSerializer.toJSON(jsonScreenDescriptor, cfg);
                    //Saving to cache
                    jsonCache = json;
                    // The cache is written only after a successful parse. Malformed input leaves
                    // the previous cache entry in place and returns null.
                    jsonText = jsonScreenDescriptor;
                } catch (JSONException jx) {
                    json = null;    // malformed Json
                }
            }
        }
        return json;
    }

    /**
     * initialize handler
     */
    public void init() {
        // Order matters. Vendor markers are tested before the generic "children" and "hierarchy"
        // keys, because a root carrying a vendor key may also carry those. A null or unrecognised
        // root falls through to NullJsonHandler, so handler is never null after init.
        if (isSelendroidJson(topJson)) {
            handler = new SelendroidJsonHandler(topJson);
        } else if (isPerfectoJson(topJson)) {
            handler = new PerfectoJsonHandler(topJson);
        } else if (isIOSJson(topJson)) {
            handler = new IOSJsonHandler(topJson);
        } else if (isAndroidJson(topJson)) {
            handler = new AndroidJsonHandler(topJson);
        } else {
            handler = new NullJsonHandler(topJson);
        }
    }

    /**
     * return true if the JSON source is Android; otherwise false
     *
     * @return true if Android; otherwise false
     */
    public boolean isAndroidJson() {
        return isAndroidJson(topJson);
    }

    /**
     * return the handler
     *
     * @return the handler
     */
    public IJsonHandler getHandler() {
        return this.handler;
    }

    /**
     * Get root elements
     * looks for children of this element
     *
     * @param jsonObject the element to inspect
     * @return list of children of this element or null if no children
     */
    public JSONArray getRootElements(JSONObject jsonObject) {
        return handler.getRootElements(jsonObject);
    }

    /**
     * gets the children of a (JSON representing a) screen element
     *
     * @param screenElement the screen element
     * @return an array of its children or null (no children, wrong type)
     */
    public JSONArray getChildElements(JSONObject screenElement) {
        JSONArray children = null;
        // Any exception from the handler is swallowed and reported as null, so callers cannot tell
        // "no children" from a malformed element.
        try {
            children = handler.getChildElements(screenElement);
        } catch (Exception ex) {
        }
        return children;
    }

    /**
     * Checks for a PerfectoPageSource property on the toplevel JSON
     *
     * @param json the root object to check
     * @return true it's a PerfectoPageSource; else false
     */
    private boolean isPerfectoJson(JSONObject json) {
        return json != null && json.containsKey("PerfectoPageSource");
    }

    /**
     * Checks for an Android key in the JSON
     *
     * @param json the root object to check
     * @return true if this is Android; otherwise false
     */
    private boolean isAndroidJson(JSONObject json) {
        return json != null &&
                json.containsKey("hierarchy");
    }

    /**
     * Checks for a SelendroidPageSource property on the JSON root object
     *
     * @param json the root object to check
     * @return true if this is Selendroid; otherwise false
     */
    private boolean isSelendroidJson(JSONObject json) {
        return json != null && json.containsKey("SelendroidPageSource");
    }

    /**
     * Checks for iPhone/iPad json
     *
     * @param json the root object to check
     * @return true if this is iOS; else false
     */
    private boolean isIOSJson(JSONObject json) {
        return json != null && json.containsKey("children");
    }

    /**
     * returns the name of this screen element
     * return full name (preferred)
     *
     * @param screenElement the screen element to query
     * @return the screen element's name
     */
    public String getElementName(JSONObject screenElement) {
        String name = null;
        // Failures are swallowed the same way as in getChildElements, so a name that cannot be
        // read comes back as null.
        try {
            name = handler.getElementName(screenElement);
        } catch (Exception ex) {
        }
        return name;
    }

    /**
     * returns the type (class) of this screen element
     *
     * @param jsonObject the screen element
     * @return the screen element's type string
     */
    public String getElementType(JSONObject jsonObject) {
        return handler.getElementType(jsonObject);
    }

    // /////////////////////////////////////////////
    // derived methods
    // /////////////////////////////////////////////
    /**
     * check to see if this element is to be considered visible for test scripting purposes
     *
     * @param jsonObject the parsed json node describing the screen element
     * @return true if it is visible
     */
    public boolean isVisible(JSONObject jsonObject) {
        return handler.isVisible(jsonObject);
    }

    /**
     * check to see if this element is to be considered valid for test scripting purposes
     *
     * @param jsonObject the parsed json node describing the screen element
     * @return true if it is valid
     */
    public boolean isValid(JSONObject jsonObject) {
        return handler.isValid(jsonObject);
    }


    /**
     * is this element enabled (user interaction to be expected)
     *
     * @param jsonObject the parsed json node describing the screen element
     * @return true if it is enabled
     */
    public boolean isEnabled(JSONObject jsonObject) {
        return handler.isEnabled(jsonObject);
    }

    /**
     * gets the rectangle of the specified element
     *
     * @param jsonObject the parsed json node describing the screen element
     * @return the Rectangle or null
     */
    public Rectangle getObjectRect(JSONObject jsonObject) {
        return handler.getObjectRect(jsonObject);
    }


    /**
     * get this element's label
     *
     * @param jsonObject the object in question
     * @return its label
     */
    public String getElementLabel(JSONObject jsonObject) {
        return handler.getElementLabel(jsonObject);
    }

    /**
     * get an object's string property
     * This method determines the proper key to query.
     *
     * @param jsonObject the element object in question
     * @param key        the property key (a standardized key is used)
     * @return the property
     */
    public String getString(JSONObject jsonObject, String key) {
        return handler.getString(jsonObject, key);
    }

    /*
     * return the key used to store the element type
     *
     * @return the type key, or null if there is no handler
     */
    public String getTypeKey() {
        String typeKey = null;
        if (handler != null)
            typeKey = handler.getTypeKey();
        return typeKey;
    }

    /*
     * return the representation of a child in the element
     *
     * @return the key used to store children
     */
    public String getChildrenKey() {
        return handler.getChildrenKey();
    }

    /**
     * return the dimensions of the device/screen under test
     *
     * @return the dimensions of the device being tested
     */
    public Rectangle getDeviceRect() {
        return handler.getDeviceRect();
    }


    public List<String> getDiffFilter() {
        List<String> filter = null;
        if (handler != null)
            filter = handler.getDiffFilter();
        return filter;
    }


    public String getTopElementType() {
        return handler.getTopElementType();
    }

    /**
     * scans the hierarchy tree to determine the counts of the elements.
     * All nodes are scanned once.
     *
     * @param children    the initial JSONArray of nodes to scan
     * @param nodeNames   the map of node names to counts
     * @param nodeLabels  the map of node labels to counts
     * @param nodeIds     the map of node Ids to counts
     * @param nodeValues  the map of node values to counts
     */
    public void scanForDuplicates(JSONArray children,
                                  ConcurrentHashMap<String, AtomicInteger> nodeNames,
                                  ConcurrentHashMap<String, AtomicInteger> nodeLabels,
                                  ConcurrentHashMap<String, AtomicInteger> nodeIds,
                                  ConcurrentHashMap<String, AtomicInteger> nodeValues) {

        if (children == null)
            return;
        // The array is iterated as if every entry were an object. A non-object entry raises
        // ClassCastException from next(), and that entry is skipped.
        Iterator<JSONObject> i = children.iterator();
        while (i.hasNext()) {
            JSONObject screenElement = null;
            try {
                screenElement = i.next();
            } catch (ClassCastException ex) {
                continue;
            }
            // name
            String name = getElementName(screenElement);
            if (name != null) {
                // putIfAbsent followed by get keeps the count correct when several threads share
                // the maps, because only one counter per key is ever installed. For example, two
                // elements named "OK" leave nodeNames at OK=2.
                nodeNames.putIfAbsent(name, new AtomicInteger(0));
                nodeNames.get(name).incrementAndGet();
            }
            // label
            String label = getElementLabel(screenElement);
            if (label != null) {
                nodeLabels.putIfAbsent(label, new AtomicInteger(0));
                nodeLabels.get(label).incrementAndGet();
            }
            // id
            String id = getElementId(screenElement);
            if (id != null) {
                nodeIds.putIfAbsent(id, new AtomicInteger(0));
                nodeIds.get(id).incrementAndGet();
            }
            // value
            String value = getString(screenElement, "value");
            // Empty strings and the literal text "null" are not counted, so missing values never
            // show up as duplicates.
            if (value != null && !StringUtils.isEmpty(value) && !"null".equals(value)) {
                nodeValues.putIfAbsent(value, new AtomicInteger(0));
                nodeValues.get(value).incrementAndGet();
            }
            // dive in
            JSONArray grandchildren = getChildElements(screenElement);
            // The tree is walked depth-first by recursion, so very deep hierarchies grow the call
            // stack.
            scanForDuplicates(grandchildren, nodeNames, nodeLabels, nodeIds, nodeValues);
        }
    }

    public int getInteger(JSONObject jsonObject, String key) {
        return handler.getInteger(jsonObject, key);
    }

    public String getValue(JSONObject jsonObject) {
        return handler.getValue(jsonObject);
    }


    public JSONObject findBrowserElement() {
        return handler.findBrowserElement();
    }

    public JSONObject getBrowserElement(JSONObject jsonObject) {
        return handler.getBrowserElement(jsonObject);
    }

    /**
     * Finds an Element in the current screen JSON by matching the
     * resource-id of the given element.
     *
     * @param element - JSONObject that we're looking for
     * @return JSONObject representation of Element in the current XML
     */
    public JSONObject findElementByElement(JSONObject element) {
    	// When "hierarchy" is present, the search starts at that object rather than at its "node"
    	// child. That makes the generated xpaths one level shallower than the root used by
    	// findElementByXPath.
    	JSONObject androidRoot = topJson.getJSONObject("hierarchy");
		JSONObject root = (androidRoot == null || androidRoot.isNullObject()) ? this.topJson : androidRoot;
        return findElementByElement(element, root, "/");
    }

    /**
     * Does the actual work of matching the resource-id property. If it
     * matches, it returns the JSONObject that matched. If not it iterates over
     * the children of this object and tries again.
     * <p/>
     * Accumulates the xpath of this element --> lisa.xpath
     *
     * @param element    JSONObject searching for
     * @param jsonObject the item to compare
     * @param parentXPath xpath of parent node
     * @return Element that matches the specified element's resource-id. Null if no match.
     */
    private JSONObject findElementByElement(JSONObject element, JSONObject jsonObject, String parentXPath) {
        String matchKey = "@resource-id";
        String matchValue = null;
        try {
            // The target must carry a non-empty resource-id. If it has none, nothing can match and
            // the search ends at once.
            matchValue = element.getString(matchKey);
        } catch (Throwable t) {
            // unexpected ... nothing to match.
            return null;
        }
        if (StringUtils.isEmpty(matchValue)) {
            return null;
        }
        try {
            if (matchValue.equals(jsonObject.getString(matchKey))) {
                return jsonObject;
            }
        } catch (Throwable t) {
            // probably just does not have the property.  Fall on through ...
        }
        JSONObject result = null;

        // This map counts siblings per type, giving 1-based xpath indexes. For example, the second
        // LinearLayout under "/" gets "//LinearLayout[2]". Because the root call passes "/", every
        // generated path starts with "//".
        Map<String, Integer> countMap = new HashMap<String, Integer>(); // accumulates type instance counts

        JSONArray children = getChildElements(jsonObject);
        if (children != null) {
            Iterator<JSONObject> i = children.iterator();
            while (i.hasNext()) {
                try {
                    JSONObject screenElement = i.next();
                    String type = getString(screenElement, getTypeKey());
                    int count = 1;
                    if (countMap.containsKey(type)) {
                        count = countMap.get(type) + 1;
                    }
                    countMap.put(type, count);
                    String xpath = parentXPath + "/" + type + "[" + count + "]";
                    // This has a side effect: each child visited is annotated with "lisa.xpath" in
                    // the shared tree. Children after the match are not annotated, because the
                    // loop stops at the first hit.
                    screenElement.put("lisa.xpath", xpath);
                    result = findElementByElement(element, screenElement, xpath);
                    if (result != null) {
                        break;
                    }
                } catch(ClassCastException ex) {}
            }
        }
        return result;
    }

    public String getXPathFromElement(JSONObject element) {
        return null;
    }

    /**
     * Find element by one of the paths provided by the device
     *
     * @param path element path (could be cpath, xpath or spath depending on vendor)
     * @return JSONObject if found, else null
     */
    public JSONObject findElementByPath(String path) {
        // CPath and SPath forms are tested before falling back to xpath, which handles every other
        // string.
        if (XPathHelper.isCPath(path)) {
            return findElementByCPath(path);
        } else if (XPathHelper.isSPath(path)) {
            return findElementBySPath(path);
        }
        return findElementByXPath(path);
    }

    /**
     * Finds an Element in the current XML using the XPath.
     *
     * @param xpath - xpath like "TopNode/LinearLayout[2]/FrameLayout/LinearLayout/RelativeLayout/LinearLayout/RelativeLayout/ImageView"
     * @return JSONObject representation of Element in the current XML
     */
    public JSONObject findElementByXPath(String xpath) {
        try {
			JSONObject androidRoot = topJson.getJSONObject("hierarchy");
			// Unlike findElementByElement, the walk starts at hierarchy.node, since the first
			// xpath step names the children of that node. If "hierarchy" is absent, getJSONObject
			// throws and the outer catch returns null.
			JSONObject root = androidRoot.isNullObject() ? topJson
					: androidRoot.getJSONObject("node");
            return findElementByXPath(xpath, root);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Finds an Element in the current XML using the element label.
     *
     * @param label - element label
     * @return JSONObject representation of Element in the current XML
     */
    public JSONObject findElementByLabel(String label) {

        try {
			JSONObject androidRoot = topJson.getJSONObject("hierarchy");
			JSONObject root = androidRoot.isNullObject() ? topJson
					: androidRoot.getJSONObject("node");
            return findElementByLabel(label, root);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Walks the given XPath down from the given node, picking at each step
     * the n-th child of the named type.
     * <p/>
     * Given an XPath like "TopNode/LinearLayout[2]/FrameLayout/LinearLayout/RelativeLayout/LinearLayout/RelativeLayout/ImageView"
     * return a JSONObject that represents the bounds, and resource-id of the ImageView
     *
     * @param xpath      the path to follow
     * @param jsonObject the node to start from
     * @return the element reached by the path. Null if a step of the path is not found.
     */
    public JSONObject findElementByXPath(String xpath, JSONObject jsonObject) {
        // The xpath is normalised to its spath form before being split into steps.
        xpath = XPathHelper.getSPath(xpath);
        String[] nodes = xpath.split("/");
        JSONObject jsonNode = jsonObject;

        // This pattern splits a step such as "LinearLayout[2]" into type "LinearLayout" and index
        // 2. A step with no brackets means index 1. A non-numeric index makes parseInt throw.
        Pattern pathElementRegex = Pattern.compile("(.*)\\[(.*)\\]");
        for (String node : nodes) {
            // Empty segments are skipped, so leading, trailing and doubled slashes are ignored.
            if (StringUtils.isEmpty(node))
                continue;
            JSONArray childNodes = getChildElements(jsonNode);
            if (childNodes == null)
                return null;
            String nodeType = node;
            String nodeIndex = null;
            int index = 1;
            Matcher matcher = pathElementRegex.matcher(node);
            if (matcher.matches()) {
                nodeType = matcher.group(1);
                nodeIndex = matcher.group(2);
                index = Integer.parseInt(nodeIndex);
            }
            int i = 1;
            boolean found = false;
            Iterator<JSONObject> it = childNodes.iterator();
            while (it.hasNext()) {
                JSONObject child = it.next();

                String jsonClass = getElementType(child);
                // Type names are compared without regard to case. The index counts only children
                // of that type, so "FrameLayout[2]" selects the second FrameLayout, not the second
                // child overall.
                if (nodeType.equalsIgnoreCase(jsonClass)) {

                    String resourceID = getString(child, "@resource-id");
                    LOGGER.info(jsonClass + "[" + (i++) + "] " + resourceID);

                    // If no child of the requested type and index exists, the walk ends and
                    // the result is null.
                    if (--index == 0) {
                        jsonNode = child;
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
                return null;
        }

        return jsonNode;
    }

    /**
     * Search the tree to find an element with a matching label
     *
     * @param label      the label of the element to find
     * @param jsonObject the JSONObject to check
     * @return the JSONObject representing the element or null if not found
     */
    public JSONObject findElementByLabel(String label, JSONObject jsonObject) {

        JSONObject jsonNode = jsonObject;
        // This is a pre-order, depth-first search. The first element in document order whose label
        // equals the given one wins, and the comparison is case-sensitive.
        String ename = getElementLabel(jsonObject);
        if (ename != null && ename.equals(label)) {
            return jsonObject;
        }
        JSONArray childNodes = getChildElements(jsonNode);
        if (childNodes == null)
            return null;
        Iterator<JSONObject> it = childNodes.iterator();
        while (it.hasNext()) {
            JSONObject child = it.next();
            JSONObject found = findElementByLabel(label, child);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Finds an Element in the current XML using the cpath provided by the
     * vendor's json.
     *
     * @param cpath - cpath like "/android.widget.FrameLayout/android.view.ViewGroup/
     *              android.widget.RelativeLayout/android.widget.LinearLayout/
     *              android.widget.ImageView"
     * @return JSONObject representation of Element in the current XML
     */
    public JSONObject findElementByCPath(String cpath) {
        return findElementByCPath(cpath, topJson);
    }

    /**
     * Does the actual work of matching the cpath property. If it
     * matches, it returns the JSONObject that matched. If not it iterates over
     * the children of this object and tries again.
     * <p/>
     * Given an CPath like "/android.widget.FrameLayout/android.view.ViewGroup/
     * android.widget.RelativeLayout/android.widget.LinearLayout/
     * android.widget.ImageView"
     * return a JSONObject that represents the bounds, and resource-id of the ImageView
     *
     * @param cpath      the cpath searching for
     * @param jsonObject the item to compare
     * @return Element that matches the specified element's cpath
     */
    private JSONObject findElementByCPath(String cpath, JSONObject jsonObject) {

        // The search matches the vendor-supplied "cpath" property exactly, at any depth, instead
        // of walking the path step by step.
        String cp = getString(jsonObject, "cpath");
        if( cp != null && cp.equals(cpath))
            return jsonObject;

        JSONArray children = getChildElements(jsonObject);
        if (children != null) {
            Iterator<JSONObject> i = children.iterator();
            while (i.hasNext()) {
                JSONObject screenElement = null;
                try {
                    screenElement = i.next();
                } catch(ClassCastException ex) {
                    continue;
                }
                JSONObject result = findElementByCPath(cpath, screenElement);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }


    public JSONObject findElementBySPath(String spath) {
        return findElementBySPath(spath, topJson);
    }

    private JSONObject findElementBySPath(String spath, JSONObject jsonObject) {

        // This works the same way as the cpath search but compares the "spath" property,
        // depth-first, and returns the first exact match.
        String cp = getString(jsonObject, "spath");
        if( cp != null && cp.equals(spath))
            return jsonObject;

        JSONArray children = getChildElements(jsonObject);
        if (children != null) {
            Iterator<JSONObject> i = children.iterator();
            while (i.hasNext()) {
                JSONObject screenElement = null;
                try {
                    screenElement = i.next();
                } catch(ClassCastException ex) {
                    continue;
                }
                JSONObject result = findElementBySPath(spath, screenElement);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * get the orientation of the device
     *
     * @param jsonObject
     * @return orientation for the device. null if undetermined.
     */
    public ScreenOrientation getOrientation(JSONObject jsonObject) {
        return handler.getOrientation(jsonObject);
    }

    /**
     * get the id of the element
     *
     * @param screenElement
     * @return the id
     */
    public String getElementId(JSONObject screenElement) {
        return handler.getElementId(screenElement);
    }

    /**
     * get a boolean value identified by the key.
     * The actual key is determined by the specific json handler
     *
     * @param jsonObject the JSONObject to search
     * @param key        the key identifier of the value
     * @return the value
     */
    public boolean getBoolean(JSONObject jsonObject, String key) {
        return handler.getBoolean(jsonObject, key);
    }

    /**
     * get the full device type from its short form
     *
     * @param shortType
     * @return the full device type
     */
    public String getFullType(String shortType) {
        return handler.getFullType(shortType);
    }

    /**
     * get the short device type from its full form
     *
     * @param fullType
     * @return the short device type
     */
    public String getShortType(String fullType) {
        return handler.getShortType(fullType);
    }
}
