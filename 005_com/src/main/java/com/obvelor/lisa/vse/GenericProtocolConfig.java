/*
 * Holds three transport settings that initConfig reads from JSON and getConfigProperties writes
 * back under the same keys. isRecordable gates recording on all three being set, and getResource
 * builds a short label from them.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple configuration parameters for generic protocol transports
 */
public class GenericProtocolConfig extends TransportProtocolConfig {
    @NonNls
    public static final String PROTOCOL_NAME = "GENERIC_PROTO";
    public static final String PROTOCOL_VERSION = "1.1";

    private static final String PARAM_1 = "param1";
    private static final String PARAM_2 = "param2";
    private static final String PARAM_3 = "param3";

    private String param1;
    private String param2;
    private int param3;

    public GenericProtocolConfig() {
        super();
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public int getParam3() {
        return param3;
    }

    public void setParam3(int param3) {
        this.param3 = param3;
    }

    @Override
    protected JSONObject getConfigProperties(boolean isImage, String version) throws JSONException {
        return new JSONObject().put(PARAM_1, param1).put(PARAM_2, param2).put(PARAM_3, param3);
    }

    @Override
    public void initConfig(JSONObject config, VSRecordingDetails details) throws JSONException {
        if (config == null) {
            return;
        }

        // Only keys that are present change a field; the others keep their current values. getInt
        // throws JSONException when param3 cannot be read as a number.
        if (config.has(PARAM_1)) {
            setParam1(config.getString(PARAM_1));
        }
        if (config.has(PARAM_2)) {
            setParam2(config.getString(PARAM_2));
        }
        if (config.has(PARAM_3)) {
            setParam3(config.getInt(PARAM_3));
        }
    }

    @Override
    public boolean isRecordable() {
        // param3 defaults to 0, so a config without a positive param3 is never recordable.
        return param1 != null && param2 != null && param3 > 0;
    }

    @Override
    public String getResource() {
        // For example, param1 "h", param3 8080 and param2 "t" give "h : 8080 -> t"; a null string
        // prints as "null".
        return param1 + " : " + param3 + " -> " + param2;
    }
}
