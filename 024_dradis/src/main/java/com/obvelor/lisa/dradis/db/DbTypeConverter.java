package com.obvelor.lisa.dradis.db;

import com.obvelor.lisa.utils.DradisDateUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbTypeConverter {

    static protected Log log = LogFactory.getLog(DbTypeConverter.class);

    public static Timestamp currentTimeInDatabaseFormat() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Converts the time value from current date format to the database format.
     * The database time (internal representation) might depend on the database and sometimes it is used use in the
     * queries.
     * 
     * @param timeValue
     *            the time value
     * @return the time value in current database specific format.
     */
    public static Timestamp toDatabaseTimestamp(String timeValue) {

        return normalizeTimestamp(timeValue);
    }

    /**
     * Converts the value of parameter input into the system internal timestamp format.
     * 
     * @param input
     *            to be converted to timestamp
     * @return timestamp object
     */
    public static Timestamp normalizeTimestamp(Object input) {
        try {
            if (input instanceof TIMESTAMP) {
                TIMESTAMP ts = (TIMESTAMP) input;
                try {
                    return ts.timestampValue();
                } catch (SQLException e) {
                    return null;
                }
            }
        } catch (java.lang.NoClassDefFoundError ex) {
            // Nothing to do: Oracle driver classes not available at runtime.
        }
        if (input instanceof String) {
            try {
                Date date = DradisDateUtils.parse((String) input);
                input = new Timestamp(date.getTime());
            } catch (ParseException e) {
                // expecting JDBC ts format 2011-05-23 13:12:50.123
                input = Timestamp.valueOf((String) input);
            }
        } else if (input instanceof Long) {
            input = new Timestamp((Long) input);
        } else if (input instanceof Calendar) {
            Calendar cal = (Calendar) input;
            long ms = cal.getTimeInMillis();
            input = new Timestamp(ms);
        } else if (input instanceof Date) {
            Date date = (Date) input;
            long ms = date.getTime();
            input = new Timestamp(ms);
        }
        // SQL Server and MySQL store less precision than milliseconds, so values are rounded to
        // match what those databases keep.
        if ((DbUtility.isSQLServer() || DbUtility.isMySQL()) && input instanceof Timestamp) {
            input = normalizeMsecs((Timestamp) input);
        }
        return (Timestamp) input;
    }

    /**
     * Converts the value of 'boolean' from the bean format to database format.
     * 
     * @param inputValue
     *            the input value
     * @return "1", "0", or null if the value is not recognised
     */
    public static String toDatabaseBoolean(String inputValue) {
        if (inputValue == null || inputValue.isEmpty()) {
            return null;
        }
        if (inputValue.equalsIgnoreCase("True")) {
            return "1";
        }
        if (inputValue.equalsIgnoreCase("False")) {
            return "0";
        }
        // Any integer counts: "2" or "-1" gives "1", and "0" gives "0". Text that is neither an
        // integer nor true/false gives null.
        try {
            int i = Integer.parseInt(inputValue);
            if (i != 0) {
                return "1";
            } else {
                return "0";
            }
        } catch (NumberFormatException e) {
            // not a recognised boolean value
        }

        return null;
    }

    /**
     * Converts string to boolean. If string is not convertible to sql int then returns true.
     * 
     * @param str
     * @return true unless string is "false" or "0"
     */
    public static boolean toBoolean(String str) {
        // Null, empty or unrecognised text all give true, because only an explicit "0" result
        // counts as false.
        return !"0".equals(DbTypeConverter.toDatabaseBoolean(str));
    }

    /**
     * Converts the value of 'boolean' from the bean format to database format.
     * 
     * @param inputValue
     *            the input value
     * @return "1" for true, "0" for false
     */
    public static String toDatabaseBoolean(boolean inputValue) {
        return (inputValue ? "1" : "0");
    }

    public static String currentTimeInBeanFormat() {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        return ts.toString();
    }

    /**
     * Converts the timestamp object from the database format to its string representation in the bean format.
     * 
     * @param inputObject
     *            the input value from the database (different databases return different types of objects, so it is up
     *            to the implementation to properly convert various types of java objects to a string representation)
     * @return a string representation of a given object that represents a timestamp in the database format
     */
    public static String fromDatabaseTimestamp(Object inputObject) {
    	if ( inputObject == null ) {
    		return null;
    	}
    	
        try {
            if (inputObject instanceof TIMESTAMP) {
                TIMESTAMP ts = (TIMESTAMP) inputObject;
                try {
                    // The Oracle value is taken as a java.sql.Timestamp. This is a Date, which the
                    // branch below then handles.
                    Date date = ts.timestampValue();
                    inputObject = date;
                } catch (SQLException e) {
                    log.error(e.toString());
                    return null;
                }
            }
        } catch (java.lang.NoClassDefFoundError ex) {
            // Nothing to do: Oracle driver classes not available at runtime.
        }
        if (inputObject instanceof Calendar) {
            Calendar cal = (Calendar) inputObject;
            long ms = cal.getTimeInMillis();
            inputObject = new Timestamp(ms);
        } else if (inputObject instanceof Date) {
            Date date = (Date) inputObject;
            long ms = date.getTime();
            inputObject = new Timestamp(ms);
        }
        if ((DbUtility.isSQLServer() || DbUtility.isMySQL()) && inputObject instanceof java.sql.Timestamp) {
            inputObject = normalizeMsecs((java.sql.Timestamp) inputObject);
        }

        return DradisDateUtils.format(new Date(((Timestamp) inputObject).getTime()));
    }

    /**
     * Converts boolean value from the database format to the string representation in the bean format.
     * 
     * @param inputObject
     *            what to convert
     * @return a string representation of a given object that represents boolean in the database format
     */
    public static String fromDatabaseBoolean(Object inputObject) {
        if (inputObject == null) {
            return null;
        }
        if (inputObject instanceof Boolean) {
            Boolean b = (Boolean) inputObject;
            if (b) {
                return "True";
            } else {
                return "False";
            }
        }

        String inputValue = inputObject.toString();
        try {
            int i = Integer.parseInt(inputValue);
            if (i != 0) {
                return "True";
            } else {
                return "False";
            }
        } catch (NumberFormatException e) {
            // nothing to do - we might have already correct input format.
        }

        // Text that is not an integer, such as "True", passes through unchanged.
        return inputValue;
    }

    public static boolean fromBoolean(Object inputObject) {
        // The result from fromDatabaseBoolean is compared directly, so a null input does not reach
        // a true/false answer.
        return DbTypeConverter.fromDatabaseBoolean(inputObject).equalsIgnoreCase("True");
    }

    private static void fixMinYear(Timestamp ts) {
        // SQLServer rejects negative years; clamp them to 1900.
        if (ts != null && ts.getYear() < 0) {
            // setYear(0) here means year 1900.
            ts.setYear(0);
        }
    }

    /**
     * Rounds the milliseconds to the precision the database stores: hundredths of a second for SQLServer, whole
     * seconds for MySQL.
     * 
     * @param input
     *            the timestamp to normalize
     * @return the normalized timestamp
     */
    public static Timestamp normalizeMsecs(Timestamp input) {

        log.debug("normalizing timestamp milliseconds for sql server: before: " + input);

        Timestamp ts = input;
        int divisor = 10;
        if (DbUtility.isSQLServer()) {
            // The year is corrected in place on the caller's object before rounding.
            fixMinYear(ts);
        }
        if (DbUtility.isMySQL()) {
            divisor = 1000;
        }
        long ms = ts.getTime();
        long prefix = (ms / divisor);
        long suffix = (ms % divisor);
        if (suffix >= ((5 * divisor) / 10)) {
            prefix++;
        }
        ms = prefix * divisor;
        // A new Timestamp is returned; the input object's time is not changed by the rounding.
        input = new Timestamp(ms);

        log.debug("normalizing timestamp milliseconds for sql server: after: " + input);

        return input;
    }

    public static String getRowStringValue(Map<String, Object> row, String columName) {
        // A missing column and a null value both give an empty string, never null.
        return row.get(columName) != null ? row.get(columName).toString() : "";
    }

    /**
     * Converts long value to database specific timestamp
     * 
     * @param time
     *            milliseconds to convert to database specific timestamp
     * @return database specific timestamp
     */
    public static String convertToDbSpecificTimestamp(long time) {
        return convertToDbSpecificTimestamp(Long.valueOf(time));
    }

    /**
     * Converts Object value to database specific timestamp
     * 
     * @param obj
     *            Object to convert to database specific timestamp
     * @return database specific timestamp
     */
    public static String convertToDbSpecificTimestamp(Object obj) {
        if (DbUtility.isSQLServer()) {
            // Style 21 tells SQL Server to read the yyyy-mm-dd hh:mi:ss.mmm form that
            // Timestamp.toString produces.
            return " CONVERT(DATETIME,'" + normalizeTimestamp(obj) + "',21)";

        } else if (DbUtility.isOracle() || DbUtility.isDB2()) {
            return " TO_TIMESTAMP('" + normalizeTimestamp(obj) + "','YYYY-MM-DD HH24:MI:SS.FF')";
        } else {
            // Other databases get a plain quoted literal and must accept the JDBC timestamp text
            // form.
            return " '" + normalizeTimestamp(obj) + "'";
        }

    }
}
