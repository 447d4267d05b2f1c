/*
 * Loads a table of known JDBC drivers from OEMDriverInfo.properties once, when the class is
 * initialized, keyed by driver class name. Entries are numbered driver.N.name, .driver, .url and
 * optional .dbNameGroup, starting at 1. findDatabaseName strips a leading "jdbc:" and tries each
 * driver's URL regex in load order. It returns the chosen capture group of the first full match,
 * or a resource string when nothing matches.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.vse.ModuleVSE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OEMDriverInfo
{
    /**
     * LinkedHashMap keeps file order, which decides which pattern wins in findDatabaseName when
     * several URLs match. A repeated driver class replaces the earlier value but keeps the earlier
     * position.
     */
    private static final Map<String,OEMDriverInfo> Driver_Information = new LinkedHashMap<String,OEMDriverInfo>();

    static
    {
        InputStream in = null;
        Properties properties = new Properties();
        try {
            in = JDBCProtocolHandler.class.getResourceAsStream("OEMDriverInfo.properties");
            properties.load(in);
        }
        catch (IOException ioe) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.1"), ioe);
        }
        finally {
            if (in != null) {
                try { in.close(); }
                catch (IOException ex) { }
            }
        }

        // Numbering must be contiguous. With driver.1, driver.2 and driver.4 present, the loop
        // stops at 3 and entry 4 is never loaded.
        for (int index = 1;;++index) {
            String name = properties.getProperty("driver." + index + ".name");
            String driver = properties.getProperty("driver." + index + ".driver");
            String urlPattern = properties.getProperty("driver." + index + ".url");
            String group = properties.getProperty("driver." + index + ".dbNameGroup");

            // -1 means no capture group is configured; getDBName then always yields null for this
            // driver.
            int dbNameGroup = -1;
            if (name == null && driver == null && urlPattern == null) {
                break;
            }
            else {
                // An entry that has only some of name, driver and url fails class initialization
                // rather than being skipped.
                if (name == null || driver == null || urlPattern == null) {
                    throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.2", index));
                }
            }

            if (group != null) {
                // Trimming lets a value such as "2 " still parse.
                try { dbNameGroup = Integer.parseInt(group.trim()); }
                catch (NumberFormatException nfe) {
                    throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.3", index));
                }
            }

            Driver_Information.put(driver, new OEMDriverInfo(name, driver, urlPattern, dbNameGroup));
        }
    }

    public static final OEMDriverInfo getDriverInfo(String driver)
    {
        return Driver_Information.get(driver);
    }

    public static final String findDatabaseName(String url)
    {
        if (url.startsWith("jdbc:")) {
            url = url.substring(5);
        }

        Iterator<OEMDriverInfo> it = Driver_Information.values().iterator();
        while (it.hasNext()) {
            String dbName = it.next().getDBName(url);
            if (dbName != null) {
                return dbName;
            }
        }

        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.5");
    }


    private String name;
    private String driver;
    private String urlPattern;
    private int dbNameGroup;

    private OEMDriverInfo(String name, String driver, String urlPattern, int dbNameGroup)
    {
        this.name = name;
        this.driver = driver;
        this.urlPattern = urlPattern;
        this.dbNameGroup = dbNameGroup;
    }

    public String getUrlPattern()
    {
        return urlPattern;
    }

    private String getDBName(String url)
    {
        String name = null;
        if (dbNameGroup >= 0) {
            // The pattern is compiled on every call, and matches() requires the whole URL to
            // match, not just a part.
            Pattern pattern = Pattern.compile(urlPattern);
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                // A group that did not take part in the match returns null, so findDatabaseName
                // moves on to the next driver.
                name = matcher.group(dbNameGroup);
            }
        }

        return name;
    }

    public String toString()
    {
        return name;
    }
}
