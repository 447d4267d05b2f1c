/*
 * Stand-in for com.sebuilder.interpreter.SuiteEntry of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). One script of a suite: where it comes from ("local") and its path.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public class SuiteEntry {
    public final String type;
    public final String path;

    public SuiteEntry(String type, String path) {
        this.type = type;
        this.path = path;
    }
}
