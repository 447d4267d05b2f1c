/*
 * Wraps the JDK-internal NTLMAuthSequence through reflection so NTLM authorization headers can be
 * built without a compile-time dependency on it. The constructor looks up the class, its
 * three-string constructor and its getAuthHeader method, then creates one instance holding the
 * credentials. Callers check isNativeOk and then call getAuthHeader with each server token;
 * without a wrapped instance, getAuthHeader returns null.
 */
package com.obvelor.lisa.util.http;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaNTLMAuthSequenceBase {

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.http.LisaNTLMAuthSequence");

    private Object ntlmAuthSequence;

    private Method getAuthHeader;

    public LisaNTLMAuthSequenceBase(String username, String password, String ntdomain) throws IOException {

        log.debug("LisaNTLMAuthSequence: creating auth sequence for " + ntdomain + "\\" + username);

        try {
            // If the class is missing, the object is still built but stays unusable, and
            // isNativeOk reports false.
            Class clazz = Class.forName("sun.net.www.protocol.http.NTLMAuthSequence");

            Constructor constructor = clazz.getDeclaredConstructor(new Class[] { String.class, String.class, String.class });
            constructor.setAccessible(true);

            getAuthHeader = clazz.getDeclaredMethod("getAuthHeader", new Class[] { String.class });

            // This runs only after both reflective lookups succeed, so a non-null instance implies
            // the method handle is set too.
            ntlmAuthSequence = constructor.newInstance(new Object[] { username, password, ntdomain });
        } catch (ClassNotFoundException e) {
            log.warn("LisaNTLMAuthSequence: ClassNotFoundException - this is expected on non-windows, non-solaris, non-mac platforms", e);
        } catch (NoSuchMethodException e) {
            log.error("LisaNTLMAuthSequence: NoSuchMethodException", e);
        } catch (InstantiationException e) {
            log.error("LisaNTLMAuthSequence: InstantiationException", e);
        } catch (IllegalAccessException e) {
            log.error("LisaNTLMAuthSequence: IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            // An IOException from the wrapped constructor reaches the caller unwrapped; any other
            // cause is only logged, leaving the instance null.
            Throwable t = e.getCause();
            if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                log.error("LisaNTLMAuthSequence: An unexpected exception occurred invoking NTLMAuthSequence constructor.", e);
            }
        }

    }

    public String getAuthHeader(String token) throws IOException {
        if (isNativeOk()) {
            try {
                return (String) getAuthHeader.invoke(ntlmAuthSequence, new Object[] { token });
            } catch (IllegalAccessException e) {
                log.error("LisaNTLMAuthSequence: IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                // I/O failures in the wrapped call propagate unwrapped, the same way the
                // constructor handles them.
                if (t instanceof IOException) {
                    throw (IOException) t;
                } else {
                    log.error("LisaNTLMAuthSequence: InvocationTargetException", e);
                }
            }
        } else {
            log.debug("LisaNTLMAuthSequence: Native library not properly initialized");
        }

        // Every path that produced no header ends here with null.
        return null;
    }

    public boolean isNativeOk() {
        return (ntlmAuthSequence != null);
    }

}
