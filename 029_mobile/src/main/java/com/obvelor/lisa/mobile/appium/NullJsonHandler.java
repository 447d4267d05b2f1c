/*
 * Implements IJsonHandler for a screen whose JSON kind is not handled: every query ignores its
 * input, and the root given to the constructor is stored but never read. Lookups return null,
 * false, 0 or empty values, so callers get no elements, children or types.
 */
package com.obvelor.lisa.mobile.appium;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.openqa.selenium.ScreenOrientation;

public class NullJsonHandler implements IJsonHandler {

    private JSONObject rootJson;

    public NullJsonHandler(JSONObject rootJson_) {
        rootJson = rootJson_;
    }

    @Override
    public JSONArray getRootElements(JSONObject json) {
        return null;
    }

    @Override
    public JSONArray getChildElements(JSONObject screenElement) {
        return null;
    }

    @Override
    public String getElementName(JSONObject screenElement) {
        return null;
    }

    @Override
    public String getElementType(JSONObject screenElement) {
        return null;
    }

    @Override
    public boolean isVisible(JSONObject jsonObject) {
        // Reports false for visible, valid and enabled, whereas the iOS handler defaults these to
        // true.
        return false;
    }

    @Override
    public boolean isValid(JSONObject jsonObject) {
        return false;
    }

    @Override
    public boolean isEnabled(JSONObject jsonObject) {
        return false;
    }

    @Override
    public Rectangle getObjectRect(JSONObject jsonObject) {
        return null;
    }

    @Override
    public String getElementLabel(JSONObject jsonObject) {
        return null;
    }

    @Override
    public String getString(JSONObject jsonObject, String key) {
        return null;
    }

    @Override
    public int getInteger(JSONObject jsonObject, String key) {
        return 0;
    }

    @Override
    public String getValue(JSONObject jsonObject) {
        return null;
    }

    @Override
    public JSONObject getBrowserElement(JSONObject jsonObject) {
        return null;
    }

    @Override
    public String getTypeKey() {
        // Empty keys, so lookups made with them find nothing.
        return "";
    }

    @Override
    public String getChildrenKey() {
        return "";
    }

    @Override
    public Rectangle getDeviceRect() {
        // An empty Rectangle at 0,0 with zero size rather than null, unlike getObjectRect.
        return new Rectangle();
    }

	@Override
	public List<String> getDiffFilter() {
		return NullTypesFilter;
	}
	
	/**
	 * An empty fixed-size list, so the diff filter matches no type.
	 */
	static List<String> NullTypesFilter = Arrays.asList( new String[] {  } );


    @Override
    public String getTopElementType() {
        return "";
    }

    @Override
    public JSONObject findBrowserElement() {
        return null;
    }

    @Override
    public ScreenOrientation getOrientation(JSONObject jsonObject) {
        // Null here, while the iOS handler always returns an orientation.
        return null;
    }

    @Override
    public String getElementId(JSONObject screenElement) {
        return "";
    }

    @Override
    public boolean getBoolean(JSONObject jsonObject, String key) {
        return false;
    }

    @Override
    public String getFullType(String shortType) {
        return null;
    }

    @Override
    public String getShortType(String fullType) {
        return null;
    }
}
