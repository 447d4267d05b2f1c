package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks a string to see if it has a date in it.
 * This utility scans a field to find if a date is present in that field.
 * The date formats and regular expressions are read from the "lisa.vse.datechecker." properties.
 * Some preprocessing is carried out to reduce the number of regular expressions to be used for date pattern matching.
 * The major disadvantage for this approach is there could be valid numeric text which  can match the regular expression and this could result in a false positive.
 */
public class DateChecker {
    protected static Log cat = LogFactory.getLog(DateChecker.class.getName());
    private static final String DATE_PROP_NAME_PREFIX = "day";
    private static final String DATE_PROP_NAME_SUFFIX = "format";
    private static final String REGEX_PROP_NAME_SUFFIX = "regex";
    private static final String TIME_PROP_NAME_PREFIX = "time";
    private static final String TOP_PRIORITY_NAME_PREFIX = "top";
    private static final String PRIORITY_NAME_PREFIX = "priority";
    private static final String BOTTOM_PRIORITY_NAME_PREFIX = "bottom";
    private static final String DATE_SEPARATORS_KEY_NAME = "seperators"; //$NON-NLS-1$
    /**
     * The Constant DATE_PROP_PREFIX.
     */
    private static final String DATE_PROP_PREFIX = "lisa.vse.datechecker.";

    /**
     * The date properties.
     */
    private static Properties dateProperties;
    /**
     * The top priority order.
     */
    private static ArrayList<String> topPriorityOrder = new ArrayList<String>();
    /**
     * The date priority order.
     */
    private static ArrayList<String> datePriorityOrder = new ArrayList<String>();
    /**
     * The time priority order.
     */
    private static ArrayList<String> timePriorityOrder = new ArrayList<String>();
    /**
     * The bottom priority order.
     */
    private static ArrayList<String> bottomPriorityOrder = new ArrayList<String>();
    /**
     * The date units pattern to regex map.
     */
    private static Map<String, String> dateUnitsPatternToRegexMap = new LinkedHashMap<String, String>();
    /**
     * The valid date reg ex info.
     */
    private static ArrayList<DateFormatInfo> validDateRegExInfo;

    /**
     * The date separators.
     */
    private static String dateSeparators;

    static {
        try {
            Map<String, String> datePropMap = Environment.propsStartingWith(DATE_PROP_PREFIX); // "lisa.vse.datechecker."
            dateProperties = new Properties();
            //copy the datechecker properties into dateProperties
            Set<String> propKeys = datePropMap.keySet();
            for (String key : propKeys) {
                dateProperties.setProperty(key, datePropMap.get(key));
            }
            // A null value here is only reached when a date format contains '*', and then the
            // separator loop throws a NullPointerException.
            dateSeparators = dateProperties.getProperty(DATE_PROP_PREFIX + DATE_SEPARATORS_KEY_NAME);
            if (dateProperties.size() > 0) {
                createPriorityOrderLists();
                createDateUnitsPatternToRegexMap();
                // The list is built once here from the loaded properties; with no
                // "lisa.vse.datechecker." properties it stays null and both matching methods
                // return null for every value.
                validDateRegExInfo = getAllValidDatesPatternAndRegEx();
            }
        } catch (Exception exp) {
            // Any failure while reading the properties aborts class initialisation, so the class
            // becomes unusable rather than running with partly built lists.
            throw new RuntimeException(exp);
        }
    }

