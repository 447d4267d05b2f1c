/*
 * Stand-in for com.sebuilder.interpreter.IO of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Reads a script from its JSON text; a suite ends in ScriptFactory.SuiteException with its paths.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

import java.io.IOException;

import org.json.JSONException;

import com.sebuilder.interpreter.factory.ScriptFactory;

public class IO {
    private IO() {
    }

    public static Script read(String json) throws IOException, JSONException {
        return new ScriptFactory().parse(json);
    }
}
