// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BrokerDate {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private final Date date;

    public BrokerDate(Date date) {
        this.date = new Date(date.getTime());
    }

    public BrokerDate(Calendar calendar) {
        this(calendar.getTime());
    }

    public BrokerDate(BrokerDate other) {
        this(other.date);
    }

    /** Reads the form that toString writes. */
    public BrokerDate(String text) {
        try {
            date = new SimpleDateFormat(FORMAT).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date (" + FORMAT + "): " + text, e);
        }
    }

    public Date getJavaDate() {
        return new Date(date.getTime());
    }

    public String toString() {
        return new SimpleDateFormat(FORMAT).format(date);
    }
}
