/*
 * Stand-in for com.sebuilder.interpreter.StepType of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). What a step does.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public interface StepType {
    /** Runs the current step of the run; true when it succeeded. */
    boolean run(TestRun ctx);
}