    /**
     * Creates the date units pattern to regex map.
     */
    private static void createDateUnitsPatternToRegexMap() {
        // Each unit format token maps to its regex; entries are applied in insertion order, so a
        // token that is a substring of a later one is replaced first. Missing properties put a
        // null key or value, and a null value makes the replacement throw.
        dateUnitsPatternToRegexMap.put(dateProperties.getProperty(DATE_PROP_PREFIX + DATE_PROP_NAME_PREFIX + DATE_PROP_NAME_SUFFIX), dateProperties.getProperty(DATE_PROP_PREFIX + DATE_PROP_NAME_PREFIX + REGEX_PROP_NAME_SUFFIX));
        dateUnitsPatternToRegexMap.put(dateProperties.getProperty(DATE_PROP_PREFIX + "monthalpha" + DATE_PROP_NAME_SUFFIX), dateProperties.getProperty(DATE_PROP_PREFIX + "monthalpha" + REGEX_PROP_NAME_SUFFIX)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        dateUnitsPatternToRegexMap.put(dateProperties.getProperty(DATE_PROP_PREFIX + "monthnumber" + DATE_PROP_NAME_SUFFIX), dateProperties.getProperty(DATE_PROP_PREFIX + "monthnumber" + REGEX_PROP_NAME_SUFFIX)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        dateUnitsPatternToRegexMap.put(dateProperties.getProperty(DATE_PROP_PREFIX + "yearlong" + DATE_PROP_NAME_SUFFIX), dateProperties.getProperty(DATE_PROP_PREFIX + "yearlong" + REGEX_PROP_NAME_SUFFIX)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        dateUnitsPatternToRegexMap.put(dateProperties.getProperty(DATE_PROP_PREFIX + "yearshort" + DATE_PROP_NAME_SUFFIX), dateProperties.getProperty(DATE_PROP_PREFIX + "yearshort" + REGEX_PROP_NAME_SUFFIX)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Creates the priority order lists.
     */
    private static void createPriorityOrderLists() {
        // Each order property is a list of property names joined by '&', for example
        // "a.dayformat&b.dayformat" gives two entries. A missing order property throws a
        // NullPointerException and fails class initialisation.
        String topOrder = dateProperties.getProperty(DATE_PROP_PREFIX + TOP_PRIORITY_NAME_PREFIX + '.' + PRIORITY_NAME_PREFIX + "order").toString(); //$NON-NLS-1$
        StringTokenizer strT = new StringTokenizer(topOrder, "&"); //$NON-NLS-1$
        while (strT.hasMoreTokens()) {
            String format = strT.nextToken();
            topPriorityOrder.add(format);
        }

        String dateOrder = dateProperties.getProperty(DATE_PROP_PREFIX + "date" + '.' + PRIORITY_NAME_PREFIX + "order").toString(); //$NON-NLS-1$
        strT = new StringTokenizer(dateOrder, "&"); //$NON-NLS-1$
        while (strT.hasMoreTokens()) {
            String format = strT.nextToken();
            datePriorityOrder.add(format);
        }
        String timeOrder = dateProperties.getProperty(DATE_PROP_PREFIX + TIME_PROP_NAME_PREFIX + '.' + PRIORITY_NAME_PREFIX + "order").toString(); //$NON-NLS-1$

        strT = new StringTokenizer(timeOrder, "&"); //$NON-NLS-1$
        while (strT.hasMoreTokens()) {
            String format = strT.nextToken();
            timePriorityOrder.add(format);
        }

        String bottomOrder = dateProperties.getProperty(DATE_PROP_PREFIX + BOTTOM_PRIORITY_NAME_PREFIX + '.' + PRIORITY_NAME_PREFIX + "order").toString(); //$NON-NLS-1$

        strT = new StringTokenizer(bottomOrder, "&"); //$NON-NLS-1$
        while (strT.hasMoreTokens()) {
            String format = strT.nextToken();
            bottomPriorityOrder.add(format);
        }
    }


    /**
     * Gets the matching date format info.
     *
     * @param value the value
     * @return the matching date format info
     */
    public static DateFormatInfo getMatchingDateFormatInfo(String value) {
        // Returns the first entry, in priority order, whose regex matches the whole value; null
        // when nothing matches or the checker has no properties.
        if (validDateRegExInfo == null || value == null) {
            return null;
        }
        for (DateFormatInfo formatInfo : validDateRegExInfo) {
            final Pattern pattern = formatInfo.getCompiledRegex();
            if (pattern == null)
                continue;
            boolean hit = pattern.matcher(value).matches();
            if (hit)
                return formatInfo;
        }
        return null;
    }


    /**
     * Gets the matching date format info.
     *
     * @param containsTimestamp           the contains timestamp
     * @param contains4digitYear          the contains4digit year
     * @param containsDelimitedShortMonth the contains delimited short month
     * @param value                       the value
     * @return the matching date format info2
     */
    public static DateFormatInfo getMatchingDateFormatInfo2(boolean containsTimestamp, boolean contains4digitYear, boolean containsDelimitedShortMonth, String value) {
        int matchCount = 0;  //number of regular expressions tried, for tracing
        if (validDateRegExInfo != null && value != null) {
            for (DateFormatInfo formatInfo : validDateRegExInfo) {

                // Skipping entries the caller rules out avoids running regexes that cannot match,
                // for example a four digit year pattern when the value has no such year.
                if (!contains4digitYear && formatInfo.containsFourDigitYear())
                    continue;
                if (!containsTimestamp && formatInfo.containsTimestamp())
                    continue;
                if (!containsDelimitedShortMonth && formatInfo.containsDelimitedShortMonthName())
                    continue;

                // Counts only entries that pass the filters, so the trace shows how many regexes
                // were actually tried.
                matchCount++;

                final Pattern pattern = formatInfo.getCompiledRegex();
                if (pattern == null)
                    continue;
                boolean hit = pattern.matcher(value).matches();
                if (hit) {
                    if (cat.isTraceEnabled()) {
                        cat.trace("DateChecker hit on regex match count " + matchCount + " for value '" + value + "' regex:" + pattern.pattern());
                    }
                    return formatInfo;
                }
            }
        }
        if (cat.isTraceEnabled()) {
            cat.trace("DateChecker failed to find match after executing " + matchCount + " regular expressions");
        }
        return null;
    }


    /**
     * Generate all valid dates pattern and reg ex.
     *
     * @return the array list
     */
    public static synchronized ArrayList<DateFormatInfo> getAllValidDatesPatternAndRegEx() {
        // Returns the cached list once built; an empty list is rebuilt on each call.
        if ((validDateRegExInfo != null) && (validDateRegExInfo.size() > 0)) {
            return validDateRegExInfo;
        }

        // The order of the list is the matching priority: top entries, then every date format
        // combined with each time format, then dates alone, then bottom entries.
        ArrayList<DateFormatInfo> list = new ArrayList<DateFormatInfo>();
        getTopPriorityPatternRegEx(list);

        for (String timePriorityProp : timePriorityOrder) {
            String timeFormat = dateProperties.getProperty(timePriorityProp);
            // The regex property name is the format property name with its last "format" replaced
            // by "regex", for example "x.timeformat" becomes "x.timeregex". A name without
            // "format" makes substring throw.
            String timeRegEx = dateProperties.getProperty(timePriorityProp.substring(0, timePriorityProp.lastIndexOf(DATE_PROP_NAME_SUFFIX)) + REGEX_PROP_NAME_SUFFIX);
            getDatePatternsAndRegEx(timeFormat, timeRegEx, list);
        }
        //final pass with no time assoc
        getDatePatternsAndRegEx(null, null, list);

        getBottomPriorityPatternRegEx(list);
        return list;
    }


    /**
     * Gets the date patterns and reg ex.
     *
     * @param timeFormat the time format
     * @param timeRegEx  the time reg ex
     * @param list       the list
     */
    private static void getDatePatternsAndRegEx(String timeFormat, String timeRegEx, ArrayList<DateFormatInfo> list) {
        for (String datePriorityProp : datePriorityOrder) {
            String dateFormat = new String(dateProperties.getProperty(datePriorityProp));
            String dateRegEx = dateProperties.getProperty(datePriorityProp.substring(0, datePriorityProp.lastIndexOf(DATE_PROP_NAME_SUFFIX)) + REGEX_PROP_NAME_SUFFIX);
            // Without an explicit regex property, one is built by replacing each unit token in the
            // format with its regex from the units map.
            if (dateRegEx == null) {
                dateRegEx = new String(dateFormat);
                Set<String> patterns = dateUnitsPatternToRegexMap.keySet();
                for (String pattern : patterns) {
                    //replace all occurrences of the pattern with the equivalent regex
                    if (dateRegEx.contains(pattern))
                        dateRegEx = dateRegEx.replace(pattern, dateUnitsPatternToRegexMap.get(pattern));
                }
                // test for date seperators
                if (dateFormat.indexOf('*') != -1) {
                    // create a new data and regex for each user entered separator by changing the * to the separators.
                    for (char c : dateSeparators.toCharArray()) //$NON-NLS-1$
                    {
                        String pattern = dateFormat.replace('*', c);
                        StringBuilder sb = new StringBuilder();
                        sb.append(c);
                        // The separator is quoted so characters such as '.' match literally and
                        // not as regex metacharacters.
                        String regEx = dateRegEx.replace("*", Pattern.quote(sb.toString())); //$NON-NLS-1$
                        // The pattern and regex gain a time part only when a time format is given,
                        // joined by a space in the pattern and by \s in the regex; \b bounds the
                        // whole expression.
                        list.add(new DateFormatInfo(pattern + ((timeFormat == null) ? "" : " " + timeFormat), "\\b" + regEx + "" + ((timeRegEx == null) ? "" : "\\s" + timeRegEx + "") + "\\b", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$//$NON-NLS-6$
                    }
                } else // add it as is  
                {
                    list.add(new DateFormatInfo(dateFormat + ((timeFormat == null) ? "" : " " + timeFormat), "\\b" + dateRegEx + "" + ((timeRegEx == null) ? "" : "\\s" + timeRegEx + "") + "\\b", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                }
            } else // Date regex has exact regex match in property file so we take it as is
            {
                list.add(new DateFormatInfo(dateFormat + ((timeFormat == null) ? "" : " " + timeFormat), "\\b" + dateRegEx + "" + ((timeRegEx == null) ? "" : "\\s" + timeRegEx + "") + "\\b", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

            }
        }
    }


    /**
     * Gets the top priority pattern reg ex.
     *
     * @param list the list
     */
    private static void getTopPriorityPatternRegEx(ArrayList<DateFormatInfo> list) {
        for (String topPriorityProp : topPriorityOrder) {
            String regExString = dateProperties.getProperty(topPriorityProp.substring(0, topPriorityProp.lastIndexOf(DATE_PROP_NAME_SUFFIX)) + REGEX_PROP_NAME_SUFFIX);
            // Top and bottom entries are added as configured and flagged as not derived, so they
            // never count as having a delimited short month name.
            list.add(new DateFormatInfo(dateProperties.getProperty(topPriorityProp), "\\b" + regExString + "\\b", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

    }

    /**
     * Gets the bottom priority pattern reg ex.
     *
     * @param list the list
     */
    private static void getBottomPriorityPatternRegEx(ArrayList<DateFormatInfo> list) {
        for (String bottomPriorityProp : bottomPriorityOrder) {
            String regExString = dateProperties.getProperty(bottomPriorityProp.substring(0, bottomPriorityProp.lastIndexOf(DATE_PROP_NAME_SUFFIX)) + REGEX_PROP_NAME_SUFFIX);
            list.add(new DateFormatInfo(dateProperties.getProperty(bottomPriorityProp), "\\b" + regExString + "\\b", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Gets the delta from current date.
     *
     * @param inputDate     the input date
     * @param inputDateForm the input date form
     * @return the difference in days
     */
    public static int getDeltaFromCurrentDate(String inputDate, String inputDateForm) throws ParseException {
        GregorianCalendar inputCal = new GregorianCalendar();
        GregorianCalendar refCal = new GregorianCalendar();
        try {
            Date parsedDate = DateUtils.parseDateString(inputDate, inputDateForm);
            inputCal.setTime(parsedDate);
            refCal.setTime(new Date());
            // A format without a year parses into 1970, so the reference year is used instead; a
            // parsed date that really falls in 1970 with a year in the format is kept.
            if ((inputCal.get(Calendar.YEAR) == 1970) && (!inputDateForm.toUpperCase().contains("Y"))) {
                inputCal.set(Calendar.YEAR, refCal.get(Calendar.YEAR));
            }
            // Day difference between the parsed input and now; the input comes first in the call.
            return DateUtils.dateDiffDays(inputCal, refCal);
        } catch (ParseException e) {
            cat.error("Could not parse date " + inputDate, e);
            throw e;
        }
    }

    /**
     * Gets the delta from the given date.
     *
     * @param inputDate     the input date
     * @param inputDateForm the input date form
     * @param fromDate      the reference date
     * @return the difference in days
     */
    public static int getDeltaFromDate(String inputDate, String inputDateForm,Date fromDate) throws ParseException {
        GregorianCalendar inputCal = new GregorianCalendar();
        GregorianCalendar refCal = new GregorianCalendar();
        try {
            Date parsedDate = DateUtils.parseDateString(inputDate, inputDateForm);
            inputCal.setTime(parsedDate);
            refCal.setTime(fromDate);
            if ((inputCal.get(Calendar.YEAR) == 1970) && (!inputDateForm.toUpperCase().contains("Y"))) {
                inputCal.set(Calendar.YEAR, refCal.get(Calendar.YEAR));
            }
            return DateUtils.dateDiffDays(inputCal, refCal);
        } catch (ParseException e) {
            cat.error("Could not parse date " + inputDate, e);
            throw e;
        }
    }


    /**
     * Gets the delta from current date.
     *
     * @param inputDate     the input date
     * @param inputDateForm the input date form
     * @return the difference in milliseconds
     * @throws ParseException the parse exception
     */
    public static long getTimeDeltaFromCurrentDate(String inputDate, String inputDateForm) throws ParseException {
        GregorianCalendar inputCal = new GregorianCalendar();
        GregorianCalendar refCal = new GregorianCalendar();
        try {
            Date parsedDate = DateUtils.parseDateString(inputDate, inputDateForm);
            inputCal.setTime(parsedDate);
            refCal.setTime(new Date());
            if ((inputCal.get(Calendar.YEAR) == 1970) && (!inputDateForm.toUpperCase().contains("Y"))) {
                inputCal.set(Calendar.YEAR, refCal.get(Calendar.YEAR));
            }
            // Positive when the input lies after the reference time, negative when before.
            return inputCal.getTimeInMillis() - refCal.getTimeInMillis();
        } catch (ParseException e) {
            cat.error("Could not parse date " + inputDate, e);
            throw e;
        }
    }
    /**
     * Gets the delta from date.
     *
     * @param inputDate     the input date
     * @param inputDateForm the input date form
     * @param fromDate      the reference date
     * @return the difference in milliseconds
     * @throws ParseException the parse exception
     */
    public static long getTimeDeltaFromDate(String inputDate, String inputDateForm, Date fromDate) throws ParseException {
        GregorianCalendar inputCal = new GregorianCalendar();
        GregorianCalendar refCal = new GregorianCalendar();
        try {
            Date parsedDate = DateUtils.parseDateString(inputDate, inputDateForm);
            inputCal.setTime(parsedDate);
            refCal.setTime(fromDate);
            if ((inputCal.get(Calendar.YEAR) == 1970) && (!inputDateForm.toUpperCase().contains("Y"))) {
                inputCal.set(Calendar.YEAR, refCal.get(Calendar.YEAR));
            }
            return inputCal.getTimeInMillis() - refCal.getTimeInMillis();
        } catch (ParseException e) {
            cat.error("Could not parse date " + inputDate, e);
            throw e;
        }
    }


    /**
     * Checks for match.
     *
     * @param content  the content
     * @param regEx the regex for the date
     * @return true, if matched
     */
    public static boolean hasMatch(String content, String regEx) {
        // The pattern is compiled on each call, so repeated calls with one regex pay the compile
        // cost each time.
        Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE+Pattern.MULTILINE+Pattern.UNICODE_CASE);
        boolean theEnd = false;
        Matcher m = p.matcher(content);
        if (!theEnd) {
            // find looks for the regex anywhere in the content, unlike the matching methods, which
            // need the whole value to match.
            theEnd = !m.find();
            System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.common.DateChecker.str.6", !theEnd)); //$NON-NLS-1$
            return !theEnd;
        }
        return false;
    }


    /**
     * The main method.
     *
     * @param args the arguments
     */
    @NonNls
    public static void main(String[] args) {
        String date = "2008-12-03 13:59:59"; //$NON-NLS-1$
        System.out.println("Input Date = " + date); //$NON-NLS-1$
        try {
            System.out.println("Delta from current = " + DateChecker.getDeltaFromCurrentDate(date, "yyyy-MM-dd HH:mm:ss")); //$NON-NLS-1$
        } catch (ParseException e) {
            System.out.println(e);
        }
        ArrayList<DateFormatInfo> list = DateChecker.getAllValidDatesPatternAndRegEx();
        for (DateFormatInfo info : list) {
            System.out.println(info.getDatePattern() + " - " + info.getDateRegEx()); //$NON-NLS-1$
        }
    }
}
