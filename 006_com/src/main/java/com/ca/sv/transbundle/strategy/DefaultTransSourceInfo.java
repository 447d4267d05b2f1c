/*
 * Minimal source info of type "default" that holds one string. It reports that string wrapped in a
 * JSON object under the "message" key rather than returning it raw.
 */
package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.strategy.rrpair.AbstractTransSourceInfo;

import org.json.JSONObject;

/**
 * default implementation of the TransSourceInfo
 * used just to pass a dummy TransSourceInfo
 */
public class DefaultTransSourceInfo extends AbstractTransSourceInfo {
    private static final String TYPE = "default";

    public static final String MESSAGE = "message";

    private String info;

    public DefaultTransSourceInfo(String info){
        this.info = info;
    }

    @Override
    public String  getType(){
        return TYPE;
    }

    /**
     * This does not round-trip with setInfo: after setInfo("abc") it returns {"message":"abc"}. A
     * null info is dropped by JSONObject.put, which gives "{}".
     */
    @Override
    public String getInfo(){
        return toJson().toString();
    }

    @Override
    public void setInfo(String info){
        this.info = info;
    }

    private JSONObject toJson(){
        JSONObject sourceInfo = new JSONObject();
        sourceInfo.put(MESSAGE, info);

        return sourceInfo;
    }


}
