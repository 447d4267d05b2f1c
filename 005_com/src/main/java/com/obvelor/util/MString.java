package com.obvelor.util;

/**
 * Text with searches that ignore case.
 */
public class MString {

    private final String s;

    public MString(String s) {
        this.s = s == null ? "" : s;
    }

    /**
     * @return the index of the first occurrence of str, compared without case, or -1
     */
    public int indexOfIgnoreCase(String str) {
        int n = str.length();
        for (int i = 0; i + n <= s.length(); i++) {
            if (s.regionMatches(true, i, str, 0, n))
                return i;
        }
        return -1;
    }

    public boolean startsWith(String prefix) {
        return s.startsWith(prefix);
    }

    @Override
    public String toString() {
        return s;
    }
}
