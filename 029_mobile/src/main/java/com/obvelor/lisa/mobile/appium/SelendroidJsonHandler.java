/*
 * Adapts the iOS JSON handler to Selendroid nodes: visibility comes from the boolean "shown" key,
 * every node counts as valid and enabled, a missing id becomes an empty string, and the element
 * type is the node's name.
 */
package com.obvelor.lisa.mobile.appium;

import net.sf.json.JSONObject;

public class SelendroidJsonHandler extends IOSJsonHandler {

	public SelendroidJsonHandler(JSONObject topJson) {
		super(topJson);
	}

	@Override
	public boolean isVisible(JSONObject jsonObject) {
		return jsonObject.getBoolean("shown"); 
	}
	
	@Override
	public boolean isValid(JSONObject jsonObject) {
		return true;
	}
	
	@Override
	public boolean isEnabled(JSONObject jsonObject) {
		return true;
	}
	
	@Override
	public String getElementId(JSONObject screenElement) {
		String id = getString(screenElement,"id");
		return (id != null?id:"");
	}

	@Override
	public String getElementType(JSONObject screenElement) {
		return super.getElementName(screenElement);
	}
}
