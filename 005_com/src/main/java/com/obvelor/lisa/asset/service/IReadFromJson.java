package com.obvelor.lisa.asset.service;

import com.obvelor.lisa.test.LisaException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the type model whose configuration can be read from a JSON object (as posted to the
 * program's services).
 */
public interface IReadFromJson {

    /**
     * Takes the configuration from the JSON object; members missing from it leave the
     * configuration as it is.
     */
    void readFromJson(JSONObject jsonObject) throws LisaException, JSONException;
}
