/*
 * Windows helpers that prepare a command list for cmd and expand %NAME% environment references.
 * They also read the computer name and detect a VMware guest by scanning wmic output for
 * VAL_VMWARE.
 */
package com.obvelor.lisa.mobile.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WindowsUtils {
    private static final Pattern EXPR = Pattern.compile("%.*?%");
    private static final Log LOGGER = LogFactory.getLog(WindowsUtils.class);
    public static final String VAL_VMWARE = "VMware, Inc.";

    /**
     * Lists of zero or one element come back unchanged. Longer ones are copied and prefixed with
     * cmd /C unless the first element starts with "cmd". The arguments from index 2 on are then
     * quoted so the whole command after /C sits inside one outer pair of quotes. For [C:\My
     * Tools\a.exe, x] the result is cmd, /C, ""C:\My Tools\a.exe", x". The path is quoted for its
     * space and gets the opening outer quote, and the last element gets the closing one. The
     * result is unmodifiable.
     */
    public static List<String> adjustCmd(final List<String> cmds) {
        if (cmds.size() <= 1) {
            return cmds;
        }

        final List<String> result = new ArrayList<String>(cmds);

        if (!result.get(0).startsWith("cmd")) {
            result.add(0, "cmd");
            result.add(1, "/C");
        }

        for (int idx = 2; idx < result.size(); idx++) {
            String s = result.get(idx);

            boolean revised = false;
            if (!s.startsWith("\"") && s.indexOf(' ') != -1) {
                s = "\"" + s + "\"";
                revised = true;
            }
            if (idx == 2) {
                s = "\"" + s + "";
                revised = true;
            }
            if (idx == result.size() - 1) {
                s = s + "\"";
                revised = true;
            }

            if (revised) {
                result.set(idx, s);
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Same expansion as SubprocessUtils.ExpandEnvStrings, with the pattern compiled once in EXPR;
     * references without a value are left in place.
     */
    public static String expandEnvStrings(String path) {
        Map<String, String> envMap = System.getenv();
        Map<String, String> replacements = new HashMap<String, String>();
        Matcher matcher = EXPR.matcher(path);
        while (matcher.find()) {
            String env = matcher.group();
            String var = env.substring(1, env.length() - 1);
            String value = envMap.get(var);
            if (value == null) {
                value = envMap.get(var.toUpperCase());
            }
            if (value != null) {
                replacements.put(env, value);
            }
        }
        for (String key : replacements.keySet()) { // replacements is the map
            String replace = replacements.get(key);
            path = path.replace(key, replace);
        }
        return path;
    }

    /**
     * Null when COMPUTERNAME is not set.
     */
    public static String getComputerName() {
        return System.getenv("COMPUTERNAME");
    }

    /**
     * True only if some output line of wmic computersystem get Manufacturer contains VAL_VMWARE;
     * an IOException is logged and leaves the result false. The try-with-resources close also
     * closes the process's input and error streams through the reader from execToReader.
     */
    public static boolean isRunningAsGuest() {
        LOGGER.debug("isRunningAsGuest: begin");
        boolean result = false;
        try (BufferedReader reader = SubprocessUtils.execToReader(new String[] {"wmic", "computersystem", "get", 
            "Manufacturer"})) {

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(VAL_VMWARE)) {
                    result = true;
                    break;
                }
            }

        } catch (final IOException ioe) {
            LOGGER.error("isRunningAsGuest: An error occurred while determining if running as guest.", ioe);
        }
        LOGGER.debug("isRunningAsGuest: end, returning " + result);
        return result;
    }
}
