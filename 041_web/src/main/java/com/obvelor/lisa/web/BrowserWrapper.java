package com.obvelor.lisa.web;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.base.WebRecorder;

import java.net.URL;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * One embedded browser (JavaFX, JxBrowser or IE), as the viewers and the recorder use it.
 */
public interface BrowserWrapper {

    BrowserPanel getBrowserPanel();

    String getSelectedText();

    /** The HTML of the page shown. */
    String getContent();

    void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort, String account, String credential);

    /** Records what the browser does into the listener, starting at the URL. */
    void setRecorderListener(ProxyListener pl, String initialURL);

    void setLocation(String location);

    boolean isDisposed();

    void setContent(String html, URL baseURL);

    /** Takes the cookies of a replaying test over into the browser. */
    void migrateFromTestExec(TestExec replayer);

    void render(URL base, String content, boolean block);

    void render(URL base, String content, String charset, boolean block);

    void render(String base, String content, boolean block);

    void render(String base, String content, String charset, boolean block);

    void unBlockDocLoading();

    void blockDocLoading();

    void destroy();

    String getHttpProxy();

    String getHttpsProxy();

    void enableJavascriptDialogues(boolean b);

    void enableSSLCertWarnings(boolean b);

    void setCurrentSelectionListener(SelectChangeHandler handler);

    void setRootTabs(JTabbedPane rootTabs);

    JTabbedPane getRootTabs();

    void setWebRecorder(WebRecorder wr);

    WebRecorder getWebRecorder();

    List<BrowserWrapper> getChildrenBrowsers();

    void addChildBrowser(BrowserWrapper child);

    void removeChildBrowser(BrowserWrapper child);
}
