package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.common.MagicStringGeneratorConstants;
import com.obvelor.lisa.vse.common.VSEDateUtilConstants;
import com.obvelor.lisa.vse.stateful.common.helpers.beans.DateIndexEntry;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.DateUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility class for generalizing the dates in a <code>Transaction</code>.
 */
public class VSEDateUtil implements VSEDateUtilConstants, MagicStringGeneratorConstants {

    public static Logger logger = Logger.getLogger(VSEDateUtil.class.getName());

    private static List<String> months;
    static Pattern delimitedShortMonthNameRegex;
    static Pattern fourDigitYearRegex;
    static Pattern shortMonthRegex;

    @NonNls
    static Pattern timestampRegex = Pattern.compile("(?sm).*\\d{1,2}:\\d\\d.*");
    private static AtomicLong threadCounter = new AtomicLong();
    /**
     * The pool has one thread per processor and is shared by the preflight checks and the pattern
     * matchers. Its threads are daemon threads, so this static pool does not keep the JVM alive.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime()
                                                                                    .availableProcessors(), new ThreadFactory() {

                                                                                    public Thread newThread(Runnable task) {
                                                                                        Thread t = Executors.defaultThreadFactory()
                                                                                                            .newThread(task);
                                                                                        t.setName("DateUtilPreParser thread " + threadCounter
                                                                                                        .incrementAndGet() + "");
                                                                                        t.setDaemon(true);
                                                                                        return t;
                                                                                    }
                                                                                });

    /**
     * Builds the month regexes from the configured short month names
     * (JAN, FEB, MAR . . . OCT, NOV, DEC by default), matched case-insensitively.
     */
    static {
        // The property is a comma-separated list of month names, and the names are put into the
        // regexes as they are. The regexes use case-insensitive matching.
        String localizedMonthNames = System.getProperty("lisa.vse.datechecker.months", "JAN,FEB,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC");
        String[] monthArray = localizedMonthNames.split(",");
        months = Arrays.asList(monthArray);

        StringBuilder sb = new StringBuilder();
        for (String month : months) {
            sb.append(month).append('|');
        }
        // This drops the '|' left after the last month name. split always returns at least one
        // element, so the builder is never empty at this point.
        sb.deleteCharAt(sb.length() - 1);
        String monthsAsRegex = sb.toString();

        // The backreference \1 makes the month name need the same delimiter on both sides. "29 FEB
        // 2008" and "25-mar-2008" match, but "29-FEB 2008" does not.
        delimitedShortMonthNameRegex = Pattern
                                               .compile("(?ism).*([ /\\.\\-])(" + monthsAsRegex + ")\\1.*");

        // This matches a month name joined to a one- or two-digit number on either side, such as
        // "29jun" or "JUN29", with a word boundary at the outer ends.
        shortMonthRegex = Pattern.compile("(?ism).*((?:\\b(?:" + monthsAsRegex
                                                       + ")\\d{1,2}\\b)|" + "(?:\\b\\d{1,2}(?:" + monthsAsRegex
                                                       + ")\\b)).*");

        /** this is configurable so we don't miss matches for some wacky locale */
        String defaultYearRegex = "(?ism).*((\\d[ ./-]\\b(19|20)[0-9]{2})|"
                                  + "((" + monthsAsRegex + ")[. /-](19|20)[0-9]{2})|" + "((19|20)[0-9]{2}[. /-][0-9]{2})).*";
        // The year regex can be replaced by a system property. The default looks for a 19xx or
        // 20xx year after a digit and separator or after a month name, or followed by a separator
        // and two digits.
        String propertyYearRegex = System.getProperty("lisa.vse.datechecker.coarse.year.regex", defaultYearRegex);
        fourDigitYearRegex = Pattern.compile(propertyYearRegex);
    }

    /**
     * Generalizes all the dates in a <code>Transaction</code>. This includes
     * looking at all the <code>Response</code>s and determining what date in
     * the request that any date in the response may be relative to.
     * 
     * @param transaction
     */
    public static boolean generalizeDates(Transaction transaction) {
        Date dateInRequest = generalizeDates(transaction.getRequest());
        // Request arguments are handled first, because the first date found there becomes the
        // anchor for dates in the responses.
        return generalizeDates(transaction.getResponses(), dateInRequest);
    }

