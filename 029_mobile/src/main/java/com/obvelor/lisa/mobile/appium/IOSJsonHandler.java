/*
 * Answers IJsonHandler queries over an iOS UI hierarchy held as JSON, where each node may carry
 * "type", "children", "rect", "label", "name", "value" and boolean flags. Type names are
 * translated through two static maps filled once in the static block: full UIA names to short
 * names and back. The root passed to the constructor is used by findBrowserElement and
 * getDeviceRect; every other method works on the node it is given. Most lookups swallow JSON
 * errors and return a default (null, 0, false, or true for the visibility, validity and enabled
 * flags), so callers must allow for these defaults.
 */
package com.obvelor.lisa.mobile.appium;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.openqa.selenium.ScreenOrientation;

public class IOSJsonHandler implements IJsonHandler, UITargetConstants {

	/**
	 * Node keys: "type" holds the full UIA type name and "children" the array of child nodes;
	 * getTypeKey and getChildrenKey expose them to callers.
	 */
	static final String IOS_TYPE = "type";
    static final String IOS_CHILDREN = "children";

    private final JSONObject rootJson;

    /**
     * Full UIA type to short name, e.g. "UIATableView" to "tableview"; used by getElementType and
     * getShortType.
     */
    private static final Map<String, String> iosToWebDriverName = new HashMap<String, String>();

    /**
     * Types returned by getDiffFilter; each entry is a full UIA name that is also a key of
     * iosToWebDriverName. Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    static List<String> IOSTypesFilter = Arrays.asList( new String[] {  
		"UIAButton", "UIAImage",
		"UIALink", "UIAPageIndicator", "UIAPicker", "UIAPickerWheel", "UIAPopover",
		"UIASlider", "UIAStaticText", "UIASwitch", "UIATabBar", "UIAToolbar",
		"UIANavigationBar", "UIAEditingMenu"
			});

    /**
     * Mapped to itself, so key elements keep "UIAKey" as both their short and full type.
     */
    public static final String TYPE_UIA_KEY = "UIAKey";

    /**
     * Reverse of iosToWebDriverName; inverting loses nothing because every short name in the
     * forward map is distinct.
     */
    private static final Map<String, String> webDriverToiOSName = new HashMap<String, String>();
    
    static {
        iosToWebDriverName.put("UIAActionSheet", "actionsheet");
        iosToWebDriverName.put("UIAActivityIndicator", "activityIndicator");
        iosToWebDriverName.put("UIAAlert", "alert");
        iosToWebDriverName.put("UIAButton", "button");
        iosToWebDriverName.put("UIAEditingMenu", "editmenu");
        iosToWebDriverName.put("UIAElement", "element");
        iosToWebDriverName.put("UIAImage", "image");
        iosToWebDriverName.put("UIALink", "link");
        iosToWebDriverName.put("UIAPageIndicator", "pageIndicator");
        iosToWebDriverName.put("UIAPicker", "picker");
        iosToWebDriverName.put("UIAPickerWheel", "pickerwheel");
        iosToWebDriverName.put("UIAPopover", "popover");
        iosToWebDriverName.put("UIAProgressIndicator", "progress");
        iosToWebDriverName.put("UIAScrollView", "scrollview");
        iosToWebDriverName.put("UIASearchBar", "searchbar");
        iosToWebDriverName.put("UIASecureTextField", "secure");
        iosToWebDriverName.put("UIASegmentedControl", "segmented");
        iosToWebDriverName.put("UIASlider", "slider");
        iosToWebDriverName.put("UIAStaticText", "text");
        iosToWebDriverName.put("UIAStatusBar", "statusbar");
        iosToWebDriverName.put("UIASwitch", "switch");
        iosToWebDriverName.put("UIATabBar", "tabbar");
        iosToWebDriverName.put("UIATableView", "tableview");
        iosToWebDriverName.put("UIATableCell", "cell");
        iosToWebDriverName.put("UIATableGroup", "group");
        iosToWebDriverName.put("UIATextField", "textfield");
        iosToWebDriverName.put("UIATextView", "textview");
        iosToWebDriverName.put("UIAToolbar", "toolbar");
        iosToWebDriverName.put("UIAWebView", "webview");
        iosToWebDriverName.put("UIAWindow", "window");
        
        iosToWebDriverName.put("UIANavigationBar", "navigationBar");
        
        iosToWebDriverName.put(TYPE_UIA_KEY, TYPE_UIA_KEY);
        
        // Must run after all puts above; an entry added to the forward map after this loop would
        // have no reverse entry.
        for (Map.Entry<String, String> entry : iosToWebDriverName.entrySet()) {
            webDriverToiOSName.put(entry.getValue(), entry.getKey());
        }
    }

