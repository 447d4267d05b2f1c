package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.test.Environment;

import java.io.File;

/**
 * The installation's settings as seen by the broker: LISA_HOME, the properties and the
 * database pool settings ("lisadb.pool.&lt;pool&gt;.&lt;key&gt;").
 */
public class LisaUtils {

    public static File getLisaHome() {
        return new File(Environment.LISA_HOME);
    }

    /** The class loader of the installation's classes and extensions. */
    public static ClassLoader getLisaClassLoader() {
        return Environment.getClassLoader();
    }

    public static String getProperty(String key, String def) {
        return Environment.getProperty(key, def);
    }

    public static String getDBPoolProperty(String pool, String key, String def) {
        return Environment.getProperty("lisadb.pool." + pool + "." + key, def);
    }
}
