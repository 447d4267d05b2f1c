/*
 * Wraps a JavaFX web engine as a BrowserWrapper: it renders given HTML, navigates to locations,
 * and exposes the page content and a Swing panel. Each render overload ends up in render(String,
 * String, String, boolean). That method calls setContent, which rewrites the HTML, writes it to
 * one reused temp file and loads that file's URL into the engine. While the page loads, the custom
 * client SSL scheme is uninstalled. A one-shot load-state listener reinstalls it once loading
 * finishes. migrateFromTestExec copies cookies and the last page from a CommTrans, and destroy
 * tears down the engine, the panel and any child browsers.
 */
package com.obvelor.lisa.web.jfxbrowser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.web.SelectChangeHandler;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browser wrapper backed by a JavaFX web engine.
 *
 */
public class JFxBrowser implements BrowserWrapper, GenericEventSink.Listener {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    public static Logger log = LoggerFactory.getLogger(JFxBrowser.class);

    /**
     * A single static helper shared by every instance; it handles cookie transfer, BASE tag
     * insertion and applet removal.
     */
    private static BrowserUtils jfxUtils = new JFxBrowserUtils();

    private WebRecorder wr = null;

    private JTabbedPane rootTabs = null;

    /**
     * Stays null until addChildBrowser is first called, so getChildrenBrowsers can return null.
     */
    private List<BrowserWrapper> childrenBrowsers;

    /**
     * The proxy fields are set together by setProxyInfo; only the two hosts are read back, through
     * getHttpProxy and getHttpsProxy.
     */
    private String proxyHttpHost;

    private String proxyHttpsHost;

    private int proxyHttpPort;

    private int proxyHttpsPort;

    private String proxyAccount;

    private String proxyCredential;

    private WebView webView = null;

    /**
     * Besides doing the rendering, the engine serves as the lock for content reads, navigation and
     * the no-op blocking methods.
     */
    private JFxWebEngine browser = null;

    /**
     * Built lazily by setup on the first getBrowserPanel call.
     */
    private JFxBrowserPanel browserPanel;

    private ProxyListener proxyListener;

    /**
     * setRecorderListener registers this object on the sink and destroy unregisters it.
     */
    private GenericEventSink recorderSink = new GenericEventSink();

    private boolean fullBrowserAbility;

    /**
     * The three render flags are read only when the panel is built, so changing them after
     * getBrowserPanel has run does not affect the existing panel.
     */
    private boolean renderTitleView = true;

    private boolean renderLocationField = true;

    private boolean renderStatusBar = true;

    /**
     * Created on the first setContent call and reused after that; it detaches itself from the
     * engine once a load finishes.
     */
    private ChangeListener<Worker.State> statusChangeListener = null;

    /**
     * When true, destroy drops the panel reference so the next getBrowserPanel builds a fresh
     * panel.
     */
    private boolean viewUsed = false;

    /**
     * The temp file that holds rendered pages; created once and overwritten on each render.
     */
    private File contentFile = null;

    /**
     * @param fullBrowserAbility : simple view or full browser.
     */
    public JFxBrowser(boolean fullBrowserAbility) {
        // Keeps the JavaFX runtime alive after its last window closes, so later browsers can still
        // use it; the second constructor does not make this call.
        Platform.setImplicitExit(false);
        log.debug("About to create JFxBrowser"); //$NON-NLS-1$
        this.fullBrowserAbility = fullBrowserAbility;
        browser = new JFxWebEngine();
    }

    /**
     * @param fullBrowserAbility : simple view or full browser.
     */
    public JFxBrowser(boolean fullBrowserAbility, JFxWebEngine browser) {
        log.debug("About to create JFxBrowser"); //$NON-NLS-1$
        this.fullBrowserAbility = fullBrowserAbility;
        this.browser = browser;
    }

    /**
     * Returns the engine passed in or created at construction; destroy disposes it but does not
     * clear this reference.
     */
    public JFxWebEngine getBrowser() {
        return browser;
    }

    /** Does the setup, such as creating ui panel/ etc.. */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Private method called only during construction.")
    private void setup() {
        browserPanel = new JFxBrowserPanel(this, fullBrowserAbility, renderTitleView, renderLocationField,
                renderStatusBar);
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "This method doesn't need to be synchronized.")
    public BrowserPanel getBrowserPanel() {
        // The panel is built with whatever fullBrowserAbility and render flags are set at the time
        // of the first call.
        if (browserPanel == null) {
            setup();
        }
        return browserPanel;
    }

    
    @Override
    public String getSelectedText() {
        // Text selection is not supported; this always returns null.
        return null;
    }

    
    @Override
    public String getContent() {
        // Returns null when there is no engine or no document has loaded yet.
        if (browser == null) {
            return null;
        }
        synchronized (browser) {
            if (browser.getDocument() == null) {
                return null;
            }

            return browser.getContent();
        }
    }

