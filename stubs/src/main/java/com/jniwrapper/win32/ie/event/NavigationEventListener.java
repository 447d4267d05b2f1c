// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.event;

import com.jniwrapper.win32.ie.WebBrowser;

public interface NavigationEventListener {
    void downloadBegin();

    void downloadCompleted();

    void documentCompleted(WebBrowser webBrowser, String url);

    void entireDocumentCompleted(WebBrowser webBrowser, String url);

    void navigationCompleted(WebBrowser webBrowser, String url);

    void progressChanged(int progress, int progressMax);

    void onRefresh();
}
