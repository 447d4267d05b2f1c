/*
 * Stand-in for com.sebuilder.interpreter.factory.ScriptFactory of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Makes scripts and steps from their JSON form.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter.factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sebuilder.interpreter.Locator;
import com.sebuilder.interpreter.Script;
import com.sebuilder.interpreter.Step;

public class ScriptFactory {
    /** Thrown when the JSON read is a suite: it carries the suite's script paths, in order. */
    public static class SuiteException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final List<String> paths;

        public SuiteException(List<String> paths) {
            super("The JSON is a suite of " + paths.size() + " scripts");
            this.paths = paths;
        }

        public List<String> getPaths() {
            return paths;
        }
    }

    private final StepTypeFactory stepTypeFactory = new StepTypeFactory();

    public Script parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        if ("suite".equals(o.optString("type"))) {
            List<String> paths = new ArrayList<String>();
            JSONArray scripts = o.optJSONArray("scripts");
            for (int i = 0; scripts != null && i < scripts.length(); i++) {
                paths.add(scripts.getJSONObject(i).getString("path"));
            }
            throw new SuiteException(paths);
        }
        Script s = new Script();
        s.type = o.optString("type", "script");
        s.seleniumVersion = o.optString("seleniumVersion", s.seleniumVersion);
        s.formatVersion = o.optInt("formatVersion", s.formatVersion);
        JSONArray steps = o.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            s.steps.add(parseStep(steps.getJSONObject(i)));
        }
        return s;
    }

    public Step parseStep(JSONObject o) throws JSONException {
        Step step = new Step(stepTypeFactory.getStepTypeOfName(o.getString("type")));
        step.negated = o.optBoolean("negated", false);
        step.name = o.optString("step_name", null);
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.equals("type") || k.equals("negated") || k.equals("step_name")) {
                continue;
            }
            Object v = o.get(k);
            if (v instanceof JSONObject && ((JSONObject) v).has("type") && ((JSONObject) v).has("value")) {
                JSONObject l = (JSONObject) v;
                step.locatorParams.put(k, new Locator(l.getString("type"), l.getString("value")));
            } else {
                step.stringParams.put(k, String.valueOf(v));
            }
        }
        return step;
    }
}