    public synchronized void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort,
            String account, String credential) {
        proxyHttpHost = httpHost;
        proxyHttpPort = httpPort;
        proxyHttpsHost = httpsHost;
        proxyHttpsPort = httpsPort;

        proxyAccount = account;
        proxyCredential = credential;
    }

    /**
     * Registers the proxy listener and subscribes to recorder events.
     * 
     * @param pl
     *            - proxy listener
     */
    public synchronized void setRecorderListener(ProxyListener pl, String initialURL) {
        // Only the listener is stored; initialURL is not used, and the eventReceipt callback on
        // this object is empty.
        proxyListener = pl;
        recorderSink.addListener(this);
    }

    @Override
    public void setLocation(String location) {
        synchronized (browser) {
            browser.navigate(location);
        }
    }

    @Override
    public boolean isDisposed() {
        // Always false, so a parent's destroy loop never skips this browser as already disposed.
        return false;
    }

    public void setContent(String html, URL baseURL) {
        // Same as render with a URL base and block set to true.
        render(baseURL, html, true);
    }

    @Override
    public void migrateFromTestExec(TestExec replayer) {
        // Returns quietly when there is nothing to migrate.
        if ((replayer == null) || (CommTrans.getCommTrans(replayer) == null)) {
            log.debug("Null TE/CommTrans to migrate"); //$NON-NLS-1$
            return;
        }

        CommTrans ct = CommTrans.getCommTrans(replayer);
        // Cookies are copied before the page is checked, so they are transferred even when no page
        // gets rendered.
        jfxUtils.setCookiesFromComTrans(ct, this);

        String response = StrUtil.safeString(ct.getLastPage());
        
        URL url = ct.getLastURL();

        // An empty last page or a missing URL stops here, after the cookies have already been set.
        if (StrUtil.isEmpty(response) || (url == null)) {
            log.debug("No last reponse/url in CommTrans to use."); //$NON-NLS-1$
            return;
        }
        render(url, response, false);
    }

    /** Render page */
    public void render(URL base, String content, boolean block) {
        // A null base stays null rather than becoming a string.
        render(base != null ? base.toExternalForm() : null, content, block);
    }

    /**
     * Simulate a render.  
     * 
     * @param base Base URL
     * @param content Content
     * @param charset the character set
     * @param block Whether to block disabling of sub elements.
     */
    @Override
    public void render(URL base, String content, String charset, boolean block) {
        render(base != null ? base.toExternalForm() : null, content, charset, block);
    }

    /**
     * @see render(URL base, String content, boolean block)
     */
    public void render(String base, String content, boolean block) {
        // fragments without an <html> start tag are wrapped in a UTF-8 page
        String encode = null;
        // The trimmed content is tested case-insensitively for a leading "<html". For example, "
        // <HTML lang=en>..." passes through unchanged with a null charset, while "<p>Hi</p>" is
        // wrapped and encoded as UTF-8. A page that starts with "<!DOCTYPE" is also wrapped.
        if (!content.trim().regionMatches(true, 0, "<html", 0, 5)) { //$NON-NLS-1$
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><meta content=\"text/html; charset=UTF-8\"></head><body>"); //$NON-NLS-1$
            sb.append(content);
            sb.append("</body></html>"); //$NON-NLS-1$
            content = sb.toString();
            encode = "UTF-8";
        }
        
        // For full pages encode stays null, which makes setContent fall back to the platform
        // default charset.
        render(base, content, encode, block);
    }

    /**
     * Simulate a render.  
     * 
     * @param base Base URL
     * @param content Content
     * @param charset the character set
     * @param block Whether to block disabling of sub elements.
     */
    @Override
    public void render(String base, String content, String charset, boolean block) {
        // Unblocking happens before the new content is set and blocking after it; both are no-ops
        // here apart from taking the engine lock.
        unBlockDocLoading();

        String newContent = content;
        // URL needs to be set before blocking on doc, if available
        setContent(newContent, base, charset);
        if (block) {
            blockDocLoading();
        }
    }

    /**
     * Write the HTML to disk and then invoke the browser state change by using
     * the url in {@link #setLocation setLocation(String)}.
     * 
     * @param content The HTML content.
     * @param baseHref The base HREF.
     * @param charset the character set
     */
    public void setContent(String content, String baseHref, String charset) {
        // The rewrites run in a fixed order: frameset mangling, then a BASE tag pointing at
        // baseHref, then applet removal.
        content = BrowserUtils.mangleForFrameset(content, log);
        content = jfxUtils.stickBASETagInHTML(content, baseHref);
        content = jfxUtils.removeApplets(content);
        String view = content;

        File tempDir = Environment.getTempDir();
        FileOutputStream fos = null;
        File tempFile = null;
        try {
            byte[] bytes = new byte[0];
            try {
                // String.getBytes throws NullPointerException for a null charset name, so a null
                // charset takes the default-charset branch below.
                bytes = view.getBytes(charset);
            } catch (NullPointerException | UnsupportedEncodingException e) {
                log.info(
                        "Charset of '{}' not supported.  Using platform default charset of '{}' instead", charset, Charset.defaultCharset().displayName());
                bytes = view.getBytes(Charset.defaultCharset().displayName());
            }
            
            // The page is written to a temporary file, reused for each render of this browser, and
            // loaded by URL rather than passed to the engine directly; deleteOnExit removes the
            // file only when the JVM exits.
            if (contentFile == null) {
                // The file is created in the environment's temp directory and registered for
                // deletion when the JVM exits.
                contentFile = File.createTempFile("temp", ".html", tempDir); //$NON-NLS-1$ //$NON-NLS-2$
                contentFile.deleteOnExit();
            }
            tempFile = contentFile;
            // Opening the stream truncates the file, so the previous render's content is replaced
            // rather than appended to.
            fos = new FileOutputStream(tempFile);
            fos.write(bytes);
            fos.flush();
            fos.close();

            log.debug("About to change JFxBrowser content-charset={}", charset); //$NON-NLS-1$
            // uninstall SSL 
            Environment.uninstallCustomClientSSLScheme();
            
            // reinstall the custom SSL scheme once the page has finished loading
            if (statusChangeListener == null) {
                
                // Reacts only to the terminal load states (SUCCEEDED, FAILED, CANCELLED). On any
                // of them it restores the SSL scheme, removes itself from the engine and clears
                // the default Authenticator.
                statusChangeListener = new ChangeListener<Worker.State>() { 

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldObj,
                            Worker.State newObj) { 
                        // The instanceof test filters out a null new state; any non-null value
                        // passes it.
                        Object newValue = newObj;
                        if (newValue instanceof Worker.State) {
                            if (newValue != Worker.State.RUNNING && newValue != Worker.State.SCHEDULED
                                    && newValue != Worker.State.READY) { 
                                Environment.installCustomClientSSLScheme();
                                if (statusChangeListener != null) {
                                    browser.removeLoadWorkerStateListener(statusChangeListener);
                                }
                                
                                // clear the default authenticator
                                Authenticator.setDefault(null); 
                            } 
                        } 
                    }
                };        
            }
            
            // The listener is attached again on every render, because it removed itself after the
            // previous load finished.
            browser.addLoadWorkerStateListener(statusChangeListener);
            // Loads the written file by its file: URL through setLocation, which synchronizes on
            // the engine.
            setLocation(tempFile.toURI().toURL().toString());
            log.debug("JFxBrowser content changed"); //$NON-NLS-1$
        } catch (Throwable e) {
            log.error("Error setting browser content. ", e); //$NON-NLS-1$
        } finally {
            // The stream is normally closed already by this point; this close covers failures that
            // happen before that, and closing twice is harmless.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    log.error("Error closing temp file stream!", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * No-op for this engine.
     */
    public void unBlockDocLoading() {
        // Only takes and releases the engine lock.
        synchronized (browser) {
            // nothing
        }
    }

    /**
     * @see com.obvelor.lisa.web.BrowserWrapper#destroy()
     */
    @Override
    public synchronized void destroy() {
        // With no engine, destroy does nothing at all, including the listener and panel cleanup.
        if (browser == null) {
            return;
        }

        if (proxyListener != null) {
            proxyListener = null;
        }

        recorderSink.removeListener(this);

        try {
            // The engine is disposed before the children are handled; a failure here skips the
            // child cleanup but still reaches the panel cleanup.
            browser.dispose();

            if (childrenBrowsers != null) {
                synchronized (this) {
                    // Only children that are not disposed are removed from the root tabs and
                    // destroyed. An error on one child is logged and the loop goes on to the next.
                    for (BrowserWrapper child : childrenBrowsers) {
                        if (!child.isDisposed()) {
                            try {
                                if (getRootTabs() != null) {
                                    getRootTabs().remove(child.getBrowserPanel());
                                }
                                child.destroy();
                            } catch (Throwable e) {
                                log.error("Error disposing the child browser", e); //$NON-NLS-1$
                            }
                        }
                    }
                    // The list is emptied but stays non-null, so later addChildBrowser calls reuse
                    // it.
                    childrenBrowsers.clear();
                }
            }
        } catch (Throwable e) {
            log.error("Error disposing the browser", e); //$NON-NLS-1$
        }
        log.debug("JFxBrowser disposed"); //$NON-NLS-1$
        if (browserPanel != null) {

            // Removes the SSL listener in case a load was still running and the listener had not
            // yet removed itself.
            if (statusChangeListener != null) {
                browser.removeLoadWorkerStateListener(statusChangeListener);
            }

            this.browserPanel.releaseAll();
            // Unless the view was marked used, the released panel stays referenced and
            // getBrowserPanel returns it again.
            if (isViewUsed()) {
                browserPanel = null;
                setViewUsed(false);
            }
        }
    }

    public String getHttpProxy() {
        return proxyHttpHost;
    }

    public String getHttpsProxy() {
        return proxyHttpsHost;
    }

    public synchronized void eventReceipt(Object event) {

    }

    /**
     * No-op for this engine.
     */
    @Override
    public void blockDocLoading() {
        synchronized (browser) {
            // nothing
        }
    }

    @Override
    public void enableJavascriptDialogues(boolean b) {
        synchronized (browser) {
            // nothing
        }
    }

    public void enableSSLCertWarnings(boolean b) {
    }

    @Override
    public void setCurrentSelectionListener(SelectChangeHandler handler) {

    }

    public boolean isRenderLocationField() {
        return renderLocationField;
    }

    public void setRenderLocationField(boolean renderLocationField) {
        this.renderLocationField = renderLocationField;
    }

    public boolean isRenderTitleView() {
        return renderTitleView;
    }

    public void setRenderTitleView(boolean renderTitleView) {
        this.renderTitleView = renderTitleView;
    }

    public boolean isRenderStatusBar() {
        return renderStatusBar;
    }

    public void setRenderStatusBar(boolean renderStatusBar) {
        this.renderStatusBar = renderStatusBar;
    }

    @Override
    public void setRootTabs(JTabbedPane rootTabs) {
        this.rootTabs = rootTabs;
    }

    @Override
    public JTabbedPane getRootTabs() {
        return rootTabs;
    }

    @Override
    public void setWebRecorder(WebRecorder wr) {
        this.wr = wr;
    }

    public WebRecorder getWebRecorder() {
        return wr;
    }

    @Override
    public List<BrowserWrapper> getChildrenBrowsers() {
        return childrenBrowsers;
    }

    @Override
    public void addChildBrowser(BrowserWrapper child) {
        // Uses the same monitor as the synchronized methods, including destroy's iteration over
        // the children.
        synchronized (this) {
            if (childrenBrowsers == null) {
                childrenBrowsers = new ArrayList<BrowserWrapper>();
            }
            childrenBrowsers.add(child);
        }
    }

    @Override
    public void removeChildBrowser(BrowserWrapper child) {
        synchronized (this) {
            if (childrenBrowsers != null) {
                childrenBrowsers.remove(child);
            }
        }
    }

    public boolean isViewUsed() {
        return viewUsed;
    }

    public void setViewUsed(boolean viewUsed) {
        this.viewUsed = viewUsed;
    }

    /** Test */
    @NonNls
    public static void main(String[] args) throws Throwable {
        // Builds a sample window on the Swing event thread; an Environment is created first,
        // before the browser is used.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                new Environment("ME"); //$NON-NLS-1$
                JFrame f = new JFrame();
                JFxBrowser br = new JFxBrowser(true);
                // The cast selects the String overload; the content starts with "<html", so it is
                // not wrapped and the charset stays null.
                br.render((String) null, "<html><body>Yippie!</body></html>", true); //$NON-NLS-1$
                f.getContentPane().add(br.getBrowserPanel());
                f.setSize(640, 480);
                f.setVisible(true);
            }
        });
    }
}
