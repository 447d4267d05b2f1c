/*
 * Matches names against masks made of literal text, '*' and '?'. matches splits the mask into
 * tokens kept in static fields, and matchFrom then walks the name against those tokens
 * recursively. Because the tokens are static, matchFrom works on the mask of the latest matches
 * call, so calls must not overlap.
 */
package com.garvarix.asc.filechooser;

import java.util.Vector;

import unnamed.StringLookup;

/**
 * Tests whether a file name matches a given mask pattern.
 * The pattern is split into literal parts, '*' and '?' tokens;
 * literal parts are compared ignoring case.
 */
class FileNameMatcher {
    /**
     * Splits the mask into tokens, then matches from the first token. An empty mask gives no
     * tokens and never matches. Example: "a**b?c" becomes a, *, b, ?, c, because a '*' that
     * follows a '*' token is dropped.
     */
    public static boolean matches(String name, String pattern) {
        patternTokenBuffer.removeAllElements();
        while (pattern.length() > 0) {
            int tokenEnd = 0;
            boolean foundSep = false;
            while (tokenEnd < pattern.length()) {
                if ((pattern.charAt(tokenEnd) == '*') ||
                    (pattern.charAt(tokenEnd) == '?')) {
                    foundSep = true;
                    break;
                }
                tokenEnd++;
            }
            if (foundSep) {
                boolean common;
                if (tokenEnd > 0) {
                    patternTokenBuffer.add(
                        pattern.substring(0, tokenEnd));
                    pattern = pattern.substring(tokenEnd);
                    common = false;
                }
                else {
                    String token = null;
                    if (patternTokenBuffer.size() > 0) {
                        token = (String)
                            patternTokenBuffer.lastElement();
                    }
                    // consecutive '*' collapse into one token
                    common = ((token != null) &&
                              (token.length() == 1) &&
                              (token.charAt(0) == '*') &&
                              (pattern.charAt(0) == '*'));
                    if (!common) {
                        patternTokenBuffer.add(
                            pattern.substring(0, 1));
                    }
                    pattern = pattern.substring(1);
                }
            }
            else {
                patternTokenBuffer.add(pattern.substring(
                    0, pattern.length()));
                break;
            }
        }
        // Passing an empty array lets toArray allocate a String array of the right size.
        patternTokens = new String[0];
        patternTokens =(String[]) patternTokenBuffer.toArray(patternTokens);
        return ((patternTokens.length > 0) && matchFrom(name, 0));
    }

    /**
     * Checks the name against the tokens from index match onward. A final '*' accepts any rest, a
     * final '?' exactly one character, and a final literal the whole rest, ignoring case. A middle
     * '?' consumes one character and a middle literal must prefix the rest. A middle '*' tries
     * each suffix from index 0, so it absorbs zero or more characters but leaves at least one for
     * the tokens after it. Example: "t*" matches both "t" and "txt", because after the literal "t"
     * the final '*' accepts the rest, "" or "xt".
     */
    private static boolean matchFrom(String name, int match) {
        if (match == patternTokens.length-1) {
            if (patternTokens[match].charAt(0) == '*') return true;
            if (patternTokens[match].charAt(0) == '?') {
                if (name.length() == 1) return true;
                else return false;
            }
            return
                name.toUpperCase().
                equals(patternTokens[match].toUpperCase());
        }
        // A name equal to the looked-up string fails here whenever tokens remain after the current
        // one.
        if (StringLookup.lookup("").equals(name)) return false;
        if (patternTokens[match].charAt(0) == '?') {
            return matchFrom(name.substring(1), match+1);
        }
        else if (patternTokens[match].charAt(0) == '*') {
            for (int i = 0; i < name.length(); i++) {
                if (matchFrom(name.substring(i), match+1)) return true;
            }
            return false;
        }
        else {
            if (name.toUpperCase().
                startsWith(patternTokens[match].toUpperCase())) {
                return matchFrom
                    (name.substring(
                        patternTokens[match].length()), match+1);
            } else return false;
        }
    }

    /**
     * Token array of the latest matches call, rebuilt each time from patternTokenBuffer.
     */
    private static String[] patternTokens;
    private static Vector patternTokenBuffer = new Vector();
}
