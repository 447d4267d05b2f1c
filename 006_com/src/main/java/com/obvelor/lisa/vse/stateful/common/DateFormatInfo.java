package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.util.text.RegexUtil;

import java.util.regex.Pattern;

/**
 * Info on a regex and date format pair.
 * The "derivedFromGenericPattern" indicates whether the instance is the system preparsed regular expression.
 * "containsTimestamp" indicates if the regular expression and pattern contains a time in hours and minutes.
 * "containsDelimitedShortMonthName" allows the system to eliminate matching certain date patterns when the regex 
 * does not allow delimited short month names.
 * This increases performance when dealing with some types of data logs.
 */
public class DateFormatInfo {
    private final  String datePattern;
    private final String dateRegEx;
    private final Pattern compiledRegex;
    private boolean derivedFromGenericPattern;
    private boolean containsTimestamp;
    private boolean containsDelimitedShortMonthName;
    private boolean containsFourDigitYear;
      
    /**
     * Instantiates a new date format info.
     *
     * @param datePattern the date pattern
     * @param dateRegEx the date reg ex
     * @param derived the derived
     */
    public DateFormatInfo(String datePattern, String dateRegEx, boolean derived) {
        this.datePattern = datePattern;
        this.dateRegEx = dateRegEx;
        // The regex is compiled once here so matching loops reuse it; matching is case
        // insensitive.
        this.compiledRegex = RegexUtil.getPattern(dateRegEx, Pattern.CASE_INSENSITIVE);
        this.derivedFromGenericPattern = derived;
        // A pattern counts as holding a time when it contains "hh:mm" in any case, so a time
        // written without minutes is not flagged.
        this.containsTimestamp = RegexUtil.isMatch("(?i).*hh:mm.*", datePattern);
        // Only derived entries are checked: "mmm" next to '-', '/' or '.' on either side marks a
        // delimited short month name, for example "dd-MMM-yyyy".
        this.containsDelimitedShortMonthName = derived && RegexUtil.isMatch("(?i)(.*[\\-/\\.]mmm\\b.*)|(.*\\bmmm[\\-/\\.].*)", datePattern) ;
        // Any "yyyy" in any case marks a four digit year, which getMatchingDateFormatInfo2 uses to
        // skip entries.
        this.containsFourDigitYear = RegexUtil.isMatch("(?i).*yyyy.*", datePattern);
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getDateRegEx() {
        return dateRegEx;
    }

    public Pattern getCompiledRegex() {
        return compiledRegex;
    }

    public boolean isDerivedFromGenericPattern() {
        return derivedFromGenericPattern;
    }
    public boolean containsTimestamp() {
        return containsTimestamp;
    }

    public boolean containsFourDigitYear() {
        return containsFourDigitYear;
    }

    public boolean containsDelimitedShortMonthName() {
        return this.containsDelimitedShortMonthName;
    }


    @Override
    public String toString(){
       return datePattern+" - "+dateRegEx;
    }
}
