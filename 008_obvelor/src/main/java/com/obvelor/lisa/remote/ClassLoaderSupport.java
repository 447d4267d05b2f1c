package com.obvelor.lisa.remote;

import java.util.Arrays;

/**
 * Adds the agent package to the JBoss modules system packages so the agent classes are visible.
 */

public class ClassLoaderSupport {
    private static final String JBOSS_MODULES_KEY = "jboss.modules.system.pkgs";
    private static final String ITKO_PKG = "com.obvelor";

    /**
     * Appends "com.obvelor" to the JBoss modules system package list so agent classes load from the
     * system class loader inside JBoss modules.
     */
    public static void init() {
        try {
            final String jbossModules = System.getProperty(JBOSS_MODULES_KEY);
            // Does nothing when the property is absent. The check splits on commas without
            // trimming, so an entry written as " com.obvelor" is not recognized and the package gets
            // appended again.
            if(jbossModules != null && !Arrays.asList(jbossModules.split(",")).contains(ITKO_PKG)) {
                final String newSetting = new StringBuilder().append(jbossModules)
                        .append(",")
                        .append(ITKO_PKG)
                        .toString();

                // setProperty can fail, for example under a security manager; the user is then
                // told which -D option to pass instead.
                try {
                    System.setProperty(JBOSS_MODULES_KEY, newSetting);
                } catch (final Throwable t) {
                    System.err.println("Please set -D" + JBOSS_MODULES_KEY + "=" + newSetting + " to enable the agent.");
                }
            }
        } catch (final Throwable t) {
            System.err.println("Error initializing ClassLoader support: " + t.getClass() + ": " + t.getMessage());
        }
    }
}
