package com.obvelor.lisa;

/**
 * Texts shared by the views of string patterns.
 */
public class ViewPatternModel {

    public static final String PATTERN_HELPER_TEXT =
        "A pattern is a regular expression; sample strings are generated to match it.\n"
        + "Example: [A-Z]{3}-[0-9]{4} gives strings such as ABC-1234.";

}
