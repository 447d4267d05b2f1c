package com.ca.l2w;

import com.obvelor.lisa.test.Environment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BetaUtils {
    private static final Logger log = LoggerFactory.getLogger(BetaUtils.class);

    /**
     * Will return false if a beta build has a build date of more than 14 days
     * ago; true in all other cases.
     * 
     * @return false if this is an expired beta build, otherwise true
     */
    public static boolean isValidBeta() {
        // Check if this is a beta build
        if (isBeta() && !"0.0.0.0".equals(Environment.getBuildNumber())) {
            // Get and parse the build date with a format of yyyy-MM-dd
            String date;
            date = System.getProperty("lisa.build.date", "2017-05-01");
            log.info("lisa.build.date = " + date);

            // Strict yyyy-MM-dd is expected; SimpleDateFormat is lenient by default, so an
            // out-of-range month or day rolls over rather than failing.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date parse = null;

            try {
                parse = df.parse(date);
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(parse);
                // Example: a build date of 2017-05-01 gives an expiry of 2017-05-15 00:00 local
                // time; the build is valid only strictly before that instant.
                cal.add(Calendar.DATE, 14);
                log.info("Expiration date = " + cal.getTime());
                Date time = getTime();

                return time.before(cal.getTime());
            } catch (ParseException e) {
                log.error("Unable to parse build date: " + date, e);

                // If we fail, always assume valid.
                return true;
            }
        } else {
            // Not a beta, always valid.
            return true;
        }
    }

    /**
     * With the property unset this returns true; any value other than a case-insensitive "true"
     * returns false.
     */
    public static boolean isBeta() {
        return Boolean.valueOf(System.getProperty("lisa.build.beta", "true"));
    }

    private static Date getTime() {
        return new Date(System.currentTimeMillis());
    }
}
