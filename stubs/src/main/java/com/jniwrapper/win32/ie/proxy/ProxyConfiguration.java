// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.proxy;

import java.util.HashMap;
import java.util.Map;

/** The proxy settings of Internet Explorer: per protocol index, a proxy, user and password. */
public class ProxyConfiguration {
    private final Map<Integer, String> proxies = new HashMap<Integer, String>();
    private final Map<Integer, String> users = new HashMap<Integer, String>();
    private final Map<Integer, String> passwords = new HashMap<Integer, String>();
    private int connectionType;

    public void setConnectionType(int type) {
        connectionType = type;
    }

    public void setProxy(String proxy, int index) {
        proxies.put(index, proxy);
    }

    public void setUserName(String user, int index) {
        users.put(index, user);
    }

    public void setPassword(String password, int index) {
        passwords.put(index, password);
    }
}
