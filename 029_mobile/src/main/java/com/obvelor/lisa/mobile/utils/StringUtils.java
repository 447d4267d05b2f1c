/*
 * Static helpers for null-tolerant string comparison and matching, version ordering and
 * truncation, small text layouts, and splitting and joining. Many methods treat a null argument as
 * a value rather than failing: comparisons put null first, predicates return false and joins
 * return the empty string. Several methods build on one another. spaces uses repeat and is used by
 * format, parseCsv hands its rows to toArrays, and the comma-list methods delegate to the array
 * toString. truncateVersion escapes its separator with toRegexSafe before splitting.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("javadoc")
public class StringUtils {
    @NonNls
    public static final String EMPTY_STRING = "";
    @NonNls
    public static final String SPACE_STRING = " ";
    public static final char SPACE_CHAR = ' ';
    @NonNls
    public static final String COMMA_SEPARATOR_STRING = ", ";
    @NonNls
    public static final String DOT_STRING = ".";
    @NonNls
    public static final String DOT_REGEX = "\\.";
    @NonNls
    public static final String NEWLINE_STRING = "\n";
    @NonNls
    public static final String NEWLINE_REGEX = "\\n";
    /**
     * With matches() the pattern accepts the whole input only when every character is whitespace,
     * so the empty string also counts as whitespace.
     */
    public static final Pattern WHITESPACE_REGEX = Pattern.compile("\\s*");
    public static final char DOT_CHAR = '.';
    /**
     * Every character in this table gets a backslash in front of it in toRegexSafe; characters
     * outside it are copied as they are.
     */
    public static final char[] ESCAPED_IN_REGEX = { '<', '(', '[', '{', '\\', '^', '-', '=', '$', '!', '|', ']', '}',
            ')', '?', '*', '+', '.', '>' };

    /**
     * Orders null before any non-null string and treats two nulls as equal; two non-null strings
     * get String.compareTo's result.
     */
    public static int compare(final String str1, final String str2) {
        if (str1 == null && str2 == null) {
            return 0;
        }
        if (str1 == null) {
            return -1;
        }
        if (str2 == null) {
            return 1;
        }
        return str1.compareTo(str2);
    }

    /**
     * Same null ordering as compare, with case-insensitive ordering of two non-null strings.
     */
    public static int compareIgnoreCase(final String str1, final String str2) {
        if (str1 == null && str2 == null) {
            return 0;
        }
        if (str1 == null) {
            return -1;
        }
        if (str2 == null) {
            return 1;
        }
        return str1.compareToIgnoreCase(str2);
    }

    /**
     * Compares dot-separated segments as numbers when both are digits, else as text, so "10" sorts
     * after "9". When all shared segments match, the version with more segments is greater, so
     * "1.2" against "1.2.3" gives -1, while "1.2.3" against "1.2" gives 1.
     */
    public static int compareVersions(final String version1, final String version2) {
        if (version1 == null && version2 == null) {
            return 0;
        }
        if (version1 == null) {
            return -1;
        }
        if (version2 == null) {
            return 1;
        }
        // A null version sorts first. Numeric segments are compared by value, others lexically.
        final String[] version1Segments = version1.split("\\.");
        // split drops trailing empty segments, so "1.2." is read as the two segments of "1.2" and
        // the two compare equal.
        final String[] version2Segments = version2.split("\\.");
        for (int i = 0; i < version1Segments.length; i++) {
            if (i >= version2Segments.length) {
                return 1;
            }
            final String s1 = version1Segments[i];
            final String s2 = version2Segments[i];
            // BigInteger keeps digit runs longer than a long exact, and "01" equals "1" by value;
            // a mixed segment such as "2a" against "10" falls back to text order, where "10" sorts
            // first.
            final int result = s1.matches("\\d+") && s2.matches("\\d+")
                    ? new java.math.BigInteger(s1).compareTo(new java.math.BigInteger(s2)) : s1.compareTo(s2);
            if (result != 0) {
                return result;
            }
        }
        return version1Segments.length < version2Segments.length ? -1 : 0;
    }

    /**
     * Tests a single substring through containsAny, so a null string or a null substring gives
     * false.
     */
    public static boolean contains(final String str, final String substr) {
        return containsAny(str, substr);
    }

    /**
     * True as soon as one candidate occurs in str; a null or empty candidate list gives false.
     */
    public static boolean containsAny(final String str, final String... substr) {
        if (str == null || substr == null || substr.length == 0) {
            return false;
        }
        for (final String s : substr) {
            if (str.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-cases both strings before the substring test, so "Hello World" contains "WORLD";
     * either argument null gives false.
     */
    public static boolean containsIgnoreCase(final String str1, final String str2) {
        if (str1 == null || str2 == null) {
            return false;
        }
        return str1.toLowerCase().contains(str2.toLowerCase());
    }

    /**
     * True on the first suffix that s ends with; a null s, or a null or empty suffix list, gives
     * false.
     */
    public static boolean endsWithOneOf(final String s, final String... suffixes) {
        if (s == null) {
            return false;
        }
        if (suffixes == null || suffixes.length == 0) {
            return false;
        }
        for (final String suffix : suffixes) {
            if (s.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls are equal and a null str1 with a non-null str2 is not; a null str2 alone also
     * gives false because equals(null) is false.
     */
    public static boolean equal(final String str1, final String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 == null) {
            return false;
        }
        return str1.equals(str2);
    }

    /**
     * Compares lower-cased copies, so "ABC" equals "abc"; a single null gives false, two nulls
     * give true.
     */
    public static boolean equalIgnoreCase(final String str1, final String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 == null || str2 == null) {
            return false;
        }
        return str1.toLowerCase().equals(str2.toLowerCase());
    }

    /**
     * Uses equal for each candidate, so a null s matches a null entry in strings.
     */
    public static boolean equalToOneOf(final String s, final String... strings) {
        for (final String other : strings) {
            if (equal(s, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out two-column rows. The first cell is padded with spaces to the width of the longest
     * first cell, then columnSeparator and the second cell follow, and cells after the second are
     * ignored. For [["a","1"],["abc","2"]] with ": " the widest label is 3, giving "a  : 1" and
     * "abc: 2".
     */
    public static String[] format(final String[][] table, final String columnSeparator) {
        int labelWidth = 0;
        // The first pass only measures label widths, so the second pass can pad every row to the
        // same column.
        for (int r = 0; r < table.length; r += 1) {
            if (table[r].length > 0) {
                labelWidth = Math.max(labelWidth, table[r][0].length());
            }
        }

        final String[] result = new String[table.length];

        for (int r = 0; r < table.length; r += 1) {
            if (table[r].length > 0) {
                result[r] = table[r][0] + spaces(labelWidth - table[r][0].length()) + columnSeparator;
            }
            if (table[r].length > 1) {
                result[r] += table[r][1];
            }
        }
        return result;
    }

    /**
     * Returns name unchanged when either argument is empty. Otherwise "pkg" and "Foo" become
     * "pkg.Foo", and "pkg" and ".Foo" become "pkg.Foo". A name starting with a dot is appended to
     * the package; any other name containing a dot is treated as already qualified.
     */
    public static String getAndroidQualifiedName(String _package, String name) {
        if (isEmpty(_package) || isEmpty(name)) {
            return name;
        }
        // generate fully qualified names
        while (_package.endsWith(".")) {
            // Trailing dots are stripped first so that "pkg." with "Foo" yields "pkg.Foo" and not
            // "pkg..Foo".
            _package = _package.substring(0, _package.length() - 1);
        }
        if (!name.contains(".")) {
            name = _package + "." + name;
        } else if (name.charAt(0) == '.') {
            name = _package + name;
        }
        return name;
    }

    /**
     * Scans in order, skips null or empty entries, and returns the rest of the first entry that
     * starts with prefix. For prefix "id=" and ["", "id=7", "id=8"] it returns "7". It returns
     * null when nothing matches and "" when an entry equals the prefix exactly.
     */
    public static String getPrefixedValue(final String prefix, final String[] prefixedValues) {
        for (final String s : prefixedValues) {
            if (isEmpty(s)) {
                continue;
            }
            if (s.startsWith(prefix)) {
                return s.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * Splits line by the regex and returns the segment at index, or null when there are fewer
     * segments. "a,b,c" with "," and 2 gives "c", and index 3 gives null. Because split drops
     * trailing empty strings, "a,b," has only two segments.
     */
    public static String getSegment(final String line, final String regex, final int index) {
        final String[] segments = line.split(regex);
        if (segments.length > index) {
            return segments[index];
        }
        return null;
    }

    /**
     * True for null and for the zero-length string only; a string of spaces is not empty.
     */
    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Checks host-name syntax. The name may have at most 255 characters and no trailing dot. Each
     * dot-separated label must be 1 to 63 letters, digits or hyphens and must not begin or end
     * with a hyphen. "my-host.example" passes; "a..b" and ".a" fail because they yield an empty
     * label.
     */
    public static boolean isHostName(final String name) {
        if (isEmpty(name)) {
            return false;
        }
        if (name.length() > 255) {
            return false;
        }
        if (name.endsWith(".")) {
            return false;
        }
        final String[] labels = name.split("\\.");
        if (labels.length == 0) {
            return false;
        }
        final Pattern pattern = Pattern.compile("[-a-zA-Z0-9]+");
        for (final String label : labels) {
            if (label.length() == 0 || label.length() > 63) {
                return false;
            }
            if (label.startsWith("-") || label.endsWith("-")) {
                return false;
            }
            if (!pattern.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relies on WHITESPACE_REGEX, so both "" and a string of tabs and spaces return true.
     */
    public static boolean isWhitespace(final String s) {
        return WHITESPACE_REGEX.matcher(s).matches();
    }

    /**
     * Turns each line into one row. The line is split with regexFieldDelimiter, and one leading
     * valuePrefix and one trailing valueSuffix are removed from each field. With delimiter "," and
     * a double quote as prefix and suffix, the line "a","b" gives the row [a, b]. Rows keep line
     * order and may differ in length.
     */
    public static String[][] parseCsv(final String[] lines, final String regexFieldDelimiter, final String valuePrefix,
            final String valueSuffix) {
        final List<List<String>> table = new ArrayList<List<String>>();
        for (final String line : lines) {
            final List<String> row = new ArrayList<String>();
            table.add(row);
            final String[] fields = line.split(regexFieldDelimiter);
            for (String value : fields) {
                if (value == null) {
                    break;
                }
                if (value.startsWith(valuePrefix)) {
                    value = value.substring(valuePrefix.length());
                }
                if (value.endsWith(valueSuffix)) {
                    value = value.substring(0, value.length() - valueSuffix.length());
                }
                row.add(value);
            }
        }
        return toArrays(table);
    }

    /**
     * @return false if any array element does not match the corresponding list element, else true
     */
    public static boolean pathEqualTo(final String[] path, final String... segments) {
        // Needs equal lengths and equal elements in order, so two empty arrays are equal; a null
        // on either side gives false.
        if (segments == null) {
            return false;
        }
        if (path == null || path.length != segments.length) {
            return false;
        }
        for (int i = 0; i < path.length; i += 1) {
            if (!path[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies every character except c, so every occurrence is removed: remove("a-b-c", '-') gives
     * "abc".
     */
    public static String remove(final String s, final char c) {
        final StringBuffer sb = new StringBuffer();
        for (final char sc : s.toCharArray()) {
            if (sc != c) {
                sb.append(sc);
            }
        }
        return sb.toString();
    }

    /**
     * A zero or negative count gives the empty string; repeat('x', 3) gives "xxx".
     */
    public static String repeat(final char c, final int count) {
        if (count <= 0) {
            return EMPTY_STRING;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i += 1) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @return false if array is shorter than list, else false if any array element does not match the corresponding
     *         list element, else true
     */
    public static boolean segmentsStartWith(final String[] path, final String... segments) {
        // Prefix test on path segments: ["a","b","c"] starts with ("a","b") but not with ("b"). An
        // empty segment list gives false, unlike pathEqualTo, where two empty arrays match.
        if (path == null || segments == null) {
            return false;
        }
        if (segments.length == 0) {
            return false;
        }
        if (path.length < segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i += 1) {
            if (!path[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    public static String spaces(final int count) {
        return repeat(SPACE_CHAR, count);
    }

    /**
     * Collects only the text between open and close and drops characters outside any pair, so
     * "x(ab)y(cd)" with '(' and ')' gives ["ab", "cd"]. An open character inside a pair is kept as
     * text and the first close ends the pair, so "(a(b)c)" gives ["a(b"]. An empty pair adds
     * nothing. An unclosed pair still returns its text through the final flush, so "x(ab" gives
     * ["ab"].
     */
    public static String[] splitParentheses(final String s, final char open, final char close) {
        final List<String> out = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        boolean inParenthesis = false;
        for (final char c : s.toCharArray()) {
            if (c == open && !inParenthesis) {
                inParenthesis = true;
                if (sb.length() > 0) {
                    out.add(sb.toString());
                    sb = new StringBuffer();
                }
            } else if (c == close && inParenthesis) {
                inParenthesis = false;
                if (sb.length() > 0) {
                    out.add(sb.toString());
                    sb = new StringBuffer();
                }
            } else if (inParenthesis) {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            out.add(sb.toString());
        }
        return out.toArray(new String[0]);
    }

    /**
     * True on the first prefix that s starts with; a null s, or a null or empty prefix list, gives
     * false.
     */
    public static boolean startsWithOneOf(final String s, final String... prefixes) {
        if (s == null) {
            return false;
        }
        if (prefixes == null || prefixes.length == 0) {
            return false;
        }
        for (final String prefix : prefixes) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches str against each constant's name ignoring case, so "red" finds RED. A null str or no
     * match ends in an IllegalArgumentException without a message.
     */
    public static <E extends Enum<E>> E stringToEnumIgnoreCase(final String str, final E[] values) {
        if (str != null) {
            for (final E value : values) {
                if (str.equalsIgnoreCase(value.name())) {
                    return value;
                }
            }
        }

        throw new IllegalArgumentException();
    }

    /**
     * Converts each row list to an array, keeping row order. Rows keep their own lengths, so the
     * result may be jagged.
     */
    public static String[][] toArrays(final List<List<String>> table) {
        final String[][] result = new String[table.size()][];
        for (int i = 0; i < table.size(); i += 1) {
            result[i] = table.get(i).toArray(new String[0]);
        }
        return result;
    }

    /**
     * A null or empty collection gives ""; otherwise the array toString joins the elements with ",
     * ".
     */
    public static <T> String toCommaSeparatedList(final Collection<T> list) {
        if (list == null || list.size() == 0) {
            return EMPTY_STRING;
        }
        return toCommaSeparatedList(list.toArray());
    }

    public static <T> String toCommaSeparatedList(final T[] array) {
        return toString(array, COMMA_SEPARATOR_STRING);
    }

    /**
     * Trims each line and joins the lines with one space, so " a \n b " gives "a b", and a \r
     * before each \n is removed by trim. A blank line in the middle still adds its separator, so
     * "a\n\nb" gives "a  b" with two spaces.
     */
    public static String toOneLine(final String text) {
        if (isEmpty(text)) {
            return EMPTY_STRING;
        }
        final String[] lines = text.split("\\n");
        final StringBuffer sb = new StringBuffer();
        for (final String line : lines) {
            if (sb.length() > 0) {
                sb.append(SPACE_CHAR);
            }
            sb.append(line.trim());
        }
        return sb.toString();
    }

    /**
     * @param str
     *            a String
     * @return a version of <code>str</code> that can safely be passed as a parameter to
     *         {@link String#split(String)}
     */
    public static String toRegexSafe(final String str) {
        if (str == null) {
            return EMPTY_STRING;
        }
        final StringBuilder sb = new StringBuilder();
        // Each character found in ESCAPED_IN_REGEX gets one backslash before it, so 1.2 becomes
        // 1\.2 and a split on it matches a literal dot.
        for (final char c : str.toCharArray()) {
            for (final char e : ESCAPED_IN_REGEX) {
                if (c == e) {
                    sb.append("\\");
                    break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A null or empty collection gives ""; a null or empty separator becomes a single space before
     * the array overload runs.
     */
    public static <T> String toString(final Collection<T> list, String separator) {
        if (list == null || list.size() == 0) {
            return EMPTY_STRING;
        }
        if (isEmpty(separator)) {
            separator = SPACE_STRING;
        }
        return toString(list.toArray(), separator);
    }

    /**
     * Joins the elements' toString values with separator between each pair. A null element adds no
     * text but keeps its separators, so [a, null, b] with ", " gives "a, , b".
     */
    public static <T> String toString(final T[] array, String separator) {
        if (array == null || array.length == 0) {
            return EMPTY_STRING;
        }
        if (isEmpty(separator)) {
            separator = SPACE_STRING;
        }
        final StringBuffer sb = new StringBuffer();
        // count is zero only for the first element, which keeps a separator from being written
        // before it.
        int count = 0;
        for (final T s : array) {
            if (count > 0) {
                sb.append(separator);
            }
            if (s != null) {
                sb.append(s.toString());
            }
            count += 1;
        }
        return sb.toString();
    }

    /**
     * Uses "." as the separator.
     */
    public static String truncateVersion(final String version, final int maxCategories) {
        return truncateVersion(version, DOT_STRING, maxCategories);
    }

    public static String truncateVersion(final String version, final String separator, final int maxCategories) {
        AssertUtils.assertArgument(!isEmpty(version), "The version parameter cannot be empty");
        AssertUtils.assertArgument(!isEmpty(separator), "The separator parameter cannot be empty");
        AssertUtils.assertArgument(maxCategories > 0, "The maxCategories parameter cannot be less than 1");
        String result = version;
        if (!isEmpty(version) && version.indexOf(separator) >= 0) {
            // The separator is escaped first because split takes a regex; a bare "." would match
            // every character.
            final String[] categories = version.split(StringUtils.toRegexSafe(separator));
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < Math.min(maxCategories, categories.length); i += 1) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(categories[i]);
            }
            result = sb.toString();
        }
        return result;
    }
}
