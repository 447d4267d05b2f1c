package com.obvelor.lisa.report.model;

import org.apache.log4j.Logger;

/**
 * Base of the report model objects. String fields are stored in VARCHAR columns of the report
 * database, so each setter passes its value through enforceColumnLength, which cuts a value that
 * is longer than its column and logs that it did.
 */
public abstract class AbstractModelObject {

    /** Length of a string column unless a longer one is named in COLUMN_LENGTHS. */
    public static final int DEFAULT_COLUMN_LENGTH = 255;

    /** Columns that hold longer text: the event filter, staging document and parameters. */
    private static final String[][] COLUMN_LENGTHS = {
        { "event_filter", "1024" },
        { "stagingdoc", "1024" },
        { "params", "1024" },
        { "value", "1024" },
    };

    protected AbstractModelObject() {
    }

    public static int getColumnLength(Class cls, String column) {
        for (int i = 0; i < COLUMN_LENGTHS.length; i++) {
            if (COLUMN_LENGTHS[i][0].equalsIgnoreCase(column)) {
                return Integer.parseInt(COLUMN_LENGTHS[i][1]);
            }
        }
        return DEFAULT_COLUMN_LENGTH;
    }

    /**
     * Returns value, cut to the length of the column; null stays null.
     */
    protected static String enforceColumnLength(Logger log, Class cls, String column, String value) {
        if (value == null) {
            return null;
        }
        int max = getColumnLength(cls, column);
        if (value.length() <= max) {
            return value;
        }
        if (log != null) {
            log.warn(cls.getName() + "." + column + " is longer than " + max + " characters and was cut: " + value);
        }
        return value.substring(0, max);
    }
}
