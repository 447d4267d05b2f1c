/*
 * Reads element attributes from either of two page-source layouts, chosen by init and stored in
 * the static jtype that the other methods switch on. init must run before any of those methods,
 * because switching on a still-null jtype throws NullPointerException. Since the state is static,
 * the most recent init decides the layout for all callers. An iOS root is recognised by a children
 * key and an Android root by hierarchy, with the iOS check first. Type names are shortened through
 * the two lookup tables, and bounds, labels and visibility are read from layout-specific keys.
 */
package com.obvelor.lisa.mobile.appium;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Methods to remap various tag names and personality for IOS and Android JSON formats
 */
public class ScreenJsonHelper {
    // translates the IOS object names to the desktop (WebDriver) ones
    private static final Map<String, String> iosToWebDriverName = new HashMap<String, String>();
    // translates the Android object names to the desktop (WebDriver) ones
    private static final Map<String, String> androidToWebDriverName = new HashMap<String, String>();

    /**
     * Set only by init, and null until then.
     */
    static JsonType jtype;

    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    static {
        // Native class names map to short names, and getElementType returns names absent from a
        // table unchanged. UIAKey maps to itself, and the Android FrameLayout is also reported as
        // window.
        iosToWebDriverName.put("UIAActionSheet", "actionsheet");
        iosToWebDriverName.put("UIAActivityIndicator", "activityIndicator");
        iosToWebDriverName.put("UIAAlert", "alert");
        iosToWebDriverName.put("UIAButton", "button");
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
        iosToWebDriverName.put("UIAKey", "UIAKey");
        androidToWebDriverName.put("android.view.View", "view");
        androidToWebDriverName.put("android.widget.LinearLayout", "linear");
        androidToWebDriverName.put("android.widget.FrameLayout", "window");
        androidToWebDriverName.put("android.widget.ListView", "list");
        androidToWebDriverName.put("android.widget.TextView", "text");
        androidToWebDriverName.put("android.widget.ScrollView", "scroll");
        androidToWebDriverName.put("android.widget.Button", "button");
        androidToWebDriverName.put("android.widget.ToggleButton", "toggle");
        androidToWebDriverName.put("android.widget.TimePicker", "timepicker");
        androidToWebDriverName.put("android.widget.NumberPicker", "numberpicker");
        androidToWebDriverName.put("android.widget.EditText", "textfield");
        androidToWebDriverName.put("android.widget.CheckBox", "checkbox");
        androidToWebDriverName.put("android.widget.RadioGroup", "radiogroup");
        androidToWebDriverName.put("android.widget.RadioButton", "radio");
        androidToWebDriverName.put("android.widget.Spinner", "spinner");
        androidToWebDriverName.put("android.widget.CheckedTextView", "checked");


    }

    public static void init(JSONObject rootJson) {
        if(isIOSJson(rootJson))
            jtype=JsonType.ios;
        else if(isAndroidJson(rootJson))
            jtype=JsonType.android;
        else
            jtype=JsonType.unknown;
    }

    /**
     * iOS roots are the top children array. Android uses the object at hierarchy.node.node,
     * wrapped as a one-element array, and unknown layouts return null.
     */
    public static JSONArray getRootElements(JSONObject json) {
        switch (jtype) {
            case ios:
                return json.getJSONArray("children");
            case android:
                return JSONArray.fromObject(json.getJSONObject("hierarchy").getJSONObject("node").getJSONObject("node"));
        }
        return null;
    }

    /**
     * For Android, a single node object is wrapped as a one-element array. When getJSONObject
     * throws JSONException because node holds an array, that array is returned directly.
     */
    public static JSONArray getChildElements(JSONObject screenElement) {
        switch (jtype) {
            case ios:
                return screenElement.getJSONArray("children");
            case android:
                final String key = "node";
                JSONObject child = null;
                try {
                    child = screenElement.getJSONObject(key);
                } catch(JSONException ex) {
                    return screenElement.getJSONArray("node");
                } catch(Exception ex) {
                    int y=0;
                }

                if(child == null)
                    return null;
                else
                    return JSONArray.fromObject(child);
        }
        return null;
    }

