/*
 * Stand-in for com.sebuilder.interpreter.steptype.Print of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Writes the step's "text" to the run's log.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter.steptype;

import com.sebuilder.interpreter.StepType;
import com.sebuilder.interpreter.TestRun;

public class Print implements StepType {
    public boolean run(TestRun ctx) {
        ctx.log().info(ctx.string("text"));
        return true;
    }
}
