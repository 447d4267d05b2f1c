/*
 * Variant of the iOS handler that reads visibility from "isvisible" and turns null names and
 * labels into empty strings.
 */
package com.obvelor.lisa.mobile.appium;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class PerfectoJsonHandler extends IOSJsonHandler {

    public PerfectoJsonHandler(JSONObject rootJson_) {
        super(rootJson_);
    }

    @Override
    public boolean isVisible(JSONObject jsonObject) {
        try {
            // Missing or non-boolean "isvisible" counts as visible, as in the parent handler.
            return jsonObject.getBoolean("isvisible");
        } catch (JSONException ex) {
        }
        return true;
    }

    @Override
    public String getElementName(JSONObject screenElement) {
        String name = super.getElementName(screenElement);
        // Callers get "" rather than null; getElementLabel below does the same.
        if (name == null)
            return "";
        return name;
    }

    @Override
    public String getElementLabel(JSONObject jsonObject) {

        String label = super.getElementLabel(jsonObject);
        if (label == null)
            return "";
        return label;
    }
}
