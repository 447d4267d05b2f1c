/*
 * Stand-in for com.sebuilder.interpreter.Step of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). One step of a script: its type, whether it is negated, its text and locator parameters.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Step {
    public StepType type;
    public boolean negated;
    public String name;
    public Map<String, String> stringParams = new HashMap<String, String>();
    public Map<String, Locator> locatorParams = new HashMap<String, Locator>();

    public Step(StepType type) {
        this.type = type;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("type", com.sebuilder.interpreter.factory.StepTypeFactory.nameOf(type));
        if (negated) {
            o.put("negated", true);
        }
        for (Map.Entry<String, String> e : stringParams.entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Locator> e : locatorParams.entrySet()) {
            o.put(e.getKey(), e.getValue().toJSON());
        }
        return o;
    }

    public String toString() {
        return toJSON().toString();
    }
}
