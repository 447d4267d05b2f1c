/*
 * Infers a device's pixel scale by comparing a screenshot's size with the window rectangle found
 * in the screen JSON. windowsSize extracts that rectangle through ScreenJson, using the iOS or
 * Android handler to find the first element.
 */
package com.obvelor.lisa.mobile.appium;

import java.awt.Rectangle;

import javax.swing.Icon;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScreenHelper {

    private static final Log LOGGER = LogFactory.getLog(ScreenHelper.class);

    /**
     * True when the image is at least twice the window's width and height. For example, a 375x667
     * window with a 750x1334 image gives true, while a JSON parse error or no window rectangle
     * gives false.
     */
    public static boolean detectRetinaScreen(String jsonString, Icon image) {
        boolean isRetina = false;

        try {
            Rectangle r = windowsSize(jsonString);
            if(r ==null){
                return false;
            }
            isRetina = image.getIconWidth() >= (r.width *2) && image.getIconHeight() >= (r.height *2);
        } catch (JSONException jsx) {
            LOGGER.debug("detectRetinaScreen:" + jsx);
        }
        LOGGER.debug("Is retina: " +isRetina);
        return isRetina;
    }
    
    /**
     * Same test with a factor of three, so any image that passes here also passes
     * detectRetinaScreen. A 750x1334 image against a 375x667 window fails, since 1125x2001 is
     * needed.
     */
    public static boolean detectPlusSizeScreen(String jsonString, Icon image) {
        boolean isPlusSize = false;
        try {
            Rectangle r = windowsSize(jsonString);
            if(r ==null){
                return false;
            }
            isPlusSize = image.getIconWidth() >= (r.width *3) && image.getIconHeight() >= (r.height *3);
        } catch (JSONException jsx) {
            LOGGER.debug("detectPlusSizeScreen:" + jsx);
        }
        LOGGER.debug("Is Plus Size: " + isPlusSize);
        return isPlusSize;
    }

    /**
     * Returns null for non-object JSON, an unrecognised handler or no first element. iOS takes the
     * first child element and Android the first root element. A JSONException is not caught here;
     * both detect methods catch it.
     */
    public static Rectangle windowsSize(String jsonString) {
        JsonConfig cfg = ScreenJsonDiff.createJsonConfigForBounds();
        JSON obj = JSONSerializer.toJSON(jsonString, cfg);

        if(!(obj instanceof JSONObject)){
            return null;
        }
        JSONObject json = (JSONObject) obj;
        ScreenJson screenJson = new ScreenJson(json);

        if (screenJson.getHandler() instanceof IOSJsonHandler) {

            // Get application element
            JSONArray childElements = screenJson.getChildElements(json);
            if (childElements == null || childElements.size() == 0) {
                return null;
            }

            JSONObject window = childElements.getJSONObject(0);
            if( window == null ) {
                return null;
            }
            Rectangle r = screenJson.getObjectRect(window);
            return r;

        } else if (screenJson.getHandler() instanceof AndroidJsonHandler) {

            JSONArray children = screenJson.getRootElements(json);
            if (children == null || children.size() == 0) {
                return null;
            }
            JSONObject window = children.getJSONObject(0);
            Rectangle r = screenJson.getObjectRect(window);
            return r;

        }

        return null;
    }
}
