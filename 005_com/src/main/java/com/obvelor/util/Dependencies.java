package com.obvelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * What the utility classes need from the application around them: the class loader to load
 * plug-in classes with, and the session state (with its keys) that remembers paths between dialogs.
 */
public final class Dependencies {

    private static final String PREFERRED_DIR_KEY = "com.obvelor.util.preferredDir";
    private static final String LAST_PATH_KEY = "com.obvelor.util.lastPath";
    private static final String LAST_URL_KEY = "com.obvelor.util.lastURL";
    private static final String LAST_CP_KEY = "com.obvelor.util.lastClasspath";

    private static volatile ClassLoader classLoader;
    private static volatile ISessionState sessionState;

    private Dependencies() {
    }

    /**
     * @return the loader set by the application, else the current thread's context loader, else
     *         the loader of this class
     */
    public static ClassLoader getClassLoader() {
        ClassLoader cl = classLoader;
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }
        return cl != null ? cl : Dependencies.class.getClassLoader();
    }

    public static void setClassLoader(ClassLoader cl) {
        classLoader = cl;
    }

    /**
     * @return the session state set by the application, or null when there is none
     */
    public static ISessionState getSessionStateObj() {
        return sessionState;
    }

    public static void setSessionStateObj(ISessionState state) {
        sessionState = state;
    }

    public static String getPreferredDirKey() {
        return PREFERRED_DIR_KEY;
    }

    public static String getLastPathKey() {
        return LAST_PATH_KEY;
    }

    public static String getLastURLKey() {
        return LAST_URL_KEY;
    }

    public static String getLastCPKey() {
        return LAST_CP_KEY;
    }

    /**
     * @return an object stream that resolves classes through {@link #getClassLoader()}
     */
    public static ObjectInputStream makeObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, getClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
    }
}
