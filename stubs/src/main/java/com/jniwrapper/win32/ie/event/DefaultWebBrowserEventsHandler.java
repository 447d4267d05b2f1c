// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.event;

import com.jniwrapper.win32.ie.WebBrowser;

/** Lets every navigation, download and window close go ahead. */
public class DefaultWebBrowserEventsHandler implements WebBrowserEventsHandler {
    public boolean beforeNavigate(WebBrowser webBrowser, String url, String frameName, String postData, String headers) {
        return false;
    }

    public boolean beforeFileDownload() {
        return false;
    }

    public boolean windowClosing(boolean isChildWindow) {
        return false;
    }
}
