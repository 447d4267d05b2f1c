// Stand-in for TeamDev JxBrowser, which no registry serves: the browser engine is not present;
// creating a browser reports that. Only the members the program calls.
package com.teamdev.jxbrowser.proxy;

import java.util.EnumMap;
import java.util.Map;

/** The proxies the browsers use: one per server type, none for a direct connection. */
public class ProxyConfig {
    private final Map<ServerType, ProxyServer> proxies = new EnumMap<ServerType, ProxyServer>(ServerType.class);
    private final Map<ServerType, AuthenticationHandler> handlers = new EnumMap<ServerType, AuthenticationHandler>(ServerType.class);
    private String exceptions = "";

    public void setDirectConnection() {
        proxies.clear();
        handlers.clear();
    }

    public void setExceptions(String exceptions) {
        this.exceptions = exceptions;
    }

    public void setProxy(ServerType type, ProxyServer server) {
        proxies.put(type, server);
    }

    public void setAuthenticationHandler(ServerType type, AuthenticationHandler handler) {
        handlers.put(type, handler);
    }
}
