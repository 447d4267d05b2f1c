// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie;

import com.jniwrapper.win32.ie.proxy.ProxyConfiguration;

public final class Browsers {
    private Browsers() {
    }

    public static ProxyConfiguration getProxy() {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }
}
