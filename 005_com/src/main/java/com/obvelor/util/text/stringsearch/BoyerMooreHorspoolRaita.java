package com.obvelor.util.text.stringsearch;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds a pattern in a text with the Boyer-Moore-Horspool-Raita search: the pattern's last,
 * first and middle characters are compared before the rest, and the shift comes from the text
 * character under the pattern's end.
 */
public class BoyerMooreHorspoolRaita {

    /**
     * @return the index of the first occurrence of the pattern in the text, or -1
     */
    public int searchString(String text, String pattern) {
        int m = pattern.length();
        int n = text.length();
        if (m == 0)
            return 0;
        Map<Character, Integer> shift = new HashMap<Character, Integer>();
        for (int i = 0; i < m - 1; i++)
            shift.put(pattern.charAt(i), m - 1 - i);
        char first = pattern.charAt(0);
        char middle = pattern.charAt(m / 2);
        char last = pattern.charAt(m - 1);
        int pos = 0;
        while (pos <= n - m) {
            char c = text.charAt(pos + m - 1);
            if (c == last && text.charAt(pos) == first && text.charAt(pos + m / 2) == middle
                    && text.regionMatches(pos + 1, pattern, 1, m - 2 < 0 ? 0 : m - 2)) {
                return pos;
            }
            Integer s = shift.get(c);
            pos += s == null ? m : s;
        }
        return -1;
    }
}
