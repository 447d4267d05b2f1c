/*
 * Stand-in for org.wsi.util.Utils of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Helpers: the timestamp format of log entries (ISO 8601, UTC, milliseconds).
 */
package org.wsi.util;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class Utils {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private Utils() {
    }

    public static String getTimestamp() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
    }
}
