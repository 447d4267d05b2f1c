package com.obvelor.lisa.web;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.Desktop;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the viewers and the recorder need from an embedded browser kind (JavaFX, JxBrowser, IE),
 * plus the HTML helpers they share. BrowserUtilFactory gives the one in use.
 */
public abstract class BrowserUtils {

    private static final Logger log = LoggerFactory.getLogger(BrowserUtils.class);

    /** Held while a browser panel is put into or taken out of a view. */
    public static final Object BROWSER_LOCK = new Object();

    private static volatile boolean allowNetworkTransactions = true;

    private boolean on = true;
    private boolean browserShowing;

    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern APPLET = Pattern.compile("<applet\\b.*?(</applet\\s*>|\\z)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONTENT_TYPE = Pattern.compile("^\\s*content-type\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    public abstract boolean setCompanionProxyInfoIntoBrowser(TestCaseInfo tc, BrowserWrapper browser);

    public abstract void showProxySettingsInDebug(BrowserWrapper browser);

    public abstract BrowserWrapper getRecorderBrowserWrapper(boolean renderControls);

    public abstract void setBrowserOptionsForViewOnly(BrowserWrapper browser);

    public abstract BrowserWrapper getViewerBrowserWrapper(boolean renderControls);

    public abstract void closeAllBrowsers();

    public abstract BrowserWrapper getAssertionEditorBrowserWrapper(boolean renderControls);

    public abstract void cleanUpOnApplicationClose();

    public abstract void resetProxyInfo(BrowserWrapper browser);

    public abstract void resetForITR(BrowserWrapper browser);

    public abstract void prepare();

    public abstract void clearCache(BrowserWrapper browser);

    public abstract void clearCookies(BrowserWrapper browser);

    public abstract void setCookiesFromComTrans(CommTrans ct, BrowserWrapper browser);

    public abstract void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort, String account, String credential, BrowserWrapper browser);

    /** A browser for showing reports; the viewer browser unless a kind has its own. */
    public BrowserWrapper getReportViewerBrowserWrapper(boolean renderControls) {
        return getViewerBrowserWrapper(renderControls);
    }

    /** A browser for general viewing; the viewer browser unless a kind has its own. */
    public BrowserWrapper getGeneralViewerBrowserWrapper(boolean renderControls) {
        return getViewerBrowserWrapper(renderControls);
    }

    /** False once the embedded browser has been found unusable. */
    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isBrowserShowing() {
        return browserShowing;
    }

    public void setBrowserShowing(boolean showing) {
        this.browserShowing = showing;
    }

    public static boolean isAllowNetworkTransactions() {
        return allowNetworkTransactions;
    }

    public static void setAllowNetworkTransactions(boolean allow) {
        allowNetworkTransactions = allow;
    }

    /**
     * The URL of the page a test node fetched: its URLTRANS.URL attribute, expanded against the
     * state of the test case's test exec when there is one.
     */
    public String parseForURL(TestNodeInfo ni) {
        if (ni == null) {
            return null;
        }
        String url = (String) ni.getAttribute("URLTRANS.URL");
        TestCaseInfo tc = ni.getTestCaseInfo();
        TestExec ts = tc == null ? null : tc.getTestExec();
        if (ts != null && url != null) {
            url = ts.parseInState(url);
        }
        return url;
    }

    /**
     * The base URL for relative links of a page: the page URL cut after the last '/' of its path,
     * without query or fragment.
     */
    public URL makeSavvyBaseURL(String url) {
        try {
            return url == null ? null : makeSavvyBaseURL(new URL(url));
        } catch (MalformedURLException e) {
            log.debug("Cannot make base URL of {}", url, e);
            return null;
        }
    }

    public URL makeSavvyBaseURL(URL url) {
        if (url == null) {
            return null;
        }
        String path = url.getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        } else {
            path = path.substring(0, path.lastIndexOf('/') + 1);
        }
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
        } catch (MalformedURLException e) {
            log.debug("Cannot make base URL of {}", url, e);
            return url;
        }
    }

    /**
     * Puts a BASE tag with the given href into the HTML, right after the head tag (or the html tag,
     * or at the start when neither is there).
     */
    public String stickBASETagInHTML(String html, String baseHref) {
        if (html == null || baseHref == null || baseHref.isEmpty()) {
            return html;
        }
        String tag = "<BASE HREF=\"" + baseHref + "\">";
        Matcher m = HEAD_TAG.matcher(html);
        if (m.find()) {
            return html.substring(0, m.end()) + tag + html.substring(m.end());
        }
        m = HTML_TAG.matcher(html);
        if (m.find()) {
            return html.substring(0, m.end()) + "<HEAD>" + tag + "</HEAD>" + html.substring(m.end());
        }
        return tag + html;
    }

    /** Takes the applet elements out of the HTML, so a viewer does not start them. */
    public String removeApplets(String html) {
        if (html == null) {
            return null;
        }
        return APPLET.matcher(html).replaceAll("");
    }

    /**
     * When we have a frameset, only render the children if we have a body tag...
     * 
     * @param content Page content.
     * @param browserLog Where the browser calling this logs that a frameset is not shown.
     * @return Massaged content.
     */
    public static String mangleForFrameset(String content, Logger browserLog) {
        // A frameset with no body tag is replaced by a localized message instead of being
        // rendered; only the lowercase and uppercase spellings, with or without one space after
        // "<", are detected.
        if (!StrUtil.isEmpty(content)) {
            // manage render for frames
            if (((content.indexOf("<frameset") > -1) || (content.indexOf("<FRAMESET") > -1) || (content //$NON-NLS-1$ //$NON-NLS-2$
                    .indexOf("< frameset") > -1) || (content.indexOf("< FRAMESET") > -1)) //$NON-NLS-1$ //$NON-NLS-2$
                    && ((content.indexOf("<body") < 0) && (content.indexOf("<BODY") < 0) //$NON-NLS-1$ //$NON-NLS-2$
                            && (content.indexOf("< body") < 0) && (content.indexOf("< BODY") < 0))) { //$NON-NLS-1$ //$NON-NLS-2$
                browserLog.debug("WRB > got a frameset so we dont show it... "); //$NON-NLS-1$
                content = ModuleLegacy.resources.get("itr.framset.norender", new String[0]); 
            }
        }
        return content;
    }

    /** The value of the Content-Type header in a block of request headers, or null. */
    public static String getContentType(String headers) {
        if (headers == null) {
            return null;
        }
        Matcher m = CONTENT_TYPE.matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Opens a URL or a file in the desktop's browser. */
    public static void launch(String location) {
        if (location == null) {
            return;
        }
        try {
            URI uri;
            File f = new File(location);
            if (location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                uri = new URI(location);
            } else {
                uri = f.toURI();
            }
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else {
                log.warn("No desktop browser to open {}", location);
            }
        } catch (Exception e) {
            log.warn("Could not open {} in a browser", location, e);
        }
    }
}