    /**
     * Returns the date pattern associated with the given <code>Parameter</code>.
     * 
     * @param parm
     * @return The date pattern for the given <code>Parameter</code>.
     */
    public static String getDatePattern(Parameter parm) {
        ArgumentType type = ArgumentType.getType(parm);
        return type.getDatePattern();
    }

    /**
     * Returns <code>true</code> if the given <code>Parameter</code> is
     * associated with a date pattern.
     * 
     * @param parm
     * @return <code>true</code> if the given <code>Parameter</code> is
     *         associated with a date pattern.
     */
    public static boolean isDateParameter(Parameter parm) {
        // A parameter is a date parameter only when its argument type has a non-empty date
        // pattern.
        return (parm != null) && (!StrUtil.isEmpty(getDatePattern(parm)));
    }

    /**
     * Parses the given <code>dateString</code> into a <code>Date</code>. Uses
     * the <code>Parameter</code> to determine the date pattern, then delegates
     * to {@link #parseDate(String, String)}.
     * <p/>
     * If the <code>Parameter</code> is <code>null</code> then <code>null</code>
     * is returned. If the <code>Parameter</code> is not associated with a date
     * pattern, then <code>null</code> is returned.
     * 
     * @param dateString
     * @param parm
     * @return The <code>Date</code> or <code>null</code> if there was a problem
     *         parsing the <code>dateString</code>.
     */
    public static Date parseDate(String dateString, Parameter parm) {
        if (!isDateParameter(parm)) {
            return null;
        }
        String pattern = getDatePattern(parm);
        if (VSE.isDebugEnabled()) {
            VSE.debug(null, "VSEDateUtil.parseDate()", "Pattern is " + pattern + ", dateString is " + dateString);
        }
        return parseDate(dateString, pattern);
    }

    /**
     * Parses the given <code>dateString</code> into a <code>Date</code> using
     * the given <code>datePattern</code> to determine which
     * <code>java.text.SimpleDateFormat</code> to use.
     * 
     * @param dateString
     * @param pattern
     * @return The <code>Date</code> or <code>null</code> if there was a problem
     *         parsing the <code>dateString</code>.
     */
    private static Date parseDate(String dateString, String pattern) {
        SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(pattern, false);
        Date returnVal = null;
        try {
            returnVal = DateUtils.parseDateString(dateString, sdf);
        }
        catch (ParseException e) {
            VSE.warn(null, "VSEDateUtil.parseDate()", "non-fatal but unexpected date parse exception.  inputDate = " + dateString
                + ", datePattern = " + pattern + ", exception = " + e.toString());
        }
        return returnVal;
    }

    /**
     * Parses the given <code>input</code> and the given
     * <code>reqArg</code> into <code>java.util.Date</code>'s so that it can
     * be properly compared in a numerical manner. If the date pattern can not
     * be determined, this method returns <code>null</code> 
     * @param inputDate the String to parse and convert into a <code>Date</code>.
     * @param reqArg the <code>Parameter</code> that holds the <code>Date</code>
     * pattern to use in the parsing.
     *            
     * @return an array of two <code>Date</code>'s representing the two
     *         <code>String</code>'s.
     */
    public static Date[] getComparedDates(String inputDate, Parameter reqArg) {
        if (reqArg == null) {
            return null;
        }

        Date[] dates = new Date[2];
        ArgumentType type = ArgumentType.getType(reqArg);
        // When the pattern exists but a value fails to parse, the array is still returned. It may
        // then hold null in one or both slots.
        if (type.getDatePattern() == null) {
            return null;
        }

        String pattern = type.getDatePattern();
        SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(pattern, false);
        try {
            dates[0] = DateUtils.parseDateString(inputDate, sdf);
            dates[1] = DateUtils.parseDateString(reqArg.getValue(), sdf);
        }
        catch (ParseException e) {
            logger.warn("non-fatal but unexpected date parse exception. inputDate=" + inputDate + " reqArg=" + reqArg, e);
        }

        return dates;
    }

