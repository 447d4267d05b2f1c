package com.obvelor.util.tagging;

/**
 * Group tags of virtual services: words of letters, digits, '.', '-' and '_'.
 */
public final class TaggingUtils {

    private TaggingUtils() {
    }

    public static boolean isValid(String tag) {
        if (tag == null || tag.isEmpty())
            return false;
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_')
                return false;
        }
        return true;
    }
}
