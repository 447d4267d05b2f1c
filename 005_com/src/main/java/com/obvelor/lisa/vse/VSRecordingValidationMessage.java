package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message found while validating or running a recording: a type ("INFO", "WARNING", "ERROR"),
 * a category naming the check that raised it, and the message text.
 */
public class VSRecordingValidationMessage implements Serializable, RecordingConfigComponent {
    private static final long serialVersionUID = 1L;

    @NonNls
    public static final String TYPE = "type";
    @NonNls
    public static final String CATEGORY = "category";
    @NonNls
    public static final String MESSAGE = "message";

    private String type;
    private String category;
    private String message;

    public VSRecordingValidationMessage() {
    }

    public VSRecordingValidationMessage(String type, String category, String message) {
        this.type = type;
        this.category = category;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Reads the fields back from the form written by toJsonObject; absent keys leave null.
     */
    public void initialize(JSONObject json) throws JSONException {
        type = json.optString(TYPE, null);
        category = json.optString(CATEGORY, null);
        message = json.optString(MESSAGE, null);
    }

    public JSONObject toJsonObject(boolean suppressTransient) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(TYPE, type);
        json.putOpt(CATEGORY, category);
        json.putOpt(MESSAGE, message);
        return json;
    }

    @Override
    public String toString() {
        return type + " [" + category + "] " + message;
    }
}
