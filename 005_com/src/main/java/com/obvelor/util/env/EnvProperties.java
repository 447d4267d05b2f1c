package com.obvelor.util.env;

import java.util.Properties;

/**
 * The program's settings as the utility classes read them. {@link #lisaProps} is the one shared
 * table that the environment fills when it loads the settings files; a key missing there is looked
 * up in the system properties.
 */
public final class EnvProperties {

    /** The shared settings table. */
    public static final Properties lisaProps = new Properties();

    private EnvProperties() {
    }

    /**
     * @return the setting, else the system property of that name, else null
     */
    public static String getProperty(String key) {
        String v = lisaProps.getProperty(key);
        return v != null ? v : System.getProperty(key);
    }

    /**
     * @return the setting, else the system property of that name, else the default
     */
    public static String getProperty(String key, String def) {
        String v = getProperty(key);
        return v != null ? v : def;
    }
}
