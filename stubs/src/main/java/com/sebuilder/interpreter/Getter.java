/*
 * Stand-in for com.sebuilder.interpreter.Getter of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Reads a value from the browser; a boolean getter answers "true" or "false".
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public interface Getter {
    String get(TestRun ctx);

    /** The step parameter the value is compared with, or null for a boolean getter. */
    String cmpParamName();
}
