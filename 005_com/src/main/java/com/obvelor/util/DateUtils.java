package com.obvelor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers: parsing with patterns, ISO 8601 and RFC 1123 forms, day differences and uptime
 * text.
 */
public final class DateUtils {

    private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private DateUtils() {
    }

    /**
     * @return a format for the pattern, lenient or not
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern, boolean lenient) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(lenient);
        return sdf;
    }

    /**
     * Parses the text strictly (not leniently) with the pattern. Fields the pattern lacks take their
     * epoch values, so a pattern without a year gives 1970.
     */
    public static Date parseDateString(String text, String pattern) throws ParseException {
        return parseDateString(text, getSimpleDateFormat(pattern, false));
    }

    public static Date parseDateString(String text, SimpleDateFormat format) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text", 0);
        }
        return format.parse(text.trim());
    }

    /**
     * @return the date the text holds in the pattern, or null when it does not parse
     */
    public static Date getDateFromString(String text, String pattern) {
        try {
            return parseDateString(text, pattern);
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the number of calendar days from the day of {@code to} to the day of {@code from}:
     *         positive when {@code from} is the later day, e.g. tomorrow against today gives 1
     */
    public static int dateDiffDays(Calendar from, Calendar to) {
        return (int) ((startOfDayUtc(from) - startOfDayUtc(to)) / TimeUnit.DAYS.toMillis(1));
    }

    private static long startOfDayUtc(Calendar c) {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    /**
     * @return the time as ISO 8601 text with milliseconds and zone offset, e.g.
     *         2024-03-01T13:45:10.250+01:00
     */
    public static String ISO8601FromCalendar(Calendar cal) {
        ZonedDateTime zdt = cal instanceof GregorianCalendar ? ((GregorianCalendar) cal).toZonedDateTime()
                : ZonedDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
        return ISO8601.format(zdt);
    }

    /**
     * Reads ISO 8601 text with a zone offset (milliseconds optional), as
     * {@link #ISO8601FromCalendar(Calendar)} writes it.
     */
    public static Calendar ISO8601toCalendar(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text", 0);
        }
        try {
            return GregorianCalendar.from(OffsetDateTime.parse(text.trim()).toZonedDateTime());
        } catch (DateTimeParseException e) {
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }

    /**
     * @return the current time in the RFC 1123 form of HTTP Date headers, e.g.
     *         Sun, 06 Nov 1994 08:49:37 GMT
     */
    public static String rfc1123() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * @return the duration as days, hours, minutes and seconds, e.g. 93784000 ms gives "1d 2h 3m 4s"
     *         and 4000 ms gives "4s"
     */
    public static String upTimeString(long millis) {
        long secs = Math.max(0, millis) / 1000;
        long days = secs / 86400;
        long hours = (secs / 3600) % 24;
        long mins = (secs / 60) % 60;
        long s = secs % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || mins > 0) {
            sb.append(mins).append("m ");
        }
        sb.append(s).append('s');
        return sb.toString();
    }
}
