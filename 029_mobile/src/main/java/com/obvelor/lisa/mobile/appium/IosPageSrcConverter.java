package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

public class IosPageSrcConverter {

	/**
	 * Parses the iOS page source into a JSON object.
	 * @param jsonScreenDescriptor
	 * @param driver 
	 * @return the parsed object, or null when the source is not valid JSON
	 */
	public static JSONObject convertPageSrc(String jsonScreenDescriptor, MobileWebDriver driver) {

		JSONObject json = null;

        // Uses the same JSON configuration as the screen diff, so bounds are parsed the same way
        // in both places.
        JsonConfig cfg = ScreenJsonDiff.createJsonConfigForBounds();

        try {
            // A source that parses to a JSON array makes this cast throw ClassCastException, which
            // is not caught here.
            json = (JSONObject)JSONSerializer.toJSON( jsonScreenDescriptor, cfg );
            json = computeElementXPaths( json );
        } catch (JSONException jx) {
        	json = null;
		}

		return json;
	}

	/**
	 * Currently returns the json unchanged.
	 * @param json
	 * @return
	 */
	private static JSONObject computeElementXPaths(JSONObject json) {
		return json;
	}

}
