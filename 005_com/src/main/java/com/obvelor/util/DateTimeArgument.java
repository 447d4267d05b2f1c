package com.obvelor.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A command line argument that takes a date, or a date and time, in one of the given formats.
 */
public class DateTimeArgument extends CmdLineArgument<Date> {

    public enum Format {
        DATE_TIME("yyyy-MM-dd HH:mm:ss"), DATE_ONLY("yyyy-MM-dd");

        private final String pattern;

        Format(String pattern) {
            this.pattern = pattern;
        }
    }

    private Format[] formats;

    public DateTimeArgument(char shortTag, String longTag, String argumentWord, String description, Format[] formats) {
        super(shortTag, longTag, argumentWord, description);
        this.formats = formats;
    }

    @Override
    public String validate(String value) {
        return parse(value) == null ? getDescription() : null;
    }

    @Override
    public Date asObject(String value) {
        return parse(value);
    }

    private Date parse(String value) {
        for (Format format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format.pattern);
            sdf.setLenient(false);
            String text = value.trim();
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
            // try the next format
        }
        return null;
    }
}
