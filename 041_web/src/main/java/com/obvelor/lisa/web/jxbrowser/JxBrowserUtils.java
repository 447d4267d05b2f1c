/*
 * Creates and configures JxBrowser-backed browser wrappers for recording, report viewing, general
 * viewing and view-only use. It can also route browser traffic through the HTTP and SSL proxy
 * described by a test case's web proxy companion. setCompanionProxyInfoIntoBrowser finds and
 * checks that companion, then hands host, ports and login to setProxyInfo. setProxyInfo writes
 * them into the process-wide BrowserServices proxy config. When the wrapper has root tabs, it also
 * installs a new-window manager that opens popup windows as closable tabs through addClosableTab.
 * View-only wrappers are held in a static list so closeAllBrowsers can destroy them together, and
 * resetProxyInfo returns the shared proxy config to a direct connection.
 */
package com.obvelor.lisa.web.jxbrowser;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.WebProxyCompanion;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.util.StrUtil;
import com.teamdev.jxbrowser.Browser;
import com.teamdev.jxbrowser.BrowserServices;
import com.teamdev.jxbrowser.NewWindowContainer;
import com.teamdev.jxbrowser.NewWindowManager;
import com.teamdev.jxbrowser.NewWindowParams;
import com.teamdev.jxbrowser.events.DisposeEvent;
import com.teamdev.jxbrowser.events.DisposeListener;
import com.teamdev.jxbrowser.events.TitleChangedEvent;
import com.teamdev.jxbrowser.events.TitleListener;
import com.teamdev.jxbrowser.proxy.AuthenticationHandler;
import com.teamdev.jxbrowser.proxy.ProxyConfig;
import com.teamdev.jxbrowser.proxy.ProxyServer;
import com.teamdev.jxbrowser.proxy.ProxyServerLogin;
import com.teamdev.jxbrowser.proxy.ServerType;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JxBrowserUtils extends BrowserUtils
{
    /**
     * Loaded once from the module resources and shared by the close button of every tab made by
     * addClosableTab.
     */
    private static final Icon CLOSE_ICON = ModuleCore.resources.getIcon("autogen.util.swing.PrefillComboMaintDialog.str.7");

    protected static Logger log = LoggerFactory.getLogger(JxBrowserUtils.class);

    private static LinkedList<JxBrowser> recorderBrowsers = new LinkedList<JxBrowser>();

    /**
     * Static, so it is shared by all instances: only getViewerBrowserWrapper adds to it, and only
     * closeAllBrowsers empties it.
     */
    private static LinkedList<JxBrowser> viewBrowsers = new LinkedList<JxBrowser>();

    /**
     * Walks the test case's companions in order and applies each WebProxyCompanion found,
     * returning true once at least one was applied. It returns false at once when a companion has
     * an empty host or a bad port, even if an earlier one was already applied. Each apply
     * overwrites the global proxy config, so with several valid companions the last one wins.
     */
    public boolean setCompanionProxyInfoIntoBrowser(TestCaseInfo tc, BrowserWrapper browser)
    {

        boolean set = false;

        String host = null;
        String port = null;
        String sslHost = null;
        String sslPort = null;

        String account = null;
        String credential = null;

        // A null or empty vector means no proxy is configured, and the method returns false.
        Vector comps = tc.companions;
        if (comps != null && comps.size() > 0)
        {
            for (int i = 0; i < comps.size(); i++)
            {
                Object comp = comps.get(i);

                // A controller holds the real companion object in its custom parameters, so that
                // object is what is tested below.
                if (comp instanceof CompanionController)
                {
                    CompanionController cInfo = (CompanionController) comp;
                    comp = cInfo.getCustomParameters();
                }

                if (comp != null && comp instanceof WebProxyCompanion)
                {
                    log.debug("Found WebProxyCompanion...");

                    WebProxyCompanion wpc = (WebProxyCompanion) comp;

                    host = wpc.getHost();
                    port = wpc.getPort();

                    sslHost = wpc.getSSLHost();
                    sslPort = wpc.getSSLPort();

                    account = wpc.getAccount();
                    credential = wpc.getCredential();

                    int portNum = 0, sslPortNum = 0;

                    // An empty host ends the whole scan with false; later companions are not
                    // looked at.
                    if (StrUtil.isEmpty(host))
                    {
                        log.error("Did not get a valid Hosts for Proxy setup.  Check you Companion...");

                        return false;
                    }

                    // The HTTP port is required, and a null or non-numeric value fails the parse.
                    // The SSL port is optional and falls back to the HTTP port when empty.
                    try
                    {
                        // For example, port "8080" with an empty SSL port gives 8080 for both,
                        // while SSL port "8443" gives 8080 and 8443.
                        portNum = Integer.parseInt(port);
                        sslPortNum = portNum;
                        if (!StrUtil.isEmpty(sslPort))
                            sslPortNum = Integer.parseInt(sslPort);
                    }
                    catch (Throwable t)
                    {
                        log.error("Did not get a valid port number for Proxy setup.  Check you Companion...");

                        return false;
                    }

                    // An empty SSL host is passed through as is, and setProxyInfo then leaves the
                    // SSL proxy unset.
                    setProxyInfo(host, portNum, sslHost, sslPortNum, account, credential, browser);
                    set = true;

                    log.debug("Successfully set WebProxyCompanion settings...");
                }
            }
        }
        return set;
    }

    public void showProxySettingsInDebug(BrowserWrapper browser)
    {
    }

    /**
     * Recorder wrappers keep SSL certificate warnings and JavaScript dialogs on and let documents
     * load. They are not tracked for closeAllBrowsers.
     */
    public BrowserWrapper getRecorderBrowserWrapper(final boolean renderControls)
    {
        final JxBrowser browser = new JxBrowser(renderControls);
        browser.enableSSLCertWarnings(true);
        browser.enableJavascriptDialogues(true);
        browser.unBlockDocLoading();

        return browser;
    }

    /**
     * Same settings as the recorder, except that the title view and status bar are hidden.
     */
    public BrowserWrapper getReportViewerBrowserWrapper(final boolean renderControls)
    {
        final JxBrowser browser = new JxBrowser(renderControls);
        browser.enableSSLCertWarnings(true);
        browser.enableJavascriptDialogues(true);
        browser.unBlockDocLoading();
        browser.setRenderTitleView(false);
        browser.setRenderStatusBar(false);

        return browser;
    }

    /**
     * Configured the same way as the report viewer, with title view and status bar hidden; also
     * not tracked.
     */
    public BrowserWrapper getGeneralViewerBrowserWrapper(final boolean renderControls)
    {
        final JxBrowser browser = new JxBrowser(renderControls);

        browser.enableSSLCertWarnings(true);
        browser.enableJavascriptDialogues(true);
        browser.unBlockDocLoading();
        browser.setRenderTitleView(false);
        browser.setRenderStatusBar(false);

        return browser;
    }

    /**
     * Turns off JavaScript dialogs and blocks document loading. A null browser is ignored.
     */
    public void setBrowserOptionsForViewOnly(BrowserWrapper browser)
    {
        if (browser != null)
        {
            browser.enableJavascriptDialogues(false);
            browser.blockDocLoading();
        }
    }

    /**
     * Only wrappers created here are added to viewBrowsers, so only these are destroyed by
     * closeAllBrowsers.
     */
    public BrowserWrapper getViewerBrowserWrapper(final boolean renderControls)
    {
        final JxBrowser browser = new JxBrowser(renderControls);
        setBrowserOptionsForViewOnly(browser);
        viewBrowsers.add(browser);
        return browser;
    }

    /**
     * Destroys every tracked viewer, then clears the list so a later call does not destroy the
     * same wrappers again.
     */
    public void closeAllBrowsers()
    {
        Iterator<JxBrowser> i = viewBrowsers.iterator();

        while (i.hasNext())
        {
            JxBrowser browser = i.next();
            browser.destroy();
        }

        viewBrowsers.clear();
    }

    /**
     * The assertion editor reuses the view-only settings, and its wrapper is tracked for
     * closeAllBrowsers too.
     */
    public BrowserWrapper getAssertionEditorBrowserWrapper(final boolean renderControls)
    {
        return getViewerBrowserWrapper(renderControls);
    }

    public void cleanUpOnApplicationClose()
    {
    }

    /**
     * Changes the shared BrowserServices config, so every browser is switched to a direct
     * connection whatever the argument is. A failure is logged at info level and not rethrown.
     */
    public void resetProxyInfo(BrowserWrapper browser)
    {
        try
        {
            BrowserServices.getInstance().getProxyConfig().setDirectConnection();
        }
        catch (Throwable tw)
        {
            log.info("Could not reset the proxy settings for mozilla: {}", tw.getMessage(), tw);
        }
    }

    public void resetForITR(BrowserWrapper browser)
    {
    }

    public void prepare()
    {
    }

    public void clearCache(BrowserWrapper browser)
    {
        try
        {
            if (browser != null && browser instanceof com.obvelor.lisa.web.jxbrowser.JxBrowser)
            {
                com.obvelor.lisa.web.jxbrowser.JxBrowser b = (com.obvelor.lisa.web.jxbrowser.JxBrowser) browser;
            }
        }
        catch (Exception e)
        {
            log.warn("IE cache clear failed", e);
        }
    }

    private void listAllHtmlFiles(File parent, final List accumulator)
    {
        parent.listFiles(new FileFilter() {
            public boolean accept(File file)
            {
                if (file.isDirectory())
                    listAllHtmlFiles(file, accumulator);
                else
                {
                    if (file.getName().endsWith(".html") || file.getName().endsWith(".htm"))
                        accumulator.add(file);
                }
                return false;
                // doesn't matter, because we don't want a fileset, just the
                // list
            }
        });
    }

    public void clearCookies(BrowserWrapper browser)
    {

    }

    public void setCookiesFromComTrans(CommTrans ct, BrowserWrapper browser)
    {

    }

    /**
     * Adds the child's panel as a tab of the parent's root tabs and gives it a custom tab
     * component: a title label plus a flat close button. It then selects the tab and binds Ctrl+W.
     * The close button and Ctrl+W both detach the child from the parent, destroy it if not yet
     * disposed, and remove the tab. The label is returned so the caller can keep the title
     * current.
     */
    public static JLabel addClosableTab(final BrowserWrapper parentBrowser,
            final BrowserWrapper childBrowser, String title, Icon icon)
    {
        final BrowserPanel childPanel = childBrowser.getBrowserPanel();
        final JTabbedPane tabbedPane = parentBrowser.getRootTabs();
        // The tab gets an empty title because the custom tab component set below shows the title
        // instead.
        tabbedPane.addTab("", childPanel);
        // The index is read after adding, so setTabComponentAt attaches the label and button to
        // this child's tab.
        final int pos = tabbedPane.indexOfComponent(childPanel);
        FlowLayout layout = new FlowLayout(FlowLayout.CENTER, 5, 0);
        JPanel pnlTab = new JPanel(layout);
        pnlTab.setOpaque(false);

        JLabel lblTitle = new JLabel(title);
        if (icon != null)
        {
            lblTitle.setIcon(icon);
        }

        JButton btnClose = new JButton();
        btnClose.setBorderPainted(false);
        btnClose.setContentAreaFilled(false);
        btnClose.setFocusPainted(false);
        btnClose.setOpaque(false);
        btnClose.setIcon(CLOSE_ICON);
        btnClose.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnClose.setBorder(null);
        btnClose.setFocusable(false);

        pnlTab.add(lblTitle);
        pnlTab.add(btnClose);
        pnlTab.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        tabbedPane.setTabComponentAt(pos, pnlTab);

        final ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {

                parentBrowser.removeChildBrowser(childBrowser);
                // Skips destroying a browser that is already disposed, for example one the page
                // closed itself.
                if (!childBrowser.isDisposed())
                    childBrowser.destroy();
                tabbedPane.remove((JPanel) childPanel);

            }
        };

        btnClose.addActionListener(listener);

        tabbedPane.setSelectedComponent(childPanel);

        AbstractAction closeTabAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                parentBrowser.removeChildBrowser(childBrowser);
                if (!childBrowser.isDisposed())
                    childBrowser.destroy();
                tabbedPane.remove((JPanel) childPanel);
            }
        };

        KeyStroke controlW = KeyStroke.getKeyStroke("control W");
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Ctrl+W work while focus is anywhere inside the
        // browser panel. The cast requires the panel to be a JPanel.
        InputMap inputMap = ((JPanel) childPanel).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(controlW, "closeTab");
        ((JPanel) childPanel).getActionMap().put("closeTab", closeTabAction);

        return lblTitle;

    }

    /**
     * Writes the proxy into the global BrowserServices config, so it applies to all browsers and
     * not just this wrapper. If the wrapper has root tabs, it first registers a global new-window
     * manager that makes windows opened by pages into closable tabs of this wrapper. A later call
     * replaces that manager. The same account and credential answer both HTTP and SSL proxy login
     * prompts.
     */
    public void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort,
            final String account, final String credential, BrowserWrapper browser)
    {
        final BrowserWrapper parentBrowser = browser;
        if (browser.getRootTabs() != null)
        {
            // open new windows as closable tabs of the parent browser
            BrowserServices.getInstance().setNewWindowManager(new NewWindowManager() {
                public NewWindowContainer evaluateWindow(NewWindowParams params)
                {
                    return new NewWindowContainer() {
                        public void insertBrowser(Browser browser)
                        {
                            // Wraps the browser the engine created for the new window, with
                            // controls shown and the same options as the report viewer.
                            JxBrowser childBrowser = new JxBrowser(true, browser);
                            log.debug("insertBrowser is called");
                            childBrowser.enableSSLCertWarnings(true);
                            childBrowser.enableJavascriptDialogues(true);
                            childBrowser.unBlockDocLoading();
                            childBrowser.setRenderTitleView(false);
                            childBrowser.setRenderStatusBar(false);
                            JLabel lblTitle = addClosableTab(parentBrowser, childBrowser,
                                    "New Window", null);
                            parentBrowser.getRootTabs().setSelectedComponent(
                                    childBrowser.getBrowserPanel());
                            parentBrowser.addChildBrowser(childBrowser);
                            log.debug("new window is added as a tab");

                            // Keeps the tab label in step with the page title, using the label
                            // returned by addClosableTab.
                            browser.addTitleListener(new TitleListener() {
                                public void titleChanged(TitleChangedEvent event)
                                {
                                    lblTitle.setText(event.getTitle());
                                }
                            });

                            // When the engine disposes the browser, the child is detached and its
                            // tab removed. This covers closes that do not go through the tab's own
                            // close button or Ctrl+W.
                            browser.addDisposeListener(new DisposeListener() {
                                public void browserDisposed(DisposeEvent event)
                                {
                                    parentBrowser.removeChildBrowser(childBrowser);
                                    parentBrowser.getRootTabs().remove(childBrowser.getBrowserPanel());

                                }
                            });

                        }
                    };
                }

            });
        }
        ProxyConfig proxyConfig = BrowserServices.getInstance().getProxyConfig();
        proxyConfig.setExceptions("");
        proxyConfig.setProxy(ServerType.HTTP, new ProxyServer(httpHost, httpPort));

        proxyConfig.setAuthenticationHandler(ServerType.HTTP, new AuthenticationHandler() {
            public ProxyServerLogin authenticationRequired(ServerType type)
            {
                return new ProxyServerLogin(account, credential);
            }
        });

        // The SSL proxy is set only when an SSL host is given. If setting it fails, the error is
        // logged and the HTTP settings above stay in place.
        if (!StrUtil.isEmpty(httpsHost))
        {
            try
            {
                proxyConfig.setProxy(ServerType.SSL, new ProxyServer(httpsHost, httpsPort));

                proxyConfig.setAuthenticationHandler(ServerType.SSL, new AuthenticationHandler() {
                    public ProxyServerLogin authenticationRequired(ServerType type)
                    {
                        return new ProxyServerLogin(account, credential);
                    }
                });
            }
            catch (Throwable t)
            {
                log.error("error setting SSL proxy config", t);
            }
        }
    }

}
