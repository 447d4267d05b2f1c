package com.ca.lisa.util;

import java.util.regex.Pattern;

/**
 * Helper class for resolving the DevTest user data dir
 */
public final class LisaDataDirUtils {

    private LisaDataDirUtils() {
    }

    /**
     * Returns a String in which path variables (if any) have been resolved
     *
     * @param dataDir the user data dir which may contain a path variable (like %USERPROFILE% or ~)
     * @return the data dir String with parsed paths resolved into the actual path
     */
    public static String replacePathVariablesIfAny(String dataDir) {
        // Null is passed through, so callers can hand on a missing property unchanged.
        if (dataDir == null) return dataDir;

        dataDir = dataDir.trim();
        String userHomeUnparsed = System.getProperty("user.home");
        if (dataDir.toLowerCase().startsWith("%userprofile%")) {
            // Backslashes are doubled because replaceFirst treats them as escapes in the
            // replacement, which would otherwise mangle Windows home paths.
            String userHomeParsed = userHomeUnparsed.replace("\\", "\\\\");
            return Pattern.compile("(?i)%userprofile%").matcher(dataDir).replaceFirst(userHomeParsed);
        } else if (dataDir.startsWith("~")) {
            // Replaces every "~" in the path, not only the leading one.
            dataDir = dataDir.replace("~", userHomeUnparsed);
        }

        return dataDir;
    }
}
