/*
 * Converts between java.util.Date and text in three fixed patterns: date-time with milliseconds
 * and zone, date-time without milliseconds, and a spelled-out date. Parsing tries a US-locale
 * formatter first and then a German-locale one. Formatting always renders the instant in UTC with
 * the US locale.
 */
package com.obvelor.lisa.utils;

import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

public class DradisDateUtils {

    public static String DRADIS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";
    public static String DRADIS_DATE_FORMAT_NOMSEC = "yyyy-MM-dd HH:mm:ss z";
    public static String DRADIS_DATE_ONLY_FORMAT = "MMMM dd, yyyy";

    /**
     * The formatters are built once at class load from the pattern strings, so reassigning the
     * public pattern fields later changes none of them.
     */
    private static final DateTimeFormatter dfDTF = DateTimeFormatter.ofPattern(DRADIS_DATE_FORMAT, Locale.US);
    // German-locale formatters are used as a fallback when parsing with the US locale fails
    private static final DateTimeFormatter dfDTFGerman = DateTimeFormatter.ofPattern(DRADIS_DATE_FORMAT, Locale.GERMAN);
    private static final DateTimeFormatter dfDTF_nomsec = DateTimeFormatter.ofPattern(DRADIS_DATE_FORMAT_NOMSEC, Locale.US);
    private static final DateTimeFormatter dfDTF_nomsec_german = DateTimeFormatter.ofPattern(DRADIS_DATE_FORMAT_NOMSEC, Locale.GERMAN);
    private static final DateTimeFormatter dfDTF_dateonly = DateTimeFormatter.ofPattern(DRADIS_DATE_ONLY_FORMAT, Locale.US);

    /**
     * Any DateTimeParseException from the US attempt triggers the German retry. If the German
     * attempt also fails, its DateTimeParseException propagates to the caller.
     */
    public static Date parse(String date) throws ParseException {
        try {
            return Date.from(ZonedDateTime.parse(date, dfDTF).toInstant());
        } catch (DateTimeParseException dtps) {
            return Date.from(ZonedDateTime.parse(date, dfDTFGerman).toInstant());
        }
    }

    public static Date parseNoMsec(String date) throws ParseException {
        try {
            return Date.from(ZonedDateTime.parse(date, dfDTF_nomsec).toInstant());
        } catch (DateTimeParseException dtps) {
            return Date.from(ZonedDateTime.parse(date, dfDTF_nomsec_german).toInstant());
        }
    }

    /**
     * The instant is rendered in UTC whatever the JVM's default zone is, so the zone text is
     * always that of UTC.
     */
    public static String format(Date date) {
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC")).format(dfDTF);
    }

    public static String formatNoMsec(Date date) {
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC")).format(dfDTF_nomsec);
    }

    /**
     * Only month name, day and year are output, so the time of day is dropped; the calendar date
     * is the one in UTC.
     */
    public static String formatDate(Date date) {
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC")).format(dfDTF_dateonly);
    }

}