    /**
     * Generalizes the dates in the given <code>Request</code>.
     * 
     * @param request
     * @return The first date found in the <code>Request</code> arguments or
     *         <code>null</code> if no dates were found.
     */
    private static Date generalizeDates(Request request) {
        return generalizeDatesInList(request.getArguments());
    }

    /**
     * Generalizes the dates in a <code>List</code> of <code>Response</code>s.
     * 
     * @param responses
     * @param reqDate The <code>Date</code> in the <code>Request</code> that
     *            <code>Date</code>s in the <code>Response</code> should be
     *            relative to.
     * @return <code>true</code> if any response body was changed,
     *         <code>false</code> if none were changed.
     */
    private static boolean generalizeDates(List<Response> responses, Date reqDate) {
        boolean changed = false;
        for (Response response : responses) {
            if (!response.isBinary() && !StrUtil.isEmpty(response.getBodyAsString())) {
                // The non-short-circuit | keeps changed true once any response has changed. The
                // call itself comes first, so every response is processed either way.
                changed = findAndGeneralizeDatesInResponseString(response, reqDate) | changed;
            }
        }
        return changed;
    }

    /**
     * Generalizes the dates in a <code>ParameterList</code>.
     * 
     * @param list
     * @return The first date found in the <code>ParameterList</code> or
     *         <code>null</code> if no dates were found.
     */
    private static Date generalizeDatesInList(ParameterList list) {
        Date firstDateFound = null;
        DateFormatInfo dateFormatInfo;
        for (Parameter argument : list) {
            dateFormatInfo = DateChecker.getMatchingDateFormatInfo(argument.getValue());
            if (dateFormatInfo != null) {
                // Only the first matching argument provides the anchor date, but every matching
                // argument is marked as a date.
                if (firstDateFound == null) {
                    firstDateFound = DateUtils.getDateFromString(argument.getValue(), dateFormatInfo.getDatePattern());
                }
                markArgumentAsDate(argument, dateFormatInfo);
            }
        }
        return firstDateFound;
    }

    /**
     * Marks an argument as a date in the <code>Transaction</code> for use with
     * date delta checking.
     * 
     * @param argument The <code>Parameter</code> that is a date.
     * @param dateFormatInfo The <code>DateFormatInfo</code> object that
     *            indicates the date pattern that matched the value in the
     *            <code>Parameter</code>.
     */
    private static void markArgumentAsDate(Parameter argument, DateFormatInfo dateFormatInfo) {
        try {
            // The delta is computed only to prove that the value parses with the pattern. On a
            // ParseException the argument type is left unchanged.
            DateChecker.getDeltaFromCurrentDate(argument.getValue(), dateFormatInfo.getDatePattern());
            ArgumentType type = ArgumentType.getType(argument);
            type.setDatePattern(dateFormatInfo.getDatePattern());
            type.setOperator(ArgumentType.Operator.ANY);
            argument.setType(type);
        }
        catch (ParseException pe) {
            logger.warn("non-fatal but unexpected date parse exception " + argument + " " + dateFormatInfo, pe);
        }
    }

    /**
     * Generalizes dates in plain text by wrapping it in a temporary non-binary response. It passes
     * no request date, so the dates become relative to the current date. Empty or null text is
     * returned as it is.
     */
    public static String generalizeDates(String text) {
        if (!StrUtil.isEmpty(text)) {
            Response response = new Response();
            response.setBinary(false);
            response.setBody(text);
            if (findAndGeneralizeDatesInResponseString(response, null)) {
                text = response.getBodyAsString();
            }
        }
        return text;
    }

