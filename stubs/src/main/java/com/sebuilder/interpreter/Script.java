/*
 * Stand-in for com.sebuilder.interpreter.Script of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). A Selenium Builder script: its steps (or, for a suite, its entries), written back as JSON by toString().
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Script {
    public String type = "script";
    public String seleniumVersion = "2";
    public int formatVersion = 2;
    public List<Step> steps = new ArrayList<Step>();
    public List<SuiteEntry> suiteEntries = new ArrayList<SuiteEntry>();

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("seleniumVersion", seleniumVersion);
        o.put("formatVersion", formatVersion);
        if ("suite".equals(type)) {
            JSONArray a = new JSONArray();
            for (SuiteEntry e : suiteEntries) {
                JSONObject s = new JSONObject();
                s.put("where", e.type);
                s.put("path", e.path);
                a.put(s);
            }
            o.put("scripts", a);
        } else {
            JSONArray a = new JSONArray();
            for (Step s : steps) {
                a.put(s.toJSON());
            }
            o.put("steps", a);
        }
        return o;
    }

    public String toString() {
        return toJSON().toString(4);
    }
}
