package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.annotations.NonNls;
import com.jniwrapper.win32.ie.WebBrowser;
import com.jniwrapper.win32.ie.event.DefaultWebBrowserEventsHandler;

/**
 * @see DefaultWebBrowserEventsHandler
 *      <p/>
 *      This is a class that IE Based Web Browsers use to block page loads.
 */

class eLoadBlocker extends DefaultWebBrowserEventsHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    // Blocks every navigation
    public boolean beforeNavigate(WebBrowser webBrowser,
                                  String url,
                                  String frameName,
                                  String postData,
                                  String headers) {

        // True cancels this navigation whatever the url, frame or post data.
        return true;
    }

    public boolean beforeFileDownload() {
        return true;
    }
}
