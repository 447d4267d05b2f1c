package com.obvelor.lisa.remote.utils;

/**
 * Objects of the Plumtree portal, whose own toString may fail outside a portal request.
 */
public class PlumtreeUtils {

    /**
     * @param o an object
     * @return true if it is a Plumtree object
     */
    public static boolean isPlumtree(Object o) {
        return o != null && o.getClass().getName().startsWith("com.plumtree.");
    }

    /**
     * @param o a Plumtree object
     * @return its text, escaped for XML, or its class name if it cannot give one
     */
    public static String toString(Object o) {
        try {
            return StringUtils.toSafeXMLString(String.valueOf(o));
        } catch (Throwable t) {
            return o.getClass().getName();
        }
    }
}
