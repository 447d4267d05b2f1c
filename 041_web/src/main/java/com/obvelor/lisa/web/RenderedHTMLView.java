package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view of the rendered HTML from this response.
 * 
 * 
 */
public class RenderedHTMLView extends JPanel {
    /** Copyright */
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    
    /** The logger */
    protected static Logger log = LoggerFactory.getLogger(RenderedHTMLView.class);
    /** The message for not yet */
    public static final String NOT_YET_MSG = ModuleHTTPWeb.resources.get("autogen.web.RenderedHTMLView.str.0");
    /** The browser obj */
    private BrowserWrapper browser;
    /** The listener for pushing text back */
    private SelectChangeHandler handler;
    /** The result set */
    private String result;
    /** The result charset */
    private String resultCharset;
    /** The node info */
    private TestNodeInfo ni;
    /** The BrowserUtils handler */
    private static BrowserUtils browserUtils = BrowserUtilFactory.getInstance();

    /**
     * Get a rendered HTML view.
     * 
     * @param tc
     *            the test case info to use for caching
     * @param handler
     *            the handler of selection change events for changing the
     *            marking in the returned source.
     * @return the new view
     */
    public static RenderedHTMLView getRenderedHTMLView(TestCaseInfo tc, SelectChangeHandler handler) {
        // One view is cached per test case under "htmlv", so every editor for that case shares the
        // same browser.
        RenderedHTMLView viewer = (RenderedHTMLView)tc.getAssociatedObject("htmlv");
        if (viewer == null) {
            viewer = new RenderedHTMLView();
            tc.setAssociatedObject("htmlv", viewer);
        }
        // The handler is replaced on each lookup, so only the most recent caller receives
        // selection changes.
        viewer.handler = handler;
        return viewer;
    }

    /**
     * Hidden ctor.
     */
    private RenderedHTMLView() {
        setup();
    }

    /**
     * Refresh is occurring.
     * 
     * @param _ni
     *            the node to be updated
     */
    public void refresh(TestNodeInfo _ni) {
        // Uses the node's own response as the content to render.
        refresh(_ni, StrUtil.safeString((Object)_ni.getRet()));
    }

    /**
     * Refresh is occurring.
     * 
     * @param _ni
     *            the node to be updated
     * @param result
     *            an alternate result set instead of the ret on the ni handed
     *            in.
     */
    public void refresh(TestNodeInfo _ni, String result) {
        ni = _ni;
        // The stored result is never null; renderView compares against it directly.
        this.result = StrUtil.safeString(result);
        resultCharset = StrUtil.safeString(ni.getResponseCharset());
        // The check uses the raw argument: a result with no "<html" tag, in any letter case, is
        // swapped for a fixed placeholder message.
        boolean validHTML = !StrUtil.isEmpty(result) && result.toLowerCase().indexOf("<html") > -1;
        if (!validHTML)
            this.result = ModuleHTTPWeb.resources.get("autogen.web.RenderedHTMLView.str.2");
        try {
            // Render failures are only logged at debug level so a refresh never throws to the
            // caller.
            renderView();
        } catch (Exception ex) {
            log.debug("Error in display", ex);
        }
    }

    /**
     * Setup the editor for initial use.
     */
    private void setup() {
        try {
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            // With no browser support, browser stays null and a placeholder panel is shown;
            // renderView then fails and refresh logs it.
            if (browserUtils != null && browserUtils.isOn()) {
                browser = browserUtils.getAssertionEditorBrowserWrapper(false);
                browserUtils.setBrowserOptionsForViewOnly(browser);
                add(browser.getBrowserPanel(), BorderLayout.CENTER);
            } else {
                add(BrowserUtilFactory.getNotSupportedPanel(), BorderLayout.CENTER);
            }
        } catch (Exception ex) {
            log.error(ModuleLegacy.resources.get("gui.viewhtmlres.initprob"), ex);
        }
    }

    /**
     * Render it.
     */
    private void renderView() {
        // Skips re-rendering when the browser already holds the same text, which avoids a reload
        // on repeated refreshes.
        browser.getBrowserPanel().ensureBrowserViewIsHere();
        String browserShowing = StrUtil.safeString(browser.getContent());
        if (browserShowing != null && result.equals(browserShowing))
            return;
        _renderView();
    }

    /**
     * Render it.
     */
    private void _renderView() {
        URL fullUrl = null;
        try {
            // A malformed URL leaves fullUrl null and rendering still goes ahead with the content
            // alone.
            fullUrl = new URL(browserUtils.parseForURL(ni));
        } catch (MalformedURLException e) {
            log.debug(e.getMessage(), e);
        }
        // Options, proxy and listener are reapplied before each render, as the shared view may
        // have been used by another test node.
        browserUtils.setBrowserOptionsForViewOnly(browser);
        browserUtils.setCompanionProxyInfoIntoBrowser(ni.getTestCaseInfo(), browser);
        browser.setCurrentSelectionListener(handler);
        browser.render(fullUrl, result, resultCharset, true);
    }

    /**
     * Handle the event receipt.
     * 
     * @param event
     *            the event.
     */
    public void eventReceipt(Object event) {
        // Selections are forwarded only while the view is visible and a handler is set.
        if (handler != null && isVisible()) {
            handler.handleSelectChange((ViewerSelectInfo)event);
        }
    }

    /**
     * Return the content.
     * 
     * @return the content.
     */
    public String getContent() {
        return result;
    }

    /**
     * Call this to destroy the associated resource.
     */
    public void destroy() {
        // Safe to call twice; the browser is released once and the field cleared.
        if (browser != null) {
            browser.destroy();
            browser = null;
        }
    }

}
