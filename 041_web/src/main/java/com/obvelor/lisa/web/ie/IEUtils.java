package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.WebProxyCompanion;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.StrUtil;
import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.Browsers;
import com.jniwrapper.win32.ie.proxy.ProxyConfiguration;
import com.jniwrapper.win32.ie.proxy.ProxyManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IEUtils extends BrowserUtils {

    protected static Logger log = LoggerFactory.getLogger(IEUtils.class);

    @NonNls
    private static final String HTTP_PROTO  = "http";

    @NonNls
    private static final String HTTPS_PROTO = "https";

    @NonNls
    private static final String PROTO_DELIM = "://";

    /**
     * Applies every WebProxyCompanion found. Later companions override earlier ones; the first
     * invalid one returns false at once, even if an earlier one was already applied.
     */
    public boolean setCompanionProxyInfoIntoBrowser(TestCaseInfo tc, BrowserWrapper browser) {
        boolean set = false;

        // Are we over-ridding settings with a Companion for this TC?
        Vector comps = tc.companions;
        if (comps != null && comps.size() > 0) {
            // There is always the possiblity for multiple companions so go thru all looking for the WebProxyCompanion.
            for (int i = 0; i < comps.size(); i++) {
                Object comp = comps.get(i);

                // Companions may be wrapped in a Companion Controller
                if (comp instanceof CompanionController) {
                    CompanionController cInfo = (CompanionController)comp;
                    // The wrapped companion object comes from getCustomParameters.
                    comp = cInfo.getCustomParameters();
                }

                // Only handling this type
                if (comp != null && comp instanceof WebProxyCompanion) {
                    log.debug("Found WebProxyCompanion...");
                    WebProxyCompanion wpc = (WebProxyCompanion)comp;
                    // Pass this value along to the Browser proxy Settings...
                    String host = wpc.getHost();
                    String port = wpc.getPort();
                    String sslHost = wpc.getSSLHost();
                    String sslPort = wpc.getSSLPort();
                    String account = wpc.getAccount();
                    String credential = wpc.getCredential();

                    // The SSL port falls back to the HTTP port when none is given; the HTTP port is required.
                    int isslPort = 0;
                    int iPort;
                    // Ensure that the parameters are valid... or else bail
                    if (StrUtil.isEmpty(host)) {
                        log.error("Did not get a valid Hosts for Proxy setup.  Check you Companion...");
                        return false;
                    } else {
                        try {
                            iPort = Integer.parseInt(port);
                            isslPort = iPort;
                            if (!StrUtil.isEmpty(sslPort)) {
                                isslPort = Integer.parseInt(sslPort);
                            }
                        } catch (Throwable t) {
                            log.error("Did not get a valid port number for Proxy setup.  Check you Companion...");
                            return false;
                        }
                    }

                    // Set this properties in the browser...
                    setProxyInfo(host, iPort, sslHost, isslPort, account, credential, browser);

                    // Since we did a config now log what we did =)
                    set = true;
                    log.debug("Successfully set WebProxyCompanion settings...");

                }
            }
        }

        return set;
    }

    public void showProxySettingsInDebug(BrowserWrapper browser) {
    }

    /**
     * Get a suitable browser component to launch for Web Recording session...
     *
     * @param renderControls
     *            Render the browser's button and location bar
     */
    public BrowserWrapper getRecorderBrowserWrapper(boolean renderControls) {
        IEBrowser browser = new IEBrowser(renderControls);

        // Show SSL certificate warnings while recording
        browser.enableSSLCertWarnings(true);
        // Allow JavaScript dialogs
        browser.enableJavascriptDialogues(true);
        // Recording needs documents to load, unlike the view-only browsers, which block loading.
        browser.unBlockDocLoading();

        return browser;
    }

    /**
     * Set state on the Browser to have the behaviour UI tabs "expect".
     *
     * @param browser
     *            The browser to manipulate and configure
     */
    public void setBrowserOptionsForViewOnly(BrowserWrapper browser) {
        if (browser != null) {
            // The cast assumes the wrapper is an IEBrowser; any other wrapper throws
            // ClassCastException.
            Browser ie = ((IEBrowser)browser).getBrowser();
            // Suppress dialogs while viewing
            ie.setSilent(true);
            browser.blockDocLoading();
        }
    }

    /**
     * Every viewer browser is added here and never removed, so the list holds them for the life of
     * the class.
     */
    private static LinkedList viewBrowsers = new LinkedList();

    /**
     * Gete a suitable browser component to launch for Web Viewing (no modifications of user session state)...
     *
     * @param renderControls
     *            Render the browser's button and location bar
     */
    public BrowserWrapper getViewerBrowserWrapper(boolean renderControls) {
        IEBrowser browser = new IEBrowser(renderControls);
        setBrowserOptionsForViewOnly(browser);
        viewBrowsers.add(browser);
        return browser;
    }

    public void closeAllBrowsers() {
    }

    /**
     * Get a suitable browser component to launch for Assertion Editing session...
     *
     * @param renderControls
     *            Render the browser's button and location bar
     */
    public BrowserWrapper getAssertionEditorBrowserWrapper(boolean renderControls) {
        return getViewerBrowserWrapper(renderControls);
    }

    public void cleanUpOnApplicationClose() {
        // Nothing :)
    }

    public void resetProxyInfo(BrowserWrapper browser) {
        try {
            ProxyConfiguration proxy = Browsers.getProxy();
            // Clears only the credentials; the proxy host settings are left as they are.
            proxy.setUserName(null, 0);
            proxy.setPassword(null, 0);

            // Set this properties in the browser...
            if (browser instanceof IEBrowser) {
                IEBrowser ieb = (IEBrowser)browser;
                ieb.getBrowser().setProxy(proxy);
            }
        } catch (Throwable tw) {
            // Any failure is logged and ignored, so a reset never throws.
            log.info("Could not reset the proxy settings for IE: {}", tw.getMessage(), tw);
        }
    }

    public void resetForITR(BrowserWrapper browser) {
        // Nothing...
    }

    /**
     * Do anything needed before a DUT run has started.
     */
    public void prepare() {
        /* nothing */
    }

    /**
     * Clear the browser cache by deleting cached html files from the IE temporary files and history folders.
     *
     * @param browser the browser (not used)
     */
    public void clearCache(BrowserWrapper browser) {
        try {
            File tempFilesDir = new File(TEMP_IE_FILES);
            File historyDir = new File(HIST_IE_FILES);
            List<File> tempFiles = new ArrayList<File>();

            if (tempFilesDir.exists() && tempFilesDir.isDirectory()) {
                listAllHtmlFiles(tempFilesDir, tempFiles);
            }

            if (historyDir.exists() && historyDir.isDirectory()) {
                listAllHtmlFiles(historyDir, tempFiles);
            }

            // Stops at the first file that cannot be deleted; the remaining files are left, and
            // the error is only logged.
            for (File f : tempFiles) {
                if (!f.delete()) {
                    throw new IOException(ModuleHTTPWeb.resources.get("autogen.web.ie.IEUtils.str.2"));
                }
            }
        } catch (Exception e) {
            log.warn("IE cache clear failed", e);
        }
    }

    @NonNls
    private static final String TEMP_IE_FILES = "" + System.getProperty("user.home") + "\\Local Settings\\Temporary Internet Files";

    @NonNls
    private static final String HIST_IE_FILES = "" + System.getProperty("user.home") + "\\Local Settings\\History";

    private void listAllHtmlFiles(File parent, final List accumulator) {

        // The filter recurses into directories and collects html/htm files; it accepts nothing itself
        FileFilter ff = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    listAllHtmlFiles(file, accumulator);
                } else if (file.getName().endsWith(".html") || file.getName().endsWith(".htm")) {
                    accumulator.add(file);
                }
                return false;
            }
        };
        parent.listFiles(ff);
    }

    public void clearCookies(BrowserWrapper browser) {
    }

    /**
     * Get HTTP Cookies from the last HTTP path we made and push them into the browser...
     *
     * @param ct
     *            CommTrans from the last path
     */
    public void setCookiesFromComTrans(CommTrans ct, BrowserWrapper browser) {
        if (browser != null && ct != null) {
            Browser ie = ((IEBrowser)browser).getBrowser();
            CookieStore store = ct.getHTTPClientCookies();
            // Throws if the transaction has no cookie store.
            Iterator it = store.getCookies().iterator();
            while (it.hasNext()) {
                Cookie c = (Cookie)it.next();
                if (log.isDebugEnabled()) {
                    log.debug("Cookie >> {}", c.getName());
                }

                com.jniwrapper.win32.ie.dom.Cookie iec = new com.jniwrapper.win32.ie.dom.Cookie(c.getName(), c.getValue());
                if (c.getExpiryDate() != null) {
                    iec.setExpireDate(c.getExpiryDate());
                }
                iec.setPath(c.getPath());
                iec.setDomain(c.getDomain());
                iec.setSecure(c.isSecure());

                // Build the URL from the cookie domain...
                StringBuffer sb = new StringBuffer(128);
                if (iec.isSecure()) {
                    sb.append(HTTPS_PROTO);
                } else {
                    sb.append(HTTP_PROTO);
                }
                // The domain is read from the IE cookie, which was given the source cookie's
                // name, value, expiry, path, domain and secure flag.
                sb.append(PROTO_DELIM).append(iec.getDomain());
                String url = sb.toString();

                synchronized (ie) {
                    Set cookieSet = new HashSet();
                    // One cookie per call, each set against the URL for its own domain.
                    cookieSet.add(iec);

                    try {
                        ie.setCookies(new URL(url), cookieSet);
                    } catch (MalformedURLException e) {
                        log.error("Bad URL while trying to set cookies", e);
                    }
                }
            }
        }
    }

    /**
     * Set HTTP Proxy settings for the specific platform.
     *
     * @param httpHost
     *            HTTP Proxy Host Name
     * @param httpPort
     *            HTTP Proxy Listening Port
     * @param httpsHost
     *            HTTPS Proxy Host Name
     * @param httpsPort
     *            HTTPS Proxy Listening Port
     */
    public void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort, String account, String credential, BrowserWrapper browser) {
        ProxyManager proxyManager = ProxyManager.getInstance();
        // Index 0 selects the configuration that is then written back with
        // updateProxyConfiguration.
        ProxyConfiguration proxy = proxyManager.getProxyConfiguration(0);
        // Connection type 2 is passed to the proxy configuration as is.
        proxy.setConnectionType(2);
        if (!StrUtil.isEmpty(httpHost)) {
            proxy.setProxy(HTTP_PROTO + PROTO_DELIM + httpHost + ":" + httpPort + "", 0);
        }
        if (!StrUtil.isEmpty(httpsHost)) {
            proxy.setProxy(HTTPS_PROTO + PROTO_DELIM + httpsHost + ":" + httpsPort + "", 1);
        }
        // Credentials are set only when both the account and the credential are non-empty.
        if (!StrUtil.isEmpty(account) && !StrUtil.isEmpty(credential)) {
            proxy.setUserName(account, 0);
            proxy.setPassword(credential, 0);
        }
        proxyManager.updateProxyConfiguration(proxy, 0);

        // Set this properties in the browser...
        if (browser instanceof IEBrowser) {
            IEBrowser ieb = (IEBrowser)browser;
            ieb.getBrowser().setProxy(proxy);
        }
    }

    @NonNls
    public static void main(String args[]) {
        try {
            IEBrowser ie = new IEBrowser(false);
            Browser b = ie.getBrowser();

            b.setCookie("http://localhost", new com.jniwrapper.win32.ie.dom.Cookie("SESSION", "VALUE"));

            Set cookies = b.getCookies("http://localhost");
            System.out.println(cookies);
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }
}
