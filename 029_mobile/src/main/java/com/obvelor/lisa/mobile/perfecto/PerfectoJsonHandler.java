/*
 * Adapts the iOS JSON handling to Perfecto screen data. Missing labels and names come back as
 * empty strings instead of null, and visibility is read from an isvisible flag.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.appium.IOSJsonHandler;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * JSON Handler for Perfecto Mobile Cloud
 */

public class PerfectoJsonHandler extends IOSJsonHandler {

    public PerfectoJsonHandler(JSONObject screenJson_) {
        super(screenJson_);
    }

    @Override
    public String getElementLabel(JSONObject jsonObject) {
        String label = super.getElementLabel(jsonObject);
        if (label == null)
            return "";
        return label;
    }

    @Override
    public String getElementName(JSONObject screenElement) {
        String name = super.getElementName(screenElement);
        if (name == null)
            return "";
        return name;
    }

    @Override
    public boolean isVisible(JSONObject jsonObject) {
        try {
            // A missing or non-boolean flag throws JSONException, and the element then counts as
            // visible.
            return jsonObject.getBoolean("isvisible");
        } catch (JSONException ex) {
            // elements without the flag count as visible
        }
        return true;
    }
}
