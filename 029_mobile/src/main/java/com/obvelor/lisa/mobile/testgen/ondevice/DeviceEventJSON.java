/*
 * Wraps an already parsed JSON object as a DeviceEvent and reads fields on demand with json-lib's
 * opt accessors, so a missing key gives an empty string or zero instead of an exception.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * JSON representation of a mobile device event. Expects to have tokens parsed already into a JSONObject.
 */
public class DeviceEventJSON implements DeviceEvent {

    private static String EVENT_KEY = "event";
    private static String MS_KEY = "ms";
    private static String PATH_KEY = "path";
    private static String DATA_KEY = "data";
    private final JSONObject json;
    private final Map<String,Object> params = new HashMap<String,Object>();

    public DeviceEventJSON(JSONObject json) {
       this.json = json;
    }

    public String getName() {
        return json.optString(EVENT_KEY);
    }

    public long getDeltaMs() {
        return json.optLong(MS_KEY);
    }

    public String getPath() {
        return json.optString(PATH_KEY);
    }

    public Object getPayload() {
        Object payload = json.opt(DATA_KEY);
        Object result = jsonToJavaObject(payload);
        return result;
    }

    @Override 
    public Map<String,Object> getParameters() {
        
        // The map is filled on the first call and reused afterwards; an event with no keys is
        // scanned again on each call, which still yields an empty map.
        if( params.isEmpty() ) {
            for(Object key : json.keySet() ) {
                params.put(key.toString(),  jsonToJavaObject(json.get(key)) );
            }
        }
        
        return params;
    }

    private Object jsonToJavaObject(Object jsonObj) {
        Object result = jsonObj;
        // Only arrays are converted, into Java arrays; the generator relies on this when it casts
        // screen size and touch payloads to Object arrays.
        if( jsonObj instanceof JSONArray ) {
            result = JSONArray.toArray((JSONArray) jsonObj);
        }
        return result;
    }
}
