/*
 * Wraps the TIBCO security library, which it reaches only through reflection, so this code loads
 * without that library. When the library's classes or methods are missing, each call logs a
 * warning and returns its input unchanged. decrypt and encrypt both run the one-time
 * initTibcoSecurity first. toObjectValue converts typed property text and supports only the string
 * type.
 */
package com.obvelor.lisa.messaging.providers.tibco.repo;

import com.obvelor.lisa.annotations.NonNls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TibcoRepoUtils {

    private static final Log logger = LogFactory.getLog(TibcoRepoUtils.class);
    /**
     * Set after the first attempt whether or not it succeeded, so initialization and its warning
     * happen at most once per class load.
     */
    private static boolean initialized = false;

    /**
     * Only values starting with "#" are passed to the library, and null gives false.
     */
    public static boolean couldBeEnrypted(String value) {
        if (value==null || value.length()<0)
            return false;
        return value.startsWith("#");
    }

    @NonNls
    private static synchronized void initTibcoSecurity() {
        if (initialized)
            return;
        try {
            Class<?> tibcoSecurityClass = Class.forName("com.tibco.security.TIBCOSecurity");
            // Reads the library's static default-provider field and passes it, with a null
            // SecureRandom, to its static init method.
            String provider = (String) tibcoSecurityClass.getField("J2SE_DEFAULT").get(tibcoSecurityClass);
            tibcoSecurityClass.getMethod("init", new Class<?>[] {String.class, SecureRandom.class})
                .invoke(tibcoSecurityClass, new Object[] {provider, null});
        }
        catch (ClassNotFoundException e) {
            logger.warn("Tibco encryption library (TIBCrypt.jar) not found.  Encrypted parameters will not be decrypted: " + e.getMessage(), e);
        }
        catch (InvocationTargetException e) {
            logger.warn("Tibco encryption library (TIBCrypt.jar) may be a unsupported version: " + e.getMessage(), e);
        }
        catch (Exception e) {
            logger.warn("Tibco encryption library (TIBCrypt.jar) initization failed and not function properly: " + e.getMessage(), e);
        }
        initialized = true;
    }

    @NonNls
    public static String decrypt(String value) {
        if (!couldBeEnrypted(value))
            return value;
        initTibcoSecurity();

        try {
            Class<?> obfucationClass = Class.forName("com.tibco.security.ObfuscationEngine");
            // A value the library recognizes by its encryption prefix is decrypted through
            // decrypt(String). That call returns a char array, which is wrapped in a String.
            if ((Boolean) obfucationClass.getMethod("hasEncryptionPrefix", new Class<?>[] {String.class}).invoke(obfucationClass, new Object[] {value})) {
                return new String((char[]) obfucationClass.getMethod("decrypt", new Class<?>[] {String.class}).invoke(obfucationClass, new Object[] {value}));
            }
            else {
                if (value.startsWith("#")) {
                    byte[] bytes = (byte[]) obfucationClass.getMethod("DeObfuscate", new Class<?>[] {String.class}).invoke(obfucationClass, new Object[] {value.substring(1).getBytes()});
                    return new String(bytes);
                }
                return value;
            }
        }
        catch (ClassNotFoundException e) {
            logger.warn("Tibco encryption library (TIBCrypt.jar) not found.  Encrypted parameters will not be decrypted: " + e.getMessage(), e);
        }
        catch (NoSuchMethodException e) {
            logger.warn("Tibco encryption library (TIBCrypt.jar) is an unsupported version.  Encrypted parameters will not be decrypted: " + e.getMessage(), e);
        }
        catch (Exception e) {
            logger.warn("Unable to decrypt value: " + e.getMessage(), e);
        }
        // Every failure path ends here with the input returned unchanged, so callers cannot tell a
        // failed decryption from plain text.
        return value;
    }

    @NonNls
    public static String encrypt(String value) {
        // Encryption passes the value's characters to the library's static encrypt(char[]). On any
        // failure, the plain input is returned.
        initTibcoSecurity();

        try {
            Class<?> obfucationClass = Class.forName("com.tibco.security.ObfuscationEngine");
            Method method;
            method = obfucationClass.getMethod("encrypt", new Class<?>[] {char[].class});
            return (String) method.invoke(obfucationClass, new Object[] {value.toCharArray()});
        }
        catch (ClassNotFoundException e) {
            logger.warn("Tibco encryption library (TIBCrypt.jar) not found.  Encrypted parameters will not be decrypted.");
        }
        catch (Exception e) {
            logger.warn("Unable to decrypt value: " + e.getMessage(), e);
        }
        return value;
    }

    @NonNls
    public static Object toObjectValue(String type, String value) {
        // The type is compared in lower case, so "String" and "STRING" both return the value
        // unchanged. Any other type logs an error and returns null.
        switch (type.toLowerCase()) {
        default:
            logger.error("Unsupported JNDI property type: " + type);
            return null;
        case "string":
            return value;
        }
    }

}
