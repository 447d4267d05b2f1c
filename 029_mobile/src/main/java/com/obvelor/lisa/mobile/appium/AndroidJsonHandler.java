/*
 * Reads an Android UI hierarchy held as JSON, where "hierarchy" is the root and each "node" key
 * holds either one child object or an array of children, and answers the element questions of the
 * JSON handler interface. Android widget class names are mapped to short type names through a
 * fixed table built once in the static block, with a reverse table derived from it. Lookups walk
 * from the root through "node" levels: the device rectangle comes from the first top node, and the
 * browser element is found by a depth-first search below it. Attribute reads go through helpers
 * that return defaults instead of throwing.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.util.StrUtil;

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

public class AndroidJsonHandler
		  implements IJsonHandler, UITargetConstants
{
	private final JSONObject rootJson;
	/**
	 * Maps Android widget class names to short type names; its values are all distinct, so the
	 * reverse map built from it is one-to-one.
	 */
	private static final Map<String, String> androidToWebDriverName;
	private static final Map<String, String> webDriverToAndroidName;
	/**
	 * Fixed-size list of widget classes returned as the diff filter.
	 */
	static List<String> AndroidTypesFilter;
	private static final String NODE_ATTR = "node";
	private static final String HIERARCHY_ATTR = "hierarchy";
	private static final String BOUNDS_ATTR = "@bounds";
	private static final String ROTATION_ATTR = "@rotation";
	private static final String CLASS_ATTR = "@class";
	private static final String TEXT_ATTR = "@text";
	private static final String CONTENT_DESC_ATTR = "@content-desc";
	private static final String ENABLED_ATTR = "@enabled";

	public AndroidJsonHandler(JSONObject rootJson)
	{
		this.rootJson = rootJson;
	}

	public JSONObject findBrowserElement()
	{
		// Skips the top "node" level and takes its child; at either level, when "node" is an array
		// only the first entry is searched.
		JSONObject root = this.rootJson.getJSONObject("hierarchy");
		for (int level = 0; level < 2; level++) {
			root = root != null ? getFirstNode(root) : null;
		}
		if (root != null)
			return getBrowserElement(root);
		return null;
	}

	/**
	 * Returns the "node" child, or the first entry when "node" holds an array.
	 */
	private static JSONObject getFirstNode(JSONObject parent)
	{
		try {
			return parent.getJSONObject("node");
		} catch (JSONException ex) {
			return parent.getJSONArray("node").getJSONObject(0);
		}
	}

	/**
	 * Swallows any exception, so a missing or non-boolean value reads as false.
	 */
	public boolean getBoolean(JSONObject jsonObject, String key)
	{
		boolean value = false;
		try {
			value = jsonObject.getBoolean(key);
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Depth-first search returning the first element whose mapped type is "webview" or "window";
	 * since FrameLayout maps to "window", a FrameLayout reached before any WebView is returned.
	 * Children that are not JSON objects are skipped.
	 */
	public JSONObject getBrowserElement(JSONObject jsonObject) {
		String type = getElementType(jsonObject);
		if ((type != null) && ((type.equals("webview")) || (type.equals("window")))) {
			return jsonObject;
		}
		if (jsonObject.has("node")) {
			JSONArray children = getChildElements(jsonObject);
			if (children != null) {
				JSONObject screenElement;
				for (Iterator i = children.iterator(); i.hasNext(); ) {
					screenElement = null;
					try{
						screenElement = (JSONObject)i.next();
                     }catch (ClassCastException ex) {
						continue;
					}
					JSONObject browser = getBrowserElement(screenElement);
					if (browser != null) {
						return browser;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Normalizes "node" to an array: a single child object is wrapped in a one-element array, an
	 * array is returned as is, and an empty object gives null.
	 */
	public JSONArray getChildElements(JSONObject screenElement)
	{
		JSONObject child = null;
		try {
			child = screenElement.getJSONObject("node");
		} catch (JSONException ex) {
			// "node" holds several children as an array
			return screenElement.getJSONArray("node");
		}catch (Exception ex) {
			int y = 0;
		}
		if ((child == null) || (child.size() == 0)) {
			return null;
		}

		return JSONArray.fromObject(child);
	}

	public String getChildrenKey()
	{
		return "node";
	}

	/**
	 * Uses the bounds of the first top-level node, and falls back to an empty rectangle at the
	 * origin when that node is missing.
	 */
	public Rectangle getDeviceRect()
	{
		Rectangle r = new Rectangle();
		JSONObject jo = getFirstNode(this.rootJson.getJSONObject("hierarchy"));
		if (jo != null) {
			r = getObjectRect(jo);
		}
		return r;
	}

	public List<String> getDiffFilter()
	{
		return AndroidTypesFilter;
	}

	public String getElementId(JSONObject screenElement)
	{
		return "";
	}

	/**
	 * Prefers the content description and falls back to the text when the description is empty or
	 * the literal string "null"; if both are empty the description is returned unchanged.
	 */
	public String getElementLabel(JSONObject jsonObject)
	{
		String s = getString(jsonObject, "@content-desc");
		if ((StrUtil.isEmpty(s)) || (s.equals("null"))) {
			String t = getString(jsonObject, "@text");
			if (!StrUtil.isEmpty(t)) {
				s = t;
			}
		}
		return s;
	}

	public String getElementName(JSONObject screenElement)
	{
		return getElementLabel(screenElement);
	}

	/**
	 * Unmapped class names are returned unchanged, so callers see either a short name or the raw
	 * class.
	 */
	public String getElementType(JSONObject screenElement)
	{
		String aType = getString(screenElement, "@class");
		if (aType != null)
		{
			return aType == null ? "<null>" : (androidToWebDriverName.containsKey(aType)) ? androidToWebDriverName.get(aType) : aType;
		}

		return null;
	}

	public String getFullType(String shortType)
	{
		return webDriverToAndroidName.get(shortType);
	}

	/**
	 * optInt yields 0 for a missing or non-numeric value.
	 */
	public int getInteger(JSONObject jsonObject, String key)
	{
		int value = 0;
		try {
			value = jsonObject.optInt(key);
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Bounds are read as four comma-separated numbers after quotes are removed: "10,20,110,220"
	 * becomes x=10, y=20, width 100, height 200. Fewer than four parts or a bad number gives a
	 * zero-sized rectangle at the origin; null bounds give null.
	 */
	public Rectangle getObjectRect(JSONObject jsonObject)
	{
		Rectangle rectangle = null;
		String rect = getString(jsonObject, "@bounds");
		if (rect != null) {
			rect = rect.replaceAll("\\\"", "");
			String[] split = rect.split(",");
			int ye = 0; int xe = 0; int yo = 0; int xo = 0;
			if (split.length >= 4) {
				try {
					xo = Integer.valueOf(split[0]);
					yo = Integer.valueOf(split[1]);
					xe = Integer.valueOf(split[2]);
					ye = Integer.valueOf(split[3]);
				} catch (NumberFormatException nfx) {
					System.out.println("getObjectRect failed:" + nfx.toString());
					ye = 0;
					xe = 0;
					yo = 0;
					xo = 0;
				}
			}

			rectangle = new Rectangle(xo, yo, xe - xo, ye - yo);
		}
		return rectangle;
	}

	/**
	 * Rotation "0" or "2" is portrait and "1" or "3" is landscape; any other value keeps the
	 * portrait default.
	 */
	public ScreenOrientation getOrientation(JSONObject jsonObject)
	{
		ScreenOrientation orientation = ScreenOrientation.PORTRAIT;
		String rotation = jsonObject.getJSONObject("hierarchy").optString("@rotation");
		if (rotation != null) {
			if ((rotation.equals("0")) || (rotation.equals("2"))) {
				orientation = ScreenOrientation.PORTRAIT;
			} else if ((rotation.equals("1")) || (rotation.equals("3"))) {
				orientation = ScreenOrientation.LANDSCAPE;
			}
		}

		return orientation;
	}

	/**
	 * Returns the top "node" array directly when it is one; otherwise descends one more level when
	 * possible, keeping the first level if that child is an array, and wraps the result in a
	 * one-element array.
	 */
	public JSONArray getRootElements(JSONObject json)
	{
		JSONObject rootNode = json.getJSONObject("hierarchy");
		try {
			rootNode = rootNode.getJSONObject("node");
		} catch (JSONException ex) {
			return rootNode.getJSONArray("node");
		}
		if (rootNode.has("node")) {
			try {
				rootNode = rootNode.getJSONObject("node");
			}
			catch (RuntimeException e) {
			}
		}
		return JSONArray.fromObject(rootNode);
	}

	/**
	 * Unlike getElementType, returns null for class names not in the table.
	 */
	public String getShortType(String fullType)
	{
		return androidToWebDriverName.get(fullType);
	}

	public String getString(JSONObject jsonObject, String key)
	{
		String value = null;
		try {
			value = jsonObject.optString(key);
		} catch (Exception ex) {
		}
		return value;
	}

	public String getTopElementType()
	{
		return "android.widget.FrameLayout";
	}

	public String getTypeKey()
	{
		return "@class";
	}

	public String getValue(JSONObject jsonObject)
	{
		return getElementLabel(jsonObject);
	}

	public boolean isEnabled(JSONObject jsonObject)
	{
		return jsonObject.getBoolean("@enabled");
	}

	public boolean isValid(JSONObject jsonObject)
	{
		return true;
	}

	public boolean isVisible(JSONObject jsonObject)
	{
		return isEnabled(jsonObject);
	}

	/**
	 * The reverse table must be built after the forward table is fully filled, so both stay
	 * consistent.
	 */
	static
	{
		androidToWebDriverName = new HashMap<>();

		androidToWebDriverName.put("android.view.View", "view");
		androidToWebDriverName.put("android.widget.LinearLayout", "linear");
		androidToWebDriverName.put("android.widget.FrameLayout", "window");
		androidToWebDriverName.put("android.widget.ListView", "list");
		androidToWebDriverName.put("android.widget.TextView", "text");
		androidToWebDriverName.put("android.widget.ScrollView", "scrollview");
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
		androidToWebDriverName.put("android.webkit.WebView", "webview");
		androidToWebDriverName.put("android.widget.ImageView", "image");
		androidToWebDriverName.put("android.widget.SeekBar", "slider");

		webDriverToAndroidName = new HashMap<>();

		for (Map.Entry<String, String> en : androidToWebDriverName.entrySet()) {
			webDriverToAndroidName.put(en.getValue(), en.getKey());
		}

		AndroidTypesFilter = Arrays.asList(new String[] { "android.widget.Button", "android.widget.CalendarView", "android.widget.DatePicker", "android.widget.ImageView", "android.widget.NumberPicker", "android.widget.PopupMenu", "android.widget.PopupWindow", "android.widget.Switch", "android.widget.TabWidget", "android.widget.TextView", "android.widget.TimePicker", "android.widget.ToggleButton" });
	}
}
