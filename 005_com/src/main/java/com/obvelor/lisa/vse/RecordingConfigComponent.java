package com.obvelor.lisa.vse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * handles some json processing of keystore config
 */
public interface RecordingConfigComponent {
    /**
     * The flag is named suppressTransient in KeystoreConfig, where true leaves the saved hash out.
     */
    JSONObject toJsonObject(boolean isImage) throws JSONException;
}