    /**
     * Generalizes the dates in a <code>Response</code>. All the dates in the
     * <code>Response</code> will be put relative to the current date or
     * relative to the given <code>reqDate</code>.
     * 
     * @param response The <code>Response</code> from a <code>Transaction</code>
     *            .
     * @param reqDate The <code>Date</code> in the <code>Request</code> that
     *            <code>Date</code>s in the <code>Response</code> should be
     *            relative to.
     * @return <code>true</code> if the response body was changed,
     *         <code>false</code> if it was not.
     */
    static boolean findAndGeneralizeDatesInResponseString(Response response, Date reqDate) {
        boolean changed = false;
        String body = response.getBodyAsString();

        StringBuilder content = null;
        ArrayList<DateFormatInfo> listDateRegEx = DateChecker.getAllValidDatesPatternAndRegEx();
        logger.trace("=========================== begin preflight");

        // this runs a couple of 'preflight' checks. this decides if we need to
        // continue checking the dates
        // against each of our regexes (really intensive operation).
        Future<Boolean> contains4digitYearFuture = hasFourDigitYear(body);
        Future<Boolean> timestampFuture = hasTimestamp(body);
        Future<Boolean> containsShortMonthFuture = hasShortMonth(body);

        boolean containsShortMonth;
        boolean containsDelimitedShortMonthName;
        boolean containsTimestamp;
        boolean contains4digitYear;
        try {
            containsShortMonth = containsShortMonthFuture.get();
            // A short month joined to a number already implies a month name, so the
            // delimited-month regex is evaluated only when containsShortMonth is false.
            containsDelimitedShortMonthName = containsShortMonth || RegexUtil.isMatch(delimitedShortMonthNameRegex, body);
            containsTimestamp = timestampFuture.get();
            contains4digitYear = contains4digitYearFuture.get();
        }
        catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }

        logger.trace("=========================== begin date check loop");

        int flags = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE |
                    Pattern.UNICODE_CASE;

        List<DateFormatInfo> hits = Collections.synchronizedList(new ArrayList<DateFormatInfo>());
        // The latch starts at the number of patterns, and every path through the loop below must
        // count it down once. Skipped patterns do it inline and submitted ones do it in
        // QuickMatcher. A path that missed its countdown would leave latch.await() blocked
        // forever.
        CountDownLatch latch = new CountDownLatch(listDateRegEx.size());
        // With one permit per processor, at most that many matcher tasks are submitted and
        // unfinished at once. The loop blocks on acquire instead of queueing every pattern in the
        // pool.
        Semaphore threadLimitSem = new Semaphore(Runtime.getRuntime().availableProcessors());

        int howManyTimesDidWeLookHard = 0;
        for (DateFormatInfo dateFormatInfo : listDateRegEx) {
            String regEx = dateFormatInfo.getDateRegEx();

            // Each skip below counts the latch down before continuing, to keep the latch total in
            // step with the pattern list.
            if (dateFormatInfo.containsTimestamp() && !containsTimestamp) {
                if (logger.isTraceEnabled()) {
                    logger.trace("NOT checking for " + dateFormatInfo + " in string of length " + body.length()
                        + " (regex contains a timestamp and we know there isn't one in the string)");
                }
                latch.countDown();
                continue;
            }

            if (dateFormatInfo.containsDelimitedShortMonthName() && !containsDelimitedShortMonthName) {
                if (logger.isTraceEnabled()) {
                    logger.trace("NOT checking for " + dateFormatInfo + " in string of length " + body.length()
                        + " (regex contains a delimited short month name and we know there isn't one in the string)");
                }
                latch.countDown();
                continue;
            }

            // contains a month name, but isn't one of the generic ones
            if (!dateFormatInfo.isDerivedFromGenericPattern() &&
                regEx.contains(months.get(0)) && !containsShortMonth) {
                if (logger.isTraceEnabled()) {
                    logger.trace("NOT checking for " + dateFormatInfo + " in string of length " + body.length()
                        + " (regex contains a month name (but isn't generic) and we know there isn't a short month name with a word boundary on at least one side)");
                }
                latch.countDown();
                continue;
            }

            if (dateFormatInfo.containsFourDigitYear() && !contains4digitYear) {
                if (logger.isTraceEnabled()) {
                    logger.trace("NOT checking for " + dateFormatInfo + " in string of length " + body.length()
                        + " (regex contains a 4-digit year and we know there isn't one in the string)");
                }
                latch.countDown();
                continue;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Checking for " + regEx + " in string of length " + body.length());
            }

            howManyTimesDidWeLookHard++;
            Pattern p = RegexUtil.getPattern(regEx, flags);

            try {
                threadLimitSem.acquire();
                threadPool.execute(new QuickMatcher(latch, threadLimitSem, dateFormatInfo, p, body, hits));
            }
            catch (InterruptedException e) {
                logger.error("Failed to acquire working semaphore????", e);
                latch.countDown();
            }
        }

