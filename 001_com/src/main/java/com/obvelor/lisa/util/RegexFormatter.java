package com.obvelor.lisa.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

/**
 * A formatter for formatted text fields that accepts only text matching a regular expression.
 * After a successful {@link #stringToValue(String)} the matcher of that text is available to
 * subclasses through {@link #getMatcher()}.
 */
public class RegexFormatter extends DefaultFormatter {

    private static final long serialVersionUID = 1L;

    private Pattern pattern;
    private Matcher matcher;

    public RegexFormatter() {
        super();
    }

    public RegexFormatter(String pattern) {
        this(Pattern.compile(pattern));
    }

    public RegexFormatter(Pattern pattern) {
        this();
        setPattern(pattern);
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * @return the matcher of the last text accepted
     */
    protected Matcher getMatcher() {
        return matcher;
    }

    /**
     * @throws ParseException if the text does not match the pattern
     */
    public Object stringToValue(String text) throws ParseException {
        if (pattern != null) {
            Matcher m = pattern.matcher(text == null ? "" : text);
            if (!m.matches()) {
                throw new ParseException("Text does not match " + pattern.pattern(), 0);
            }
            matcher = m;
        }
        return super.stringToValue(text);
    }
}
