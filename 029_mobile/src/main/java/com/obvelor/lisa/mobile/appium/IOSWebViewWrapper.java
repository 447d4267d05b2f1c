package com.obvelor.lisa.mobile.appium;

import net.sf.json.JSONObject;

/**
 * Wraps a web view element found in the iOS page source.
 */

public class IOSWebViewWrapper extends WebViewWrapper {

	public IOSWebViewWrapper(String webViewName, JSONObject childJson) {
		super(webViewName, childJson);
	}

	/**
	 * Reads the wrapper's stored viewJson_, not the argument, and throws JSONException when
	 * "visible" is missing.
	 */
	@Override
	protected boolean getVisible(JSONObject viewJson) {
		// Get Visible Property
		return viewJson_.getBoolean( "visible");
	}

	@Override
	protected String getXpath(JSONObject viewJson_) {
		return null;
	}
	
}
