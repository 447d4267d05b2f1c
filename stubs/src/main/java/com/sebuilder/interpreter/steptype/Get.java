/*
 * Stand-in for com.sebuilder.interpreter.steptype.Get of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Opens the step's "url".
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter.steptype;

import com.sebuilder.interpreter.StepType;
import com.sebuilder.interpreter.TestRun;

public class Get implements StepType {
    public boolean run(TestRun ctx) {
        ctx.driver().get(ctx.string("url"));
        return true;
    }
}
