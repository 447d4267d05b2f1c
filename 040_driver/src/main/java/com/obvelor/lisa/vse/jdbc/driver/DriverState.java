/*
 * Converts between the three driver modes' int codes and their names.
 */
package com.obvelor.lisa.vse.jdbc.driver;

public final class DriverState {

    public static final int WATCH = 1;
    public static final int RECORD = 2;
    public static final int PLAYBACK = 3;

    /**
     * Matching ignores case, so "record" gives 2; null or any other text throws
     * IllegalArgumentException.
     */
    public static int valueOf(String state) {
        if ("WATCH".equalsIgnoreCase(state)) {
            return WATCH;
        }
        if ("RECORD".equalsIgnoreCase(state)) {
            return RECORD;
        }
        if ("PLAYBACK".equalsIgnoreCase(state)) {
            return PLAYBACK;
        }
        throw new IllegalArgumentException("Unsupported default driver state: " + state);
    }

    /**
     * Unrecognised codes give "UNKNOWN" rather than an exception.
     */
    public static String getStringValue(int state) {
        if (state == WATCH) {
            return "WATCH";
        }
        if (state == RECORD) {
            return "RECORD";
        }
        if (state == PLAYBACK) {
            return "PLAYBACK";
        }
        return "UNKNOWN";
    }

}
