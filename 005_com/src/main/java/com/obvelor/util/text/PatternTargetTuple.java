package com.obvelor.util.text;

import java.util.regex.Pattern;

/**
 * Key of the match cache of {@link RegexUtil}: a pattern (its text and flags) with a target text.
 */
final class PatternTargetTuple {

    private final String regex;
    private final int flags;
    private final String target;
    private final int hash;

    PatternTargetTuple(Pattern pattern, String target) {
        this.regex = pattern.pattern();
        this.flags = pattern.flags();
        this.target = target;
        int h = regex.hashCode();
        h = 31 * h + flags;
        h = 31 * h + (target == null ? 0 : target.hashCode());
        this.hash = h;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatternTargetTuple)) {
            return false;
        }
        PatternTargetTuple p = (PatternTargetTuple) o;
        return flags == p.flags && regex.equals(p.regex)
                && (target == null ? p.target == null : target.equals(p.target));
    }
}
