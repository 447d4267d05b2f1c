package com.obvelor.util;

import java.util.Arrays;

/**
 * Change checks for editors of parameter lists and text fields.
 */
public final class ParameterListUtils {

    private ParameterListUtils() {
    }

    /**
     * @return true if the texts differ; null and empty count as the same, and so do line ends
     *         ("a\r\nb" is the same as "a\nb")
     */
    public static boolean areDifferent(String a, String b) {
        boolean emptyA = StrUtil.isEmpty(a);
        boolean emptyB = StrUtil.isEmpty(b);
        if (emptyA || emptyB) {
            return emptyA != emptyB;
        }
        return !StrUtil.equalsIgnoreNewlines(a, b);
    }

    /**
     * @return true if the lists differ in their keys or values, in order; null counts as an empty
     *         list
     */
    public static boolean areDifferent(ParameterList a, ParameterList b) {
        String[] keysA = a == null ? new String[0] : a.getKeyArray();
        String[] keysB = b == null ? new String[0] : b.getKeyArray();
        if (!Arrays.equals(keysA, keysB)) {
            return true;
        }
        String[] valuesA = a == null ? new String[0] : a.getValueArray();
        String[] valuesB = b == null ? new String[0] : b.getValueArray();
        return !Arrays.equals(valuesA, valuesB);
    }
}
