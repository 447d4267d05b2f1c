/*
 * Stand-in for com.sebuilder.interpreter.Assert of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Checks like Verify; a failed check stops the script.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public class Assert implements StepType {
    public final Getter getter;

    public Assert(Getter getter) {
        this.getter = getter;
    }

    public boolean run(TestRun ctx) {
        return Verify.check(getter, ctx);
    }
}