        // wait until every pattern has been either skipped or checked
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Found " + hits.size() + " hits out of " + listDateRegEx.size()
                + " looked hard " + howManyTimesDidWeLookHard);
        }

        // iterate through all the matched date regexes and collect the
        // positions of the matching strings
        Matcher matcher = null;
        DateFormatInfo dateFormatInfo;
        String regEx;
        String date;
        String replacement;
        // Entries are kept in DateIndexEntry order, and a match is added only if no entry already
        // starts at the same position. As a result, the first hit whose match starts at a given
        // index decides the pattern used there.
        TreeMap<DateIndexEntry, DateFormatInfo> dateIndices = new TreeMap<DateIndexEntry, DateFormatInfo>();
        for (DateFormatInfo dateInfo : hits) {
            dateFormatInfo = dateInfo;
            // The first hit copies the body, and each later hit reloads the unchanged response
            // body. Every pattern therefore searches the original text, and the positions stay
            // valid for the replacement pass.
            if (content == null) {
                content = new StringBuilder(body.length() * 2);
                content.append(body);
            }
            else {
                content.delete(0, content.length());
                content.append(response.getBodyAsString());
            }
            regEx = dateFormatInfo.getDateRegEx();
            Pattern p = RegexUtil.getPattern(regEx, flags);
            matcher = p.matcher(content);
            while (matcher.find()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Pattern used: " + dateFormatInfo.getDatePattern());
                    logger.debug("RegEx used " + regEx);
                }
                boolean exists = false;
                for (DateIndexEntry index : dateIndices.keySet()) {
                    if (index.startMatches(matcher.start())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    dateIndices.put(new DateIndexEntry(matcher.start(), matcher.end()), dateFormatInfo);
                }
            }
        }
        boolean replaced = false;
        for (Map.Entry<DateIndexEntry, DateFormatInfo> dateEntry : dateIndices.entrySet()) {
            DateIndexEntry indices = dateEntry.getKey();
            // A date that already sits inside an unterminated {{= ... expression is left alone, so
            // that no variable function is nested inside another.
            if (isMagicDateAlready(indices.getStart(), indices.getEnd(), content.toString())) {
                continue;
            }
            dateFormatInfo = dateEntry.getValue();
            date = content.substring(indices.getStart(), indices.getEnd());

            try {
                // With no request date, each date is made relative to the current date. Otherwise
                // it is made relative to the first date found in the request arguments.
                if (reqDate == null) {
                    String deltaString;
                    if (dateFormatInfo.containsTimestamp()) {
                        long timeDeltaFromCurrentDate = DateChecker.getTimeDeltaFromCurrentDate(date,
                                                                                                dateFormatInfo.getDatePattern());
                        deltaString = getTimeDeltaString(timeDeltaFromCurrentDate);
                    }
                    else {
                        int deltaFromCurrentDate = DateChecker.getDeltaFromCurrentDate(date,
                                                                                       dateFormatInfo.getDatePattern());
                        // Day deltas read "0" for the same day and, for example, "5D" or "-3D"
                        // otherwise.
                        deltaString = deltaFromCurrentDate + (deltaFromCurrentDate != 0 ? "D" : "");
                    }
                    replacement = getDateVariableString("doDateDeltaFromCurrent", dateFormatInfo.getDatePattern(), deltaString, date);
                }
                else {
                    String deltaString;
                    if (dateFormatInfo.containsTimestamp()) {
                        long timeDeltaFromRequestDate = DateChecker.getTimeDeltaFromDate(date, dateFormatInfo.getDatePattern(), reqDate);
                        deltaString = getTimeDeltaString(timeDeltaFromRequestDate);
                    }
                    else {
                        int deltaFromRequestDate = DateChecker.getDeltaFromDate(date, dateFormatInfo.getDatePattern(), reqDate);
                        deltaString = deltaFromRequestDate + (deltaFromRequestDate != 0 ? "D" : "");
                    }
                    replacement = getDateVariableString("doDateDeltaFromRequest", dateFormatInfo.getDatePattern(), deltaString, date);
                }
            }
            catch (ParseException pe) {
                replacement = null;
            }
            if (replacement != null) {
                content.replace(indices.getStart(), indices.getEnd(), replacement);
                replaced = true;
            }
        }

        // The body is rewritten, and true is returned, only if at least one replacement was made.
        if (replaced) {
            if (logger.isTraceEnabled()) {
                logger.trace("New content length " + content.length());
            }

            response.setBody(content.toString());
            changed = true;
        }

        return changed;
    }

    /**
     * Check if there's some variable function already inserted at this point in
     * the string. We don't need to insert one here.
     * 
     * @param startIndex we're checking preceding string before this index AND
     *            following string AFTER this index.
     * @param endIndex See `startIndex`
     * @param content The content we're looking into.
     * @return if there's some variable function already inserted at this point
     *         in the string.
     */
    static boolean isMagicDateAlready(int startIndex, int endIndex, String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        // The method returns false only when there is less than 3 characters before the match and
        // also less than 4 after it. If either side has room, the scan goes on.
        if (((startIndex  - 3) < 0) && ((endIndex + 4) > content.length())) {
            return false;
        }
        // first check where we are. does the previous bit of string contain {{=
        // and if so is there an }} in between?
        int indexOfLastPropStart = content.substring(0, startIndex).lastIndexOf("{{=");
        if (indexOfLastPropStart < 0) {
            return false;
        }
        int indexOfLastPropEnd = content.substring(indexOfLastPropStart, startIndex).indexOf("}}");
        if (indexOfLastPropEnd >= 0) {
            return false;
        }

        // Now check for not terminated variable function in the case of
        // caseSensitiveReplace
        if (!content.substring(indexOfLastPropStart).startsWith("{{=caseSensitiveReplace")) {
            return true;
        }

        // The text is XML-decoded first, because the expression is stored with entity-encoded
        // quotes, as in getDateVariableString.
        String decodedString = XMLUtils.decodeString(content.substring(indexOfLastPropStart, startIndex));
        // Do lastIndexOf since we could have something like
        // caseSensitiveReplace(...)+caseSensitiveReplace(...)+...=..
        // ie when the same value is replaced in more than one place
        return (decodedString.lastIndexOf(CommonUtils.functionEndStr_XMLDecoded + "}}") < 0);
    }

    /**
     * Checks if the given text contains a short month name (JAN, mar, sEp)
     * directly joined to a one- or two-digit number.
     * 
     * @param body
     * @return
     */
    public static Future<Boolean> hasShortMonth(final String body) {
        return threadPool.submit(new Callable<Boolean>() {

            public Boolean call() {
                return RegexUtil.isMatch(shortMonthRegex, body);
            }
        });
    }

    /**
     * Checks if the given text contains a timestamp via the regex
     * (?sm).*\d{1,2}:\d\d.*.
     * 
     * @param body
     * @return
     */
    public static Future<Boolean> hasTimestamp(final String body) {
        return threadPool.submit(new Callable<Boolean>() {

            public Boolean call() {
                return RegexUtil.isMatch(timestampRegex, body);
            }
        });
    }

    /**
     * Check the string if matches a regex for strings containing a four-digit
     * year number. Use the configurable lisa.vse.datechecker.coarse.year.regex
     * property for this
     * 
     * @param body
     * @return a future yielding true if the body contains a 4 digit year
     */
    public static Future<Boolean> hasFourDigitYear(final String body) {
        return threadPool.submit(new Callable<Boolean>() {

            public Boolean call() {
                boolean isMatch = RegexUtil.isMatch(fourDigitYearRegex, body);
                // If the coarse regex misses, the four configured full-date regexes are tried as a
                // fallback, each bounded by word boundaries.
                if (!isMatch) {
                    int flags = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE |
                                Pattern.UNICODE_CASE;
                    Pattern p = RegexUtil
                                         .getPattern("(\\b" + Environment.getProperty("lisa.vse.datechecker.ddmmmyyyyregex") + "\\b)|" +
                                                     "(\\b" + Environment.getProperty("lisa.vse.datechecker.mmmddyyyyregex") + "\\b)|" +
                                                     "(\\b" + Environment.getProperty("lisa.vse.datechecker.yyyyddmmmregex") + "\\b)|" +
                                                     "(\\b" + Environment.getProperty("lisa.vse.datechecker.yyyymmmddregex") + "\\b)",
                                                     flags);
                    isMatch = p.matcher(body).find();
                }
                return isMatch;
            }
        });
    }

    private static String getDateVariableString(String functionName, String pattern, String delta, String originalValue) {
        return "{{=" + functionName + "(&quot;" + pattern + "&quot;,&quot;" + delta + "&quot;);"
               + "/*" + originalValue + "*/" + "}}";
    }

    /**
     * Splits a millisecond delta into days, hours, minutes, seconds and milliseconds, and leaves
     * out the zero parts. For example, 90061001 becomes "1D 1H 1M 1S 1Ms" and 3600000 becomes
     * "1H". A zero delta gives "0M". Java's % keeps the sign of the dividend, so -3600000 gives
     * "-1H".
     */
    private static String getTimeDeltaString(long timeDelta) {
        long days = timeDelta / 86400000L;
        long x = timeDelta % 86400000L;
        long hours = x / 3600000L;
        x = x % 3600000L;
        long minutes = x / 60000L;
        x = x % 60000L;
        long seconds = x / 1000L;
        long millis = x % 1000L;
        if ((days == 0) && (hours == 0) && (minutes == 0) && (seconds == 0) && (millis == 0)) {
            return "0M";
        }
        // Every part except the last ends with a space, and trim() removes the trailing space left
        // when later parts are zero.
        return (((days == 0 ? "" : days + "D ") + (hours == 0 ? "" : hours + "H ")
                 + (minutes == 0 ? "" : minutes + "M ") + (seconds == 0 ? "" : seconds + "S ") + (millis == 0 ? "" : millis + "Ms"))).trim();
    }

    @NonNls
    public static void main(String[] args) throws Exception {
        Transaction transaction = new Transaction();
        Request req = transaction.getRequest();
        ParameterList pl = req.getArguments();
        req.setOperation("SI");
        pl.addParameters("city=Dallas&date=25-mar-2008");
        System.out.println("Old values: ");
        for (Parameter arg : pl) {
            System.out.println(arg.getKey() + "/" + arg.getValue() + "/" + arg.getType());
        }
        String content = "My DOB is 29jun and yours is 29 FEB 2008. Bob left on 09.20.2007.  ";
        Response response = new Response();
        response.setBody(content);
        System.out.println("Original Content = " + response.getBodyAsString());
        transaction.addResponse(response);
        generalizeDates(transaction);
        System.out.println("New request values:");
        ParameterList newValues = transaction.getRequest().getArguments();
        for (Parameter arg : newValues) {
            System.out.println(arg.getKey() + "/" + arg.getValue() + "/" + arg.getType());
        }

        System.out.println("New Response: " + transaction.getResponses().get(0).getBodyAsString());
    }

    /**
     * Runnable that tests one date regex against the body and records the format if it matches. It
     * is created only after the caller has taken a permit from the shared semaphore, and every
     * instance counts the shared latch down exactly once.
     */
    static class QuickMatcher implements Runnable {

        private CountDownLatch latch;
        private Semaphore working;
        private Pattern pattern;
        private String body;
        private DateFormatInfo dfi;
        private List<DateFormatInfo> hits;

        public QuickMatcher(CountDownLatch latch, Semaphore working, DateFormatInfo dfi, Pattern p, String body,
                            List<DateFormatInfo> hits) {
            this.latch = latch;
            this.working = working;
            this.pattern = p;
            this.body = body;
            this.dfi = dfi;
            this.hits = hits;
        }

        public void run() {
            try {
                if (RegexUtil.findMatch(pattern, body) != null) {
                    // hits is a synchronized list because several pool threads add to it at the
                    // same time.
                    hits.add(dfi);
                }
            }
            finally {
                working.release();
                latch.countDown();
            }
        }
    }
}
