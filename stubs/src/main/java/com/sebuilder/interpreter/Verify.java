/*
 * Stand-in for com.sebuilder.interpreter.Verify of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Checks a getter's value against the step's parameter (or its truth); a failed check is reported
 * as a failed step, and the script goes on.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

public class Verify implements StepType {
    public final Getter getter;

    public Verify(Getter getter) {
        this.getter = getter;
    }

    public boolean run(TestRun ctx) {
        return check(getter, ctx);
    }

    static boolean check(Getter getter, TestRun ctx) {
        String got = getter.get(ctx);
        boolean ok;
        if (getter.cmpParamName() == null) {
            ok = Boolean.parseBoolean(got);
        } else {
            ok = matches(ctx.string(getter.cmpParamName()), got);
        }
        return ok != ctx.currentStep().negated;
    }

    /** exact:, regexp: and glob: prefixes; without one, a glob where * is any text and ? one character. */
    static boolean matches(String pattern, String value) {
        if (value == null) {
            return pattern == null;
        }
        if (pattern == null) {
            return false;
        }
        if (pattern.startsWith("exact:")) {
            return value.equals(pattern.substring(6));
        }
        if (pattern.startsWith("regexp:")) {
            return java.util.regex.Pattern.compile(pattern.substring(7), java.util.regex.Pattern.DOTALL).matcher(value).find();
        }
        String glob = pattern.startsWith("glob:") ? pattern.substring(5) : pattern;
        StringBuilder re = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(value).matches();
    }
}
