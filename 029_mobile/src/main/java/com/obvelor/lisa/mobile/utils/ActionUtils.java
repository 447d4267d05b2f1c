/*
 * Parses and inspects the text parameters of mobile test actions. parseParams splits a
 * comma-separated list of key=value pairs by working backwards from the end, using lastIndex to
 * find the rightmost key still unfound, so a value may itself contain commas. The XPath helpers
 * recognise values written as xpath(...) or starting with a slash, and getActionXPath pulls the
 * wrapped expression out of a parameter string through stripXPathWrapper.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.annotations.NonNls;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActionUtils {

    @NonNls
    private static final String XPATH_PREFIX = "xpath(";

    @NonNls
    private static final String ASSERTION_PREFIX = "Assert";

    /**
     * Example with params "a=1,b=x,y" and keys a and b: "b=" is rightmost at 4, giving b -> "x,y"
     * and leaving "a=1"; then "a=" at 0 gives a -> "1" and leaves "". Keys absent from params are
     * simply missing from the result.
     */
    public static Map<String, String> parseParams(String params, String... keys) {

        Map<String, String> result = new HashMap<String, String>();

        // keys that have not been found yet
        Set<String> remainingKeys = new HashSet<String>(Arrays.asList(keys));

        String remaining = params;

        int keyIdx = 0;
        // Each found key leaves the set, so every key is matched at most once and the loop ends
        // when no remaining key occurs.
        while ((keyIdx = lastIndex(remaining, remainingKeys)) != -1) {
            String pair = remaining.substring(keyIdx);
            remaining = remaining.substring(0, keyIdx);
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            result.put(key, value);
            remainingKeys.remove(key);
            // Drops the comma that separated the pair just taken from the text before it.
            int comma = remaining.lastIndexOf(',');
            if (comma != -1) {
                remaining = remaining.substring(0, comma);
            } else {
                remaining = "";
            }
        }

        return result;
    }

    public static boolean isXPath(String value) {
        return (value != null) && ((value.startsWith(XPATH_PREFIX) || (value.startsWith("/"))));
    }

    public static boolean isAssertion(String verb) {
        return (verb != null) && (verb.startsWith(ASSERTION_PREFIX));
    }


    /**
     * Example: "xpath(//a)" becomes "//a"; the last character is removed as the closing bracket,
     * and any other input is returned unchanged.
     */
    public static String stripXPathWrapper(String path) {
        String result = path;
        if ((path != null) && (path.startsWith("xpath("))) {
            result = path.substring(XPATH_PREFIX.length(), path.length() - 1);
        }
        return result;
    }

    /**
     * Uses the first "xpath(" and the first ')' after it, so for "id=1,xpath(//b)" the result is
     * "//b"; without a wrapper the result is null.
     */
    public static String getActionXPath(String actionParams) {
        int xpathStart = actionParams.indexOf("xpath(");
        if (xpathStart != -1) {
            int xpathEnd = actionParams.indexOf(')', xpathStart);
            String result = actionParams.substring(xpathStart, xpathEnd + 1);
            result = stripXPathWrapper(result);
            return result;
        }
        return null;
    }

    /**
     * Returns the greatest position of any key followed by '=' in params, or -1 when none occurs
     * or the set is empty.
     */
    private static int lastIndex(String params, Set<String> remainingKeys) {
        int result = -1;
        for (String key : remainingKeys) {
            int newResult = params.lastIndexOf(key + "=");
            if (newResult > result) {
                result = newResult;
            }
        }
        return result;
    }
}
