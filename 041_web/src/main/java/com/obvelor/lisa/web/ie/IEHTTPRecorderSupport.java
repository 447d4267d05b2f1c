package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.WebBrowser;
import com.jniwrapper.win32.ie.event.DefaultWebBrowserEventsHandler;
import com.jniwrapper.win32.ie.event.NavigationEventListener;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recording peer: records each navigation request as a ProxyTrans and pushes it to the sink once
 * the document has fully loaded.
 */
public class IEHTTPRecorderSupport extends DefaultWebBrowserEventsHandler implements NavigationEventListener  {

    @NonNls
    public static final String        copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    protected static Logger    log             = LoggerFactory.getLogger(IEHTTPRecorderSupport.class);

    private Browser                   browser;
    private JFrame                    newWindow;
    private GenericEventSink          sink;

    private ProxyTrans pt;

    /**
     * When registered this peer will get all events and pump them in the sink for recording...
     */
    public IEHTTPRecorderSupport(Browser browser, GenericEventSink sink, JFrame newWindow) {
        this.browser = browser;
        this.newWindow = newWindow;
        this.sink = sink;
        // Route events from the Browser up to our recorder...
        this.browser.setEventHandler(this);
        this.browser.addNavigationListener(this);

        log.debug("Setting up recording listeners ");
    }

    /**
     * Sink controller / queue... expose to outter controller
     */
    public GenericEventSink getEventSink() {
        return sink;
    }

    /**
     * Detach this peer from the browser by restoring a default event handler.
     */
    public void destroy() {
        synchronized (browser) {
            // Restores a default handler and removes the navigation listener added in the
            // constructor.
            browser.setEventHandler(new DefaultWebBrowserEventsHandler());
            browser.removeNavigationListener(this);
            pt = null;
        }
    }

    // ------------------------------------------------
    // Browser event handlers
    // ------------------------------------------------
   @Override
    public boolean beforeNavigate(WebBrowser wb, String url, String frame, String postData, String headers) {
        log.debug("IE > beforeNavigate frame: {}", frame);
        // A frame navigation does not overwrite a pending page transaction; other navigations
        // replace it.
        if (!StrUtil.isEmpty(frame) && pt != null) {
            return false;
        }
        pt = new ProxyTrans();
        pt.url = url;
        pt.textHTML = true;

        // The referer is the page shown before this navigation starts.
        pt.referer = wb.getLocationURL();

        // GET or POST?
        if (!StrUtil.isEmpty(postData)) {
            log.debug("IE > processLoadedDoc POSTData: {}", postData);
            pt.postArgs = new ParameterList(postData);
            if (!StrUtil.isEmpty(headers)) {
                // The content type is taken from the request headers only for POSTs that have
                // headers; otherwise postEnc is left unset.
                pt.postEnc = BrowserUtils.getContentType(headers);
            }
            // 1 marks a POST and 0 a GET.
            pt.method = 1;
        } else {
            log.debug("IE > processLoadedDoc GET Method... ");
            pt.method = 0;
        }

        // Returning false lets the navigation go ahead.
        return false;
    }

    /**
     * Hides the new window, if any, and disables the browser.
     */
    public boolean windowClosing(boolean b) {
        // If we enabled a new window, shut it down. If this window was not async
        // and based on "javascript:window.open" then this small modification wont help
        // us.
        if (newWindow != null) {
            newWindow.setVisible(false);
        }
        // Batten all controls in this peer...
        synchronized (browser) {
            browser.setEnabled(false);
        }
        // Returning false leaves the closing decision to the default behaviour; the browser is
        // already disabled by then.
        return false;
    }

    /**
     * Resizes the browser to the requested client area on the Swing thread.
     */
    public Dimension clientAreaSizeRequested(final Dimension clientAreaSize) {
        // The resize is deferred to the Swing thread. Returning null does not wait for it to
        // finish.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (browser) {
                    browser.setPreferredSize(clientAreaSize);
                }
                if (newWindow != null) {
                    newWindow.pack();
                    newWindow.setLocationRelativeTo(null);
                }
            }
        });
        return null;
    }

    // ------------------------------------
    // Document Event...
    // ------------------------------------

    public void downloadBegin() {
        log.debug("downloadBegin()");
    }

    public void downloadCompleted() {
        log.debug("downloadCompleted()");
    }

    public void documentCompleted(WebBrowser webBrowser, String url) {
        log.debug("documentCompleted: {}", url);
    }

    public void entireDocumentCompleted(WebBrowser webBrowser, String url) {
        log.debug("entireDocumentCompleted: {}", url);
        // Only the completion of the whole document triggers capture; per-frame documentCompleted
        // events are only logged.
        captureAndReport(webBrowser);
    }

    public void navigationCompleted(WebBrowser webBrowser, String url) {
        log.debug("navigationCompleted: {}", url);
    }

    public void progressChanged(int current, int total) {
    }

    /**
     * Capture the doc from IE and push it into the sink... we create a LISA command and send it.
     */
    private void captureAndReport(WebBrowser webBrowser) {

        // Precondition....
        if (pt == null) {
            // With no pending transaction, for example a second completion without a new
            // navigation, nothing is sent.
            return;
        }

        // Make the LISA "event" refering to the HTML doc just processed...
        String source;
        synchronized (webBrowser) {
            source = webBrowser.getContent();
        }

        if (StrUtil.isEmpty(source)) {
            // Empty content is dropped and pt is kept, so a later completion can still report it.
            return;
        }

        HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
        wrapper.setBody(source);
        pt.setResponse(wrapper);

        // Do some snooping...
        pt.parseResponseForName();

        log.debug("WRR > processLoadedDoc pushing doc event to sink... ");
        sink.pushEvent(pt);
        // Cleared after pushing so each request is sent to the sink at most once.
        pt = null;
    }

    @Override
    public void onRefresh() {

    }
}
