// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.event;

import com.jniwrapper.win32.ie.WebBrowser;

public interface WebBrowserEventsHandler {
    boolean beforeNavigate(WebBrowser webBrowser, String url, String frameName, String postData, String headers);

    boolean beforeFileDownload();

    boolean windowClosing(boolean isChildWindow);
}
