/*
 * Parses a small filter language into a linked structure of terms and tests LisaJSON entries
 * against it. A term compares a dotted key with a value using one of six operators, and may carry
 * a child holding the operands of a parenthesised group, plus one successor joined by AND ('+') or
 * OR ('|'). The constructor scans the text once, builds successors and children by recursing on
 * the rest of the string, and uses each nested term's queryLength to skip the characters it
 * consumed. matches picks a string, boolean or number comparison from the JSON value's type, and
 * getTerms lists every term of the structure.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class Term implements Serializable {
    // region Attributes
    private String key;
    private String value;
    /**
     * Null when the parsed operator text is none of the six constants.
     */
    private Comparator comparator;
    /**
     * For a parenthesised group split by '|' or '+', holds the first operand with its successor
     * chain; the group's own key and value then only pass the emptiness check in matches.
     */
    private Term child;
    private Term or;
    private Term and;
    /**
     * Index, in the text this term was parsed from, of the last character it consumed; callers add
     * it to skip past a nested term.
     */
    private int queryLength;

    public static final String COMPARATOR_EQUALS = "=";
    public static final String COMPARATOR_LESS_THAN = "<";
    public static final String COMPARATOR_GREATER_THAN = ">";
    public static final String COMPARATOR_LESS_EQUAL = "<=";
    /**
     * Greater-or-equal is written "=>"; the parser adds a second operator character only when it
     * is '=' or '>'.
     */
    public static final String COMPARATOR_GREATER_EQUAL = "=>";
    public static final String COMPARATOR_NOT_EQUAL = "!=";

    public String overflow = null;

    // endregion

    // region getters and setters
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Term getChild() {
        return child;
    }

    public Term getOr() {
        return or;
    }

    public Term getAnd() {
        return and;
    }
    // endregion
    //region Set attributes
    // region Constructor
    public Term(String query) {
        boolean isRoot = false;
        boolean isKey = true;
        boolean isValue = false;
        boolean isString = false;

        StringBuilder key = new StringBuilder();
        StringBuilder comparator = new StringBuilder();
        StringBuilder value = new StringBuilder();

        for (int i = 0; i < query.length(); i++) {

            char q = query.charAt(i);

            if (isKey) {
                 if (q == '(') {
                    isRoot = true;
                } else if (q == '|') {
                     // An operator while still reading a key makes this term a carrier: all text
                     // after the operator becomes its successor.
                     i += setOr(query, i);
                } else if (q == '+') {
                     i += setAnd(query, i);
               } else if (q == '=' | q == '<' | q == '>' | q == '!'){
                    isKey = false;
                    comparator.append(q);
                    char next = query.charAt(i+1);
                    if (next == '=' || next == '>') {
                        comparator.append(next);
                        i++;
                    }
                    setKey(key.toString());
                    setComparator(comparator.toString());
                    isValue = true;
                } else if(q == ')') {
                     return;
                } else {
                     key.append(q);
                }
            } else if (isValue) {
                // Double quotes toggle string mode and are not kept; inside quotes '|', '+' and
                // ')' are plain value characters.
                if (q == '\"' && !isString) {
                    isString = true;
                } else if (q == '\"' && isString) {
                    isString = false;
                } else if (q == '\\' && isString && i + 1 < query.length()) {
                    value.append('\\');
                    value.append(StringEscapeUtils.escapeJava(String.valueOf(query.charAt(++i))));
                } else if ((q == '|' || q == '+') && !isString && !hasChild()) {
                    // For "(a=1|a=2)", at '|' the value 1 is stored and the child is parsed from
                    // "|a=2)", whose key state hands "a=2)" to setOr; the child then gets a, = and
                    // 1 copied in, giving a=1 OR a=2. Its length 3 moves i so the next character
                    // read is the closing ')'.
                    if (isRoot) {
                        setValue(value.toString());
                        i += setChild(query, key.toString(), comparator.toString(), value.toString(), i);
                    } else if (q == '|') {
                        i += setOr(query, i);
                    } else {
                        i += setAnd(query, i);
                    }
                } else if (q == ')' && !isString) {
                    setValue(value.toString());
                    isValue = false;
                    setQueryLength(i);
                    // A plain term ends at its ')' so the caller can resume after it; a group
                    // keeps scanning for a following '|' or '+'.
                    if (!isRoot) {
                        return;
                    }
                } else {
                    value.append(q);
                }
            } else if (isRoot) {
                if (q == '|') {
                    // The extra 1 steps past the successor's last character, since its text began
                    // one after the operator: in "(a=1)+(b=2)" the successor "(b=2)" has length 4
                    // at i 5, so i becomes 10 and the loop ends at 11.
                    i += setOr(query, i) + 1;
                } else if (q == '+') {
                    i += setAnd(query, i) + 1;
                }
            }
        }
    }

    /**
     * Parses everything after the operator as the successor, which stops at its own ')', and
     * returns how far it reached so the caller skips it; setOr works the same way.
     */
    private int setAnd(String query, int i) {
        and = new Term(query.substring(i + 1, query.length()));
        setQueryLength(i + and.getQueryLength());
        return and.getQueryLength();
    }

    private int setOr(String query, int i) {
        or = new Term(query.substring(i + 1, query.length()));
        setQueryLength(i + or.getQueryLength());
        return or.getQueryLength();
    }

    /**
     * Parses from the operator itself, not after it, so the child's key state turns the rest into
     * its successor; the outer key, operator and value are then copied onto the child as its first
     * operand.
     */
    private int setChild(String query, String key, String comparator, String value, int i) {
        child = new Term(query.substring(i, query.length()));
        child.setKey(key);
        child.setComparator(comparator);
        child.setValue(value);
        setQueryLength(i + child.getQueryLength());
        return child.getQueryLength();
    }
    // endregion

    private void setKey(String key) {
        this.key = key;
    }

    private void setComparator(String comparator) {
        this.comparator = Comparator.getComparator(comparator);
    }

    public void setValue(String value) {
        this.value = value;
    }

    // endregion

    // region queryLength
    private void setQueryLength(int queryLength) { this.queryLength = queryLength; }

    public int getQueryLength() {
        return queryLength;
    }

    public boolean hasOr() {
        return or != null;
    }
    public boolean hasAnd() {
        return and != null;
    }
    public boolean hasChild() {
        return child != null;
    }
    // endregion

    // region Matches
    public boolean matches(LisaJSON entry) {
        boolean match = false;
        // An unknown comparator leaves the field null; such a term is treated like an empty one.
        if (StrUtil.isEmpty(key) || comparator == null || StrUtil.isEmpty(comparator.getValue()) || StrUtil.isEmpty(value)) {
            return true;
        }
        if (!hasChild()) {
            LisaJSON entryValue = entry.optQualifiedLisaJSON(key);
            // Last path segment: for "a.b.c" it is "c", and with no dot lastIndexOf gives -1, so
            // the whole key is used.
            String lastKey = key.substring(key.lastIndexOf('.')+1, key.length());
            // Only string, boolean and number values are compared; a missing value or any other
            // type leaves match false.
            if (entryValue.get(lastKey) != null) {
                if (entryValue.isString(lastKey)) {
                    match = matchesString(entryValue.optString(lastKey));
                } else if (entryValue.isBoolean(lastKey)) {
                    match = matchesBoolean(entryValue.optBoolean(lastKey));
                } else if (entryValue.isNumber(lastKey)) {
                    match = matchesLong(entryValue.optLong(lastKey));
                }
            }
        } else if (hasChild()) {
            match = child.matches(entry);
        }

        if (hasAnd()) {
            return match && and.matches(entry);
        } else if (hasOr()) {
            return match || or.matches(entry);
        }
        return match;
    }

    /**
     * Only = and != apply, and any other operator gives false; the query value counts as true only
     * if it is "true" in any case, as Boolean.valueOf reads it.
     */
    public boolean matchesBoolean(boolean value) {
        boolean result = false;
        switch (comparator.getValue()) {
            case COMPARATOR_EQUALS:
                result = value == Boolean.valueOf(this.value);
                break;
            case COMPARATOR_NOT_EQUAL:
                result = value != Boolean.valueOf(this.value);
                break;
        }
        return result;

    }

    /**
     * = and != match the whole string against the wildcard pattern; the ordering operators compare
     * lexicographically with the raw value, including backslashes kept from escapes.
     */
    public boolean matchesString(String value) {
        boolean result = false;
        switch (comparator.getValue()) {
            case COMPARATOR_EQUALS:
                result = value.matches(getQueryRegexPattern());
                break;
            case COMPARATOR_GREATER_EQUAL:
                result = value.compareTo(this.value) >= 0;
                break;
            case COMPARATOR_GREATER_THAN:
                result = value.compareTo(this.value) > 0;
                break;
            case COMPARATOR_LESS_EQUAL:
                result = value.compareTo(this.value) <= 0;
                break;
            case COMPARATOR_LESS_THAN:
                result = value.compareTo(this.value) < 0;
                break;
            case COMPARATOR_NOT_EQUAL:
                result = !value.matches(getQueryRegexPattern());
                break;
        }
        return result;

    }

    /**
     * The query value is parsed on each call, so a non-numeric value throws NumberFormatException
     * when a number field is tested.
     */
    public boolean matchesLong(long value) {
        boolean result = false;
        switch (comparator.getValue()) {
            case COMPARATOR_EQUALS:
                result = value == Long.parseLong(this.value);
                break;
            case COMPARATOR_GREATER_EQUAL:
                result = value >= Long.parseLong(this.value);
                break;
            case COMPARATOR_GREATER_THAN:
                result = value > Long.parseLong(this.value);
                break;
            case COMPARATOR_LESS_EQUAL:
                result = value <= Long.parseLong(this.value);
                break;
            case COMPARATOR_LESS_THAN:
                result = value < Long.parseLong(this.value);
                break;
            case COMPARATOR_NOT_EQUAL:
                result = value != Long.parseLong(this.value);
                break;
        }
        return result;
    }


    /**
     * Turns the value into a regex: '*' becomes ".*", '?' becomes ".", an escape pair stays
     * escaped, and every other character, regex metacharacters such as '.' included, is copied
     * unchanged.
     */
    private String getQueryRegexPattern() {
        StringBuilder queryValue = new StringBuilder();
        for (int i=0; i < value.length(); i++) {
            char v = value.charAt(i);
            if (v == '\\' && i + 1 < value.length()) {
                queryValue.append('\\');
                queryValue.append(StringEscapeUtils.escapeJava(String.valueOf(value.charAt(++i))));
            } else if (v == '*') {
                queryValue.append(".*");
            } else if (v == '?') {
                queryValue.append('.');
            } else {
                queryValue.append(v);
            }
        }
        return queryValue.toString();
    }
    // endregion

    // region Comparator
    public enum Comparator {
        EQUALS(COMPARATOR_EQUALS), LESS_THAN(COMPARATOR_LESS_THAN), GREATER_THAN(COMPARATOR_GREATER_THAN),
        LESS_EQUAL(COMPARATOR_LESS_EQUAL), GREATER_EQUAL(COMPARATOR_GREATER_EQUAL),
        NOT_EQUAL(COMPARATOR_NOT_EQUAL);

        private final String value;

        Comparator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns null for text equal to none of the six operator strings.
         */
        public static Comparator getComparator(String comparator) {
            for (Comparator c : Comparator.values()) {
                if (c.getValue().equals(comparator)) {
                    return c;
                }
            }
            return null;
        }
    }
    // endregion

    // region static methods
    public static List<Term> getTerms(Term term) {
        List<Term> terms = new ArrayList<>();
        flattenTerms(term, terms);
        return terms;
    }

    private static void flattenTerms(Term term, List<Term> terms) {
        if (term.hasChild()) {
            flattenTerms(term.getChild(), terms);
        }

        terms.add(term);

        // A term holding both successors is followed only through and, the same choice matches
        // makes.
        if (term.hasAnd() | term.hasOr()) {
            if (term.hasAnd()) {
                flattenTerms(term.getAnd(), terms);
            } else {
                flattenTerms(term.getOr(), terms);
            }
        }
    }
    // endregion
}
