package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;

import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class which allows to handle the message info for logging purpose
 */
public class LogUtilities {

    /**
     * Copyright.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";
    /**
     * Constant - substitution to mask p character.
     */
    @NonNls
    public static final String P_SUBSTITUSION = "-p **********";
    /**
     * Constant - substitution to mask command value.
     */
    @NonNls
    public static final String PASSWORD_SUBSTITUSION = "-password=**********";
    /**
     * Constant - small case p character followed by a empty space.
     */
    @NonNls
    public static final String P = "p ";

    /**
     * Constant.
     */
    @NonNls
    public static final String PASSWORD = "password";

    /**
     * Constant - value to append all the commands sun java runs.
     */
    @NonNls
    public static final String LOG_MESSAGE_APPENDER = "Command: ";

    /**
     * Constant - the mask value for hiding the command value.
     */
    @NonNls
    public static final String PASSWORD_PROP_SUBSTITUSION = "**********";   

    /**
     * Logger.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.util.LogUtilities");
    
       /**
     * Logs Java Class path of the current JVM here so that if there is a NoClassDefFoundError then we at least have something to look at on the server.
     * Also - we remove the class path from the system properties so it is not placed in the logs again.
     * @param allProps java system properties
     * @return The result message
     */
    public static String logJavaClassPath(final Map<String, String> allProps) {
        //will do the follwoing three things:
        // 1) take java.class.path from the System properties and log it right away
        // 2) remove the class path from the system properties so it is not placed in the logs again
        // 3) return result string for further processing

        String classpath = allProps.get("java.class.path");
        // Mutates the caller's map. A missing entry logs "Classpath: null".
        allProps.remove("java.class.path");
        final String result = "Classpath: " + classpath;
        cat.info(result);
        return result;
    }  

    /**
     * Method to handle the sun.java.command for logging purpose
     * @param allProps The systems properties
     * @return Result message
     */
    public static String logSunJavaCommand(Map<String, String> allProps) {
        //will do the follwoing two things:
        // 1) take sun.java.command from the System properties and log it right away
        // 2) remove the command property from the system properties and return the result for further processing

        final String sunJavaCommand = allProps.get("sun.java.command");

        // mask secured info like passwords before logging
        if (sunJavaCommand != null && (sunJavaCommand.contains(P) || sunJavaCommand.contains(PASSWORD))) {
            // Example: "app -p secret -x" splits into "app ", "p secret ", "x". After masking and
            // re-prefixing it becomes "app -p ********** -x".
            final String[] tokenList = sunJavaCommand.split("-");
            StringBuilder sb = new StringBuilder();

            for (final String token : tokenList) {
                // A token starting "p " or "password" loses everything up to the next "-", keeping
                // only its trailing spaces.
                if (token != null && token.startsWith(P))
                    sb.append(P_SUBSTITUSION).append(getTrailingEmptySpaces(token));
                else if (token != null && token.startsWith(PASSWORD))
                    sb.append(PASSWORD_SUBSTITUSION).append(getTrailingEmptySpaces(token));
                else if (token != null && token.substring(0, Math.max(token.indexOf('='), 0)).contains(PASSWORD))
                    sb.append("-").append(token, 0, token.indexOf('=') + 1).append(PASSWORD_PROP_SUBSTITUSION).append(getTrailingEmptySpaces(token));
                else
                    sb.append("-" + token);
            }
            // Removed only when masking ran. Otherwise the property stays, and the value is
            // returned without being logged.
            allProps.remove("sun.java.command");
            if (sb.length() > 0) {
                // substring(1) drops the "-" added before the first token.
                final String ret = LOG_MESSAGE_APPENDER + sb.substring(1);
                cat.info(ret);
                return ret;
            }
        }
        // Null when the property is absent.
        return sunJavaCommand;
    }
    
    //helper method to make sure each token has the trailing empty spaces as it was in the original message
    private static String getTrailingEmptySpaces(final String s) {
        // Counts only trailing ' ' characters, e.g. "p x  " gives two spaces. Any other character
        // ends the count.
        if (s == null)
            return "";
        final StringBuilder result = new StringBuilder();
        final char[] charArray = s.toCharArray();

        //look for the ending of the string validating for trailing empty spaces
        for (int j = charArray.length - 1; j >= 0; j--) {
            if (charArray[j] != ' ')
                return (result.toString());
            else
                result.append(" ");
        }
        return result.toString();
    }

    /**
     * Helper method to mask the confidential properties names, like credentials.
     * @param allProps The sytesm properties
     * @param keySet properties key set value which contains the key names to mask
     */
    public static void logEncryptedProperties(Map<String, String> allProps, Set<String> keySet) {

        // Only keys already present are masked. The remove makes an insertion-ordered map list the
        // key last, where a plain put would keep its place.
        for(final String key: keySet){
            if (allProps.containsKey(key)) {
                allProps.remove(key);
                allProps.put(key, PASSWORD_PROP_SUBSTITUSION);    
            }           
        }

    }

}
