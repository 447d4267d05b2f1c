package com.obvelor.util;

/**
 * Number conversions.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The double value of a Number, or of a String holding a number; 0.0 for null or anything
     * else.
     */
    public static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }
}
