/*
 * Stand-in for com.sebuilder.interpreter.Store of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Keeps a getter's value in the run's variables, under the step's "variable" parameter.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public class Store implements StepType {
    public final Getter getter;

    public Store(Getter getter) {
        this.getter = getter;
    }

    public boolean run(TestRun ctx) {
        ctx.vars().put(ctx.string("variable"), getter.get(ctx));
        return true;
    }
}