    private static boolean isAndroidJson(JSONObject json) {
        return (json!=null) && json.containsKey("hierarchy");
    }

    private static boolean isIOSJson(JSONObject json) {
        return (json!=null) && json.containsKey("children");
    }

    public static String getElementType(JSONObject screenElement) {
        switch (jtype) {
            case ios:
                String iosType = screenElement.getString("type");
                if (iosType != null)
                    return iosType == null ? "<null>" : (iosToWebDriverName.containsKey(iosType) ? iosToWebDriverName.get(iosType) : iosType);
                // falls through to the android lookup
            case android:
                String aType = screenElement.getString("@class");
                if (aType != null) {
                    return aType == null ? "<null>" : (androidToWebDriverName.containsKey(aType) ? androidToWebDriverName.get(aType) : aType);
                }
                break;
        }
        return null;
    }

    /**
     * The Android branch uses the enabled flag in place of visibility, and unknown layouts count
     * every element as visible.
     */
    public static boolean isVisible(JSONObject jsonObject) {
        switch (jtype) {
            case ios:
                return jsonObject.getBoolean("visible");
            case android:
                return isEnabled(jsonObject);
        }
        return true;
    }

    /**
     * Only iOS elements are checked for a validity flag; all other layouts count as valid.
     */
    public static boolean isValid(JSONObject jsonObject) {
        switch (jtype) {
            case ios:
               return jsonObject.getBoolean("valid");
        }
        return true;
    }

    /**
     * Unlike isVisible, unknown layouts report false here.
     */
    public static boolean isEnabled(JSONObject jsonObject) {
        switch (jtype) {
            case ios:
                return jsonObject.getBoolean("enabled");
            case android:
                return jsonObject.getBoolean("@enabled");
        }
        return false;
    }

    /**
     * Any exception from the lookup, such as one for a missing key, is swallowed and returned as
     * null, so callers must treat null as absent.
     */
    public static String getString(JSONObject jsonObject,String key) {
        String value=null;
        try {
            value = jsonObject.getString(key);
        } catch(Exception ex) {};
        return value;
    }

    public static Rectangle getObjectRect(JSONObject jsonObject) {
        Rectangle rectangle = null;
        switch (jtype) {
            case ios: {
                JSONObject rect = jsonObject.getJSONObject("rect");
                if (rect != null) {
                    JSONObject origin = rect.getJSONObject("origin");
                    if (origin != null) {
                        Integer x1 = origin.getInt("x");
                        Integer y1 = origin.getInt("y");
                        Integer width = rect.getJSONObject("size").getInt("width");
                        Integer height = rect.getJSONObject("size").getInt("height");
                        rectangle = new Rectangle(x1, y1, width, height);
                    }
                }
                break;
            }
            case android: {
                String rect = ScreenJsonHelper.getString(jsonObject,"@bounds");
                if (rect != null) {
                    String[] split = rect.split(",");
                    // Fewer than four parts throws ArrayIndexOutOfBoundsException, and a
                    // non-numeric part throws NumberFormatException; neither is caught here.
                    int xo = Integer.valueOf(split[0]);
                    int yo = Integer.valueOf(split[1]);
                    int xe = Integer.valueOf(split[2]);
                    int ye = Integer.valueOf(split[3]);
                    rectangle = new Rectangle(xo, yo, xe - xo, ye - yo);
                }
                break;
            }
        }
        return rectangle;
    }

    public static String getElementLabel(JSONObject jsonObject) {
        switch (jtype) {
            case ios:
                return ScreenJsonHelper.getString(jsonObject,"label");
            case android:
                return ScreenJsonHelper.getString(jsonObject,"@content-desc");
        }
        return null;
    }
}
