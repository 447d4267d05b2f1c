package com.obvelor.lisa.esb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user name and password entered at run time. Logins that worked are cached by a key (a host or
 * server URL) for the rest of the session only, so the user is not prompted again; they are never
 * stored.
 */
public class RuntimeUserCreds {

    private static final Map<String, RuntimeUserCreds> cache = new ConcurrentHashMap<String, RuntimeUserCreds>();

    private final String userName;
    private final String userPassword;

    public RuntimeUserCreds(String userName, String userPassword) {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * @return the login cached for the key, or null when there is none
     */
    public static RuntimeUserCreds getCachedLogin(String key) {
        return key == null ? null : cache.get(key);
    }

    public static void cacheLogin(String key, RuntimeUserCreds login) {
        if (key != null && login != null) {
            cache.put(key, login);
        }
    }

    public static void removeCachedLogin(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }
}