    public IOSJsonHandler(JSONObject rootJson_) {
        rootJson = rootJson_;
    }

    @Override
    public JSONObject findBrowserElement() {
        return getBrowserElement(rootJson);
    }

    @Override
    public boolean getBoolean(JSONObject jsonObject, String key) {
        // Missing or non-boolean values give false here, whereas isEnabled, isValid and isVisible
        // default to true.
        boolean value = false;
        try {
            value = jsonObject.getBoolean(key);
        } catch (Exception ex) {
        }
        return value;
    }

    @Override
    public JSONObject getBrowserElement(JSONObject jsonObject) {
        // Depth-first search: the node itself is tested first, then its children in order, and the
        // first web view found wins; null when the subtree has none.
        if (getElementType(jsonObject).equals("webview")) {
            return jsonObject;
        }

        JSONArray children = getChildElements(jsonObject);
        if (children != null) {
            Iterator<JSONObject> i = children.iterator();
            while (i.hasNext()) {
                JSONObject screenElement = null;
                try {
                    screenElement = i.next();
                } catch (ClassCastException ex) {
                    // some children in the hierarchy are not JSON objects
                    continue;
                }
                JSONObject browser = getBrowserElement(screenElement);
                if (browser != null) {
                    return browser;
                }
            }
        }
        return null;
    }

