package com.obvelor.lisa.mobile.appium;

import java.awt.Rectangle;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.openqa.selenium.ScreenOrientation;

/**
 * The descendants of this interface know how to handle the JsonObjects that contain the screen descriptor returned from the Appium Session.
 * These objects have many structures and this interface helps to hide this structural differences.<br>
 * <br>
 * Given the diversity, the methods defined here may not be useful for all implementations. The goal is to define the methods that help to consolidate the majority.
 */
public interface IJsonHandler {

	/**
	 * Key under which an element's child array is stored in this descriptor format.
	 */
	String getChildrenKey();

	/**
	 * Bounds of the whole device screen in this descriptor.
	 */
	Rectangle getDeviceRect();

	String getElementId(JSONObject element);

	String getElementLabel(JSONObject element);

	String getElementName(JSONObject element);

	String getElementType(JSONObject element);

	/**
	 * Find the top level element of the Json object.
	 *
	 * @return The top level element.
	 */
	JSONObject findBrowserElement();

	/**
	 * Given the top level element, try to find a suitable browser element that contains all the browser specific elements, inside it.<br>
	 * If the passed {@code JSONObject} is already the browser element, it returns itself.<br>
	 *
	 * @param element
	 *            The top level element.
	 * @return The browser element or perhaps the same as the {@code element} passed.
	 */
	JSONObject getBrowserElement(JSONObject element);

	/**
	 * Returns the children elements (in a {@code JSONArray} implementation specific) of the passed element.<br>
	 *
	 * @param element
	 *            The Json object representing the element that has the children
	 * @return A {@code JSONArray} containing the children references, implementation-specific.
	 */
	JSONArray getChildElements(JSONObject element);

	/**
	 * @return the {@code List} of the attributes used for filtering, implementation-specific.
	 */
	List<String> getDiffFilter();

	/**
	 * Returns the {@code Rectangle} with the units of this element.<br>
	 *
	 * @param jsonObject
	 *            The JsonObject representing the element.
	 * @return a {@code Rectangle} containing the dimensions of the element.
	 */
	Rectangle getObjectRect(JSONObject jsonObject);

	/**
	 * Type name used by the top-level element in this descriptor format.
	 */
	String getTopElementType();

	/**
	 * Key under which an element's type is stored.
	 */
	String getTypeKey();

	/**
	 * Orientation as recorded on the browser element.
	 */
	ScreenOrientation getOrientation(JSONObject browserElement);

	/**
	 * Elements at the root of the given descriptor.
	 */
	JSONArray getRootElements(JSONObject jsonObject);

	/**
	 * Converts between the short and full forms of an element type name in this format.
	 */
	String getShortType(String elementType);

	String getFullType(String elementType);

	boolean isEnabled(JSONObject ele);

	boolean isVisible(JSONObject ele);

	/**
	 * Whether the element has the structure this handler can read.
	 */
	boolean isValid(JSONObject ele);

	String getValue(JSONObject ele);

	/**
	 * Typed readers for one key of an element, hiding how each format stores it.
	 */
	String getString(JSONObject element, String key);

	int getInteger(JSONObject element, String key);

	boolean getBoolean(JSONObject element, String key);
}
