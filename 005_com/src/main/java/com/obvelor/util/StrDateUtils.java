/*
 * Converts between duration strings with a one-letter unit suffix (w, d, h, m, s, plus t for raw
 * milliseconds) and long counts of seconds or milliseconds. The two parsers return null on empty
 * or unparseable input, and the two formatters pick the largest unit that divides the value
 * exactly, so formatted output parses back to the same number. numValid and the getNum helpers
 * wrap the parsers for form-style validation and defaulting.
 */
package com.obvelor.util;

public class StrDateUtils {
    /**
     * Millisecond factors chain upward from 1000, giving 604800000 ms per week; the seconds
     * factors below give 604800 s per week.
     */
    private static final long SECOND_TO_MILLIS = 1 * 1000L;

    private static final long MINUTE_TO_MILLIS = 60 * SECOND_TO_MILLIS;

    private static final long HOUR_TO_MILLIS = 60 * MINUTE_TO_MILLIS;

    private static final long DAY_TO_MILLIS = 24 * HOUR_TO_MILLIS;

    private static final long WEEK_TO_MILLIS = 7 * DAY_TO_MILLIS;

    private static final long MINUTE_TO_SECONDS = 60;

    private static final long HOUR_TO_SECONDS = 60 * MINUTE_TO_SECONDS;

    private static final long DAY_TO_SECONDS = 24 * HOUR_TO_SECONDS;

    private static final long WEEK_TO_SECONDS = 7 * DAY_TO_SECONDS;

    public static Long stringToSeconds(String s) {
        if (StrUtil.isEmpty(s)) {
            return null;
        }

        s = StrUtil.trimBoth(s);

        // The suffix is matched case-insensitively, so "2H" and "2h" both mean two hours.
        char last = s.charAt(s.length() - 1);
        last = Character.toLowerCase(last);
        long multiplier = 1L;
        boolean strip = true;
        switch (last) {
        case 's':
            multiplier = 1L;
            break;
        case 'm':
            multiplier = MINUTE_TO_SECONDS;
            break;
        case 'h':
            multiplier = HOUR_TO_SECONDS;
            break;
        case 'd':
            multiplier = DAY_TO_SECONDS;
            break;
        case 'w':
            multiplier = WEEK_TO_SECONDS;
            break;
        // With no known suffix the whole string is read as a plain count of seconds.
        default:
            strip = false;
            break;
        }

        if (strip) {
            s = s.substring(0, s.length() - 1);
            s = s.trim();
        }

        try {
            // Long.parseLong accepts a leading sign, so "-5m" yields -300, and a value too large
            // for a long makes it throw, giving null.
            long value = Long.parseLong(s);
            value *= multiplier;
            return new Long(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String secondsToString(long secs) {
        // Picks the largest unit that divides evenly: 7200 gives "2h", 90 gives "90s". Negative
        // values and zero fail every test and fall through to the seconds form.
        if (secs >= WEEK_TO_SECONDS && (secs % WEEK_TO_SECONDS == 0)) {
            return String.valueOf("" + (secs / WEEK_TO_SECONDS) + "w");
        }
        if (secs >= DAY_TO_SECONDS && (secs % DAY_TO_SECONDS == 0)) {
            return String.valueOf("" + (secs / DAY_TO_SECONDS) + "d");
        }
        if (secs >= HOUR_TO_SECONDS && (secs % HOUR_TO_SECONDS == 0)) {
            return String.valueOf("" + (secs / HOUR_TO_SECONDS) + "h");
        }
        if (secs >= MINUTE_TO_SECONDS && (secs % MINUTE_TO_SECONDS == 0)) {
            return String.valueOf("" + (secs / MINUTE_TO_SECONDS) + "m");
        }
        return "" + secs + "s";
    }

    public static Long stringToMillis(String s) {
        try {
            if (StrUtil.isEmpty(s)) {
                return null;
            }

            s = StrUtil.trimBoth(s);
            boolean isNegative = false;
            // The sign is removed before the suffix is read and applied after scaling: "-2m"
            // becomes 2 * 60000, then -120000.
            if (s.startsWith("-")) {
                isNegative = true;
                s = s.substring(1);
            }
            if (s.startsWith("+")) {
                s = s.substring(1);
            }

            char last = s.charAt(s.length() - 1);
            last = Character.toLowerCase(last);
            long multiplier = 1L;
            boolean strip = true;
            switch (last) {
            case 's':
                multiplier = 1000L;
                break;
            // Here 't' means raw milliseconds, and 'm' means minutes, not milliseconds.
            case 't':
                multiplier = 1L;
                break;
            case 'm':
                multiplier = MINUTE_TO_MILLIS;
                break;
            case 'h':
                multiplier = HOUR_TO_MILLIS;
                break;
            case 'd':
                multiplier = DAY_TO_MILLIS;
                break;
            case 'w':
                multiplier = WEEK_TO_MILLIS;
                break;
            default:
                strip = false;
                break;
            }

            if (strip) {
                s = s.substring(0, s.length() - 1);
                s = s.trim();
            }

            // Any failure, including a decimal such as "1.5s" or an empty remainder, lands in the
            // catch and returns null.
            long value = Long.parseLong(s);
            value *= multiplier;
            if (isNegative) {
                value *= -1;
            }
            return new Long(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String millisToString(long millis) {
        if (millis >= WEEK_TO_MILLIS && (millis % WEEK_TO_MILLIS == 0)) {
            return String.valueOf("" + (millis / WEEK_TO_MILLIS) + "w");
        }

        if (millis >= DAY_TO_MILLIS && (millis % DAY_TO_MILLIS == 0)) {
            return String.valueOf("" + (millis / DAY_TO_MILLIS) + "d");
        }

        if (millis >= HOUR_TO_MILLIS && (millis % HOUR_TO_MILLIS == 0)) {
            return String.valueOf("" + (millis / HOUR_TO_MILLIS) + "h");
        }

        if (millis >= MINUTE_TO_MILLIS && (millis % MINUTE_TO_MILLIS == 0)) {
            return String.valueOf("" + (millis / MINUTE_TO_MILLIS) + "m");
        }

        // 90000 ms is not a whole number of minutes, so it falls through to this step and prints
        // "90s"; 1500 prints "1500t".
        if (millis >= SECOND_TO_MILLIS && (millis % SECOND_TO_MILLIS == 0)) {
            return String.valueOf("" + (millis / SECOND_TO_MILLIS) + "s");
        }

        return "" + millis + "t";
    }

    public static boolean numValid(String v, boolean required,
            boolean allowNegative, boolean allowMillis) {
        Long num = null;
        // Empty and required is not accepted here; it reaches the parser, which returns null, so
        // the method returns false.
        if (StrUtil.isEmpty(v) && !required) {
            return true;
        }

        if (allowMillis) {
            num = stringToMillis(v);
        } else {
            num = stringToSeconds(v);
        }

        if (num == null) {
            return false;
        }
        if ((num.longValue() < 0L) && !allowNegative) {
            return false;
        }
        // A required field must be non-zero: "0s" fails when required but passes otherwise.
        if ((num.longValue() == 0L) && required) {
            return false;
        }
        return true;
    }

    public static long getNumSecs(String v) {
        Long num = stringToSeconds(v);
        // An unparseable string yields 0, which cannot be told apart from an explicit "0".
        return (num == null) ? 0L : num.longValue();
    }

    public static long getNumMillis(String v) {
        Long num = stringToMillis(v);
        return (num == null) ? 0L : num.longValue();
    }

}
