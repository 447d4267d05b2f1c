/*
 * Stand-in for com.sebuilder.interpreter.WaitFor of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Repeats a check until it holds or the wait runs out (the page-load timeout, else 60 s).
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public class WaitFor implements StepType {
    public final Getter getter;

    public WaitFor(Getter getter) {
        this.getter = getter;
    }

    public boolean run(TestRun ctx) {
        long limit = ctx.getLoadTimeout() != null ? ctx.getLoadTimeout().longValue() * 1000L : 60000L;
        long end = System.currentTimeMillis() + limit;
        while (true) {
            try {
                if (Verify.check(getter, ctx)) {
                    return true;
                }
            } catch (org.openqa.selenium.NoSuchElementException e) {
                if (ctx.currentStep().negated) {
                    return true;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
