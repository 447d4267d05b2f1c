package com.obvelor.lisa.mobile.utils.strings;

/**
 * The Levenshtein (edit) distance of two strings: the fewest single-character insertions,
 * deletions and substitutions that turn one into the other. A null string counts as empty.
 */
public class LevenshteinDistance {

    public static final LevenshteinDistance INSTANCE = new LevenshteinDistance();

    public int distance(final String first, final String second) {
        final String s = first == null ? "" : first;
        final String t = second == null ? "" : second;
        int[] previous = new int[t.length() + 1];
        int[] row = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            row[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                final int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                row[j] = Math.min(Math.min(row[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            final int[] swap = previous;
            previous = row;
            row = swap;
        }
        return previous[t.length()];
    }
}
