/*
 * Maps each delimited text format key to the helper class that handles it, and builds those
 * helpers when DelimitedTextHelper's cache asks for one.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.obvelor.lisa.annotations.NonNls;

@NonNls
public enum DelimitedTextType {
    NV_PAIRS("nvPairs", NameValuePairHelper.class),
    LIST_OF_VALUES("listOfValues", ListOfValuesHelper.class),
    FIXED_WIDTH("fixedWidth", FixedWidthHelper.class),
    LINE_DELIMITED("line", NewLineDelimitedHelper.class),
    REGEX("pattern", RegexHelper.class),
    @Deprecated SPACE_DELIMITED("space", SpaceDelimitedHelper.class);

    private String key;
    private Class<?> helperClass;

    /**
     * Keys match case-insensitively, so NVPAIRS finds NV_PAIRS; an unknown or null name returns
     * null.
     */
    public static DelimitedTextType getType(String typeName) {
        for (DelimitedTextType delimitedTextType : DelimitedTextType.values()) {
            if (delimitedTextType.getKey().equalsIgnoreCase(typeName)) {
                return delimitedTextType;
            }
        }

        return null;
    }

    DelimitedTextType(String key, Class helperClass) {
        this.key = key;
        this.helperClass = helperClass;
    }

    public String getKey() {
        return key;
    }

    /**
     * Uses the helper's no-argument constructor; package-private helpers such as
     * NameValuePairHelper can be built because this enum shares their package.
     */
    DelimitedTextHelper newHelperInstance() throws IllegalAccessException, InstantiationException {
        return (DelimitedTextHelper) helperClass.newInstance();
    }
}
