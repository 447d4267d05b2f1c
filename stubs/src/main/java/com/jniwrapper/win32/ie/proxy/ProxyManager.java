// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.proxy;

public final class ProxyManager {
    private ProxyManager() {
    }

    public static ProxyManager getInstance() {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public ProxyConfiguration getProxyConfiguration(int connection) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public void updateProxyConfiguration(ProxyConfiguration proxy, int connection) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }
}