    @Override
    public JSONArray getChildElements(JSONObject screenElement) {
        try {
            // Null when "children" is missing or not an array, so callers such as
            // getBrowserElement and getObjectRect check for null.
            return screenElement.getJSONArray(IOS_CHILDREN);
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public String getChildrenKey() {
        return IOS_CHILDREN;
    }

    @Override
    public Rectangle getDeviceRect() {
        Rectangle r = new Rectangle();
        // Uses the first child's rectangle when the root has children, otherwise the root's own; a
        // missing key makes get return null and falls through to the root.
        JSONArray ja = (JSONArray) rootJson.get("children");
        if (ja != null && ja.size() > 0) {
            r = getObjectRect((JSONObject) ja.get(0));
        } else {
            r = getObjectRect(rootJson);
        }
        return r;
    }

    @Override
	public List<String> getDiffFilter() {
		return IOSTypesFilter;
	}
    
    @Override
    public String getElementId(JSONObject screenElement) {
        // no ids in iOS!
        return "";
    }

    @Override
    public String getElementLabel(JSONObject jsonObject) {
        return getString(jsonObject, "label");
    }

    @Override
    public String getElementName(JSONObject screenElement) {
        return getString(screenElement, "name");
    }

    @Override
    public String getElementType(JSONObject screenElement) {
        // optString yields "" for a missing key, so unknown types pass through unchanged, e.g.
        // "UIAFoo" stays "UIAFoo" while "UIAButton" becomes "button".
        String iosType = screenElement.optString(IOS_TYPE);
        if (iosType != null) {
            return (iosToWebDriverName.containsKey(iosType)) ? iosToWebDriverName.get(iosType) : iosType;
        }
        return null;
    }

    @Override
    public String getFullType(String shortType) {
        // E.g. "tableview" gives "UIATableView"; an unknown short name gives null.
        return webDriverToiOSName.get(shortType);
    }

    @Override
    public int getInteger(JSONObject jsonObject, String key) {
        int value = 0;
        try {
            // optInt already returns 0 for a missing or non-numeric key.
            value = jsonObject.optInt(key);
        }
        catch (Exception ex) {
        }
        return value;
    }

    @Override
    public Rectangle getObjectRect(JSONObject jsonObject) {
        Rectangle rectangle = null;

        try {
            // Expects rect: {origin: {x, y}, size: {width, height}}; origin (0,20) and size
            // (320,460) give Rectangle(0,20,320,460). An empty rect gives null without any
            // fallback.
            JSONObject rect = jsonObject.getJSONObject("rect");
            if (rect != null && rect.size() > 0) {
                JSONObject origin = rect.getJSONObject("origin");
                if (origin != null) {
                    Integer x1 = origin.getInt("x");
                    Integer y1 = origin.getInt("y");
                    Integer width = rect.getJSONObject("size").getInt("width");
                    Integer height = rect.getJSONObject("size").getInt("height");
                    rectangle = new Rectangle(x1, y1, width, height);
                }
            }
        }
        catch (Exception ex) {
            // On a missing or malformed rect, a node with exactly one child takes that child's
            // rectangle recursively; with zero or several children the result is null.
            JSONArray children = getChildElements(jsonObject);
            if (children != null && children.size() == 1) {
                return getObjectRect((JSONObject) children.get(0));
            }
        }
        return rectangle;
    }

    @Override
    public ScreenOrientation getOrientation(JSONObject jsonObject) {
        ScreenOrientation orientation = ScreenOrientation.PORTRAIT;
        Rectangle screenRect = getObjectRect(jsonObject);
        if (screenRect != null) {
            // A square screen counts as portrait; 480 wide by 320 high gives LANDSCAPE, and a null
            // rectangle leaves the PORTRAIT default.
            if (screenRect.height >= screenRect.width) {
                orientation = ScreenOrientation.PORTRAIT;
            } else {
                orientation = ScreenOrientation.LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    public JSONArray getRootElements(JSONObject json) {
        // Unlike getChildElements this does not catch anything, so a node without "children" makes
        // it throw JSONException.
        return json.getJSONArray(IOS_CHILDREN);
    }

    @Override
    public String getShortType(String fullType) {
        // Null for an unknown full type, unlike getElementType, which passes unknown types
        // through.
        return iosToWebDriverName.get(fullType);
    }

    @Override
    public String getString(JSONObject jsonObject, String key) {
        String value = null;
        try {
            // optString returns "" for a missing key, so this gives "" rather than null in that
            // case.
            value = jsonObject.optString(key);
        }
        catch (Exception ex) {
        }
        return value;
    }

    @Override
    public String getTopElementType() {
        // A full UIA name, not the short "window" from the map.
        return "UIAWindow";
    }

    @Override
    public String getTypeKey() {
        return IOS_TYPE;
    }

    @Override
    public String getValue(JSONObject jsonObject) {
        return getString(jsonObject, "value");
    }

    @Override
    public boolean isEnabled(JSONObject jsonObject) {
        try {
            // When the flag is missing or not boolean, the element is treated as enabled; isValid
            // and isVisible below do the same.
            return jsonObject.getBoolean("enabled");
        } catch (JSONException ex) {
        }
        return true;
    }

    @Override
    public boolean isValid(JSONObject jsonObject) {
        try {
            return jsonObject.getBoolean("valid");
        } catch (JSONException ex) {
        }
        return true;
    }

    @Override
    public boolean isVisible(JSONObject jsonObject) {
        try {
            return jsonObject.getBoolean("visible");
        }
        catch (JSONException ex) {
        }
        return true;
    }
}
