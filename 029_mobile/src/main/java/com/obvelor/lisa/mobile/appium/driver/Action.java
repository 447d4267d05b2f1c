/*
 * Holds one command name and its parameters, and turns them into a map with an action key and,
 * only when any parameter was added, an options key.
 */
package com.obvelor.lisa.mobile.appium.driver;

import java.util.HashMap;
import java.util.Map;

public class Action {

    private final String command;
    private final Map<String, Object> params;
    private static final String ACTION_KEY = "action";
    private static final String OPTIONS_KEY = "options";

    public Action(String command) {
        this.params = new HashMap<>();
        this.command = command;
    }

    /**
     * A repeated key replaces its earlier value; returning this lets calls chain.
     */
    public Action addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public String getCommand() {
        return command;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The options entry refers to the live params map, so parameters added later also show up in
     * the returned map.
     */
    public Map<String, Object> asParameterMap() {
        Map<String, Object> result = new HashMap<>();
        result.put(ACTION_KEY, this.getCommand());
        if (!this.getParams().isEmpty()) {
            result.put(OPTIONS_KEY, this.getParams());
        }
        return result;
    }

}
