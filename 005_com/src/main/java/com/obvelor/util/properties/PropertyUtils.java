package com.obvelor.util.properties;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Helpers for property values.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * @return the text shown for a property value: its own text for a {@link DescribedProperty},
     *         the characters for a byte array (default character set), the elements for other
     *         arrays, else {@code toString()}; an empty string for null
     */
    public static String getStringForProperty(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof DescribedProperty) {
            return ((DescribedProperty) value).getPropertyText();
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, Charset.defaultCharset());
        }
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value.getClass().isArray()) {
            return Arrays.deepToString(new Object[] { value }).replaceAll("^\\[|\\]$", "");
        }
        return value.toString();
    }
}
