/*
 * Puts a native embedded browser component behind the BrowserWrapper interface. It loads URLs or
 * raw HTML, can stop further document loading, copies cookies and the last page from a test run,
 * and relays recorded HTTP transactions to a ProxyListener. Every render overload ends in
 * render(String, String, boolean), which restores the default event handler, rewrites the HTML
 * through setContent, and, when blocking is requested, installs the blocking handler from a
 * one-shot timer. The browser object is the lock for all access to it, and destroy sets it to
 * null, so later callers must check for null. Popup windows open in new frames whose browsers feed
 * the same recorder sink.
 */
package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.web.SelectChangeHandler;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.jniwrapper.win32.ie.Browser;
import com.jniwrapper.win32.ie.ContextMenuProvider;
import com.jniwrapper.win32.ie.event.DefaultWebBrowserEventsHandler;
import com.jniwrapper.win32.ie.event.NewWindowEventHandler;
import com.jniwrapper.win32.ie.event.NewWindowEventHandlerExt;
import com.jniwrapper.win32.ie.event.WebBrowserEventsHandler;
import com.jniwrapper.win32.shdocvw.IWebBrowser2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: IEBrowser
 * </p>
 * <p>
 * Description: IE browser integration.
 * </p>
 * 
 */
public class IEBrowser implements BrowserWrapper, GenericEventSink.Listener, NewWindowEventHandlerExt {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

	public static Logger log = LoggerFactory.getLogger(IEBrowser.class);

	/**
	 * Shared helper for copying cookies and rewriting HTML before it is loaded.
	 */
	private static BrowserUtils ieutils = new IEUtils();

	/**
	 * Event handler installed to stop further document loading; unBlockDocLoading compares the
	 * current handler against this exact instance.
	 */
	private static eLoadBlocker eBlocker = new eLoadBlocker();

	private static ContextMenuProvider ctxMenu = new MyContextMenuProvider();

	/**
	 * Handler restored whenever loading should proceed normally.
	 */
	private static WebBrowserEventsHandler defEventHandler = new DefaultWebBrowserEventsHandler();

	private WebRecorder wr = null;

	/** Root tabs which includes this browser */
	private JTabbedPane rootTabs = null;

	// proxy settings

	private String proxyHttpHost;

	private String proxyHttpsHost;

	private int proxyHttpPort;

	private int proxyHttpsPort;

	private String proxyAccount;

	private String proxyCredential;

	/**
	 * Native browser and also the monitor used around each access to it; destroy sets it to null.
	 */
	private Browser browser = new Browser();

	private IEBrowserPanel browserPanel;

	private ProxyListener proxyListener;

	private IEHTTPRecorderSupport recorderSupport;

	/**
	 * Event sink between the recorder support and eventReceipt; popups opened by newWindow post to
	 * the same sink.
	 */
	private GenericEventSink recorderSink = new GenericEventSink();

	private boolean fullBrowserAbility;

	private IEViewerSupport vs;

	public IEBrowser(boolean full) {
		fullBrowserAbility = full;
		// Viewer support is built on the browser before setup, since selection handling and
		// rendering use it.
		vs = new IEViewerSupport(browser);
		// Popup requests from pages are routed to newWindow(url, name, flags).
		browser.setNewWindowHandler(this);
		setup();
	}

	public Browser getBrowser() {
		return browser;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Private method called only during construction.")
	private void setup() {
		browserPanel = new IEBrowserPanel(this, fullBrowserAbility);
		browser.setContextMenuProvider(ctxMenu);
	}

	/**
     * {@inheritDoc}
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "This method doesn't need to be synchronized.")
	public BrowserPanel getBrowserPanel() {
		return browserPanel;
	}

	/**
     * {@inheritDoc}
	 */
	public String getSelectedText() {
		synchronized (browser) {
			return vs.getSelection();
		}
	}

	/**
     * {@inheritDoc}
	 */
	public String getContent() {
		// The null check happens outside the lock because the lock object is the browser itself.
		if (browser == null) { // destroyed
			return null;
		}
		synchronized (browser) {
			if (browser.getDocument() == null) { // nothing loaded
				return null;
			}
			return browser.getContent();
		}
	}

	/**
	 * Store the proxy settings
	 */
	public synchronized void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort, String account,
			String credential) {
		proxyHttpHost = httpHost;
		proxyHttpPort = httpPort;
		proxyHttpsHost = httpsHost;
		proxyHttpsPort = httpsPort;
		proxyAccount = account;
		proxyCredential = credential;
	}

	/**
	 * Register the listener that receives recorded transactions
	 */
	public synchronized void setRecorderListener(ProxyListener pl, String initialURL) {
		proxyListener = pl;
		// This object is registered on the sink before the recorder support is created, so
		// transactions reach eventReceipt from the start.
		recorderSink.addListener(this);
		recorderSupport = new IEHTTPRecorderSupport(browser, recorderSink, null);
	}

	/**
     * {@inheritDoc}
	 */
	public void setLocation(String location) {
		synchronized (browser) {
			browser.navigate(location);
		}
	}

	/**
	 * Render the html against the given base URL and block further loading
	 */
	public void setContent(final String html, final URL baseURL) {
		render(baseURL, html, true);
	}

	/**
     * {@inheritDoc}
	 */
	public void migrateFromTestExec(TestExec replayer) {
		// Without a test execution or its CommTrans there is nothing to copy, so the call only
		// logs and returns.
		if (replayer == null || CommTrans.getCommTrans(replayer) == null) {
			log.debug("Null TE/CommTrans to migrate");
			return;
		}

		final CommTrans ct = CommTrans.getCommTrans(replayer);
		// Cookies are copied first; the last page is then rendered against its last URL without
		// blocking, and only when both page and URL exist.
		ieutils.setCookiesFromComTrans(ct, this);
		String response = StrUtil.safeString(ct.getLastPage());
		URL url = ct.getLastURL();
		if (!StrUtil.isEmpty(response) && url != null) {
			render(url, response, false);
		} else {
			log.debug("No last reponse/url in CommTrans to use.");
		}

	}

	/**
     * {@inheritDoc}
	 */
	public void render(final URL base, final String content, final String charset, final boolean block) {
		render(base, content, block);
	}

	/**
	 * Render the content against the given base URL
	 */
	public void render(final URL base, final String content, final boolean block) {
		// Converts the URL to its string form, so a null URL cannot be passed here.
		render(base.toExternalForm(), content, block);
	}

	/**
     * {@inheritDoc}
	 */
	public void render(final String base, final String content, final String charset, final boolean block) {
		render(base, content, block);
	}


	public void render(final String base, final String content, final boolean block) {

		// The default handler is set before loading so that a blocker left by an earlier render
		// does not stop this load.
		browser.setEventHandler(defEventHandler);

		String newContent = content;

		// Content load and the viewer support handler update happen under one lock, so selection
		// tracking follows the new document.
		synchronized (browser) {
			setContent(newContent, base);
			vs.updateHandler();
		}

		if (block) {
			// block further loading once the page has had time to load
			Pulse.addOneTimerSwing(2, new PulseCallback() {
				@Override
				public void pulse() {
					// The field is read again inside the callback because destroy may have set it
					// to null before the timer fires.
					Browser b = browser;
					if (b == null) { // destroyed
						return;
					}
					synchronized (b) {
						b.setEventHandler(eBlocker);
					}
				}
			});
		}
	}

	/**
	 * Sets the content of the browser
	 * 
	 * @param content
	 */
	public void setContent(String content, String baseHref) {
		// The HTML passes through three rewrites in order: frameset mangling, insertion of a BASE
		// tag for baseHref, and applet removal. Only then is it loaded.
		content = BrowserUtils.mangleForFrameset(content, log);
		content = ieutils.stickBASETagInHTML(content, baseHref);
		content = ieutils.removeApplets(content);
		synchronized (browser) {
			browser.setContent(content);
		}
	}

	public void unBlockDocLoading() {
		synchronized (browser) {
			WebBrowserEventsHandler h = browser.getEventHandler();
			// Only the blocker is replaced, so any other installed handler is left in place.
			if (h != null && h.equals(eBlocker)) {
				browser.setEventHandler(defEventHandler);
			}
		}
	}

	/**
     * {@inheritDoc}
	 */
	public synchronized void destroy() {

		// A second call finds the browser already null and returns at once.
		if (browser == null) { // called twice
			return;
		}
		if (proxyListener != null) {
			proxyListener = null;
		}

		recorderSink.removeListener(this);

		// Recorder support was built on the browser, so it is destroyed before the browser is
		// closed.
		if (recorderSupport != null) {
			recorderSupport.destroy();
			recorderSupport = null;
		}
		synchronized (browser) {
			browser.close();
			browser = null;
		}
		if (vs != null) {
			vs.setHandler(null);
		}
		if (browserPanel != null) {
			browserPanel.releaseAll();
		}
	}

	/**
	 * Get our http proxy host if we have one
	 * 
	 * @return hostname, null if none
	 */
	public String getHttpProxy() {
		return proxyHttpHost;
	}

	/**
	 * Get our https proxy host if we have one
	 * 
	 * @return hostname, null if none
	 */
	public String getHttpsProxy() {
		return proxyHttpsHost;
	}

	/**
     * {@inheritDoc}
	 */
	public synchronized void eventReceipt(final Object event) {
		// Only ProxyTrans events are passed to the listener; other events, or events arriving
		// after destroy clears the listener, are dropped.
		if (proxyListener != null && event instanceof ProxyTrans) {
			proxyListener.newTrans((ProxyTrans) event);
		}
	}

	/**
	 * Blocks further document loading
	 */
	public void blockDocLoading() {
		synchronized (browser) {
			browser.setEventHandler(eBlocker);
		}
	}

	/**
	 * Turn on/off JS windows popups
	 * 
	 * @param b
	 *            - show or mask the dialogue
	 */
	public void enableJavascriptDialogues(boolean b) {
		synchronized (browser) {
			// Silent mode suppresses dialogs, so enabling dialogs means setSilent(false).
			browser.setSilent(!b);
		}
	}

	/**
	 * Turn on/off SSL windows popups if possible
	 * 
	 * @param b
	 *            - show or mask the dialogue
	 */
	public void enableSSLCertWarnings(boolean b) {
		synchronized (browser) {
			// Uses the same silent flag as enableJavascriptDialogues, so either call changes both
			// kinds of dialog.
			browser.setSilent(!b);
		}
	}

	/**
	 * Get notified when selection changes (or empty)
	 * 
	 * @param handler
	 */
	public void setCurrentSelectionListener(SelectChangeHandler handler) {
		// Passing null, as destroy does, detaches the current listener.
		vs.setHandler(handler);
	}

	/**
	 * Just for testing
	 * 
	 * @param args
	 *            unused
	 * @throws Throwable
	 *             if things break
	 */
	@NonNls
	public static void main(String[] args) throws Throwable {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new Environment("ME");

				JFrame f = new JFrame();
				IEBrowser br = new IEBrowser(true);
				// The cast picks the String overload; the URL overload would dereference the null
				// base.
				br.render((String) null, "<html><body>Yippie!</body></html>", true);
				f.getContentPane().add(br.getBrowserPanel());

				f.setSize(640, 480);
				f.setVisible(true);
			}
		});
	}

	/**
	 * No action for new windows opened without details.
	 * 
	 * @return NewWindowAction
	 */
	public NewWindowEventHandler.NewWindowAction newWindow() {
		return null;
	}

	public NewWindowEventHandler.NewWindowAction newWindow(String url, String name, NewWindowEventHandlerExt.NewWindowManagerFlags newWindowManagerFlags) {

		// Each popup gets its own frame and browser instead of an external window.
		final JFrame newWindow = new JFrame("Browser Popup");

		final Browser newBrowser = new Browser();
		if (recorderSink != null) {
			// The popup browser gets recorder support bound to the shared sink and its frame, so
			// popup traffic is recorded alongside the main browser.
			newBrowser.setEventHandler(new IEHTTPRecorderSupport(newBrowser, recorderSink, newWindow));
		}

		newWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {

				// Stop loading a page in case the browser is still busy
				// loading one before closing it.
				IWebBrowser2 browserPeer = (IWebBrowser2) newBrowser.getBrowserPeer();
				// A page still loading is stopped first; the page is then closed from script when
				// the user closes the frame.
				if (browserPeer.getBusy().getBooleanValue()) {
					newBrowser.stop();
				}

				newBrowser.executeScript("self.close();");
			}
		});

		newWindow.getContentPane().add(newBrowser);

		// ACTION_REPLACE_BROWSER with newBrowser set tells the native layer to show the requested
		// popup in this new browser.
		NewWindowEventHandler.NewWindowAction result = new NewWindowEventHandler.NewWindowAction(NewWindowEventHandler.NewWindowAction.ACTION_REPLACE_BROWSER);
		result.setBrowser(newBrowser);

		newWindow.setVisible(true);

		return result;
	}

	public boolean isDisposed() {
		return false;
	}

	/**
     * {@inheritDoc}
	 */
	public void setRootTabs(JTabbedPane rootTabs) {
		this.rootTabs = rootTabs;
	}

	/**
     * {@inheritDoc}
	 */
	public JTabbedPane getRootTabs() {
		return rootTabs;
	}

	/**
     * {@inheritDoc}
	 */
	public void setWebRecorder(WebRecorder wr) {
		this.wr = wr;
	}

	public WebRecorder getWebRecorder() {
		return wr;
	}

	public List<BrowserWrapper> getChildrenBrowsers() {
		return null;
	}

	public void addChildBrowser(BrowserWrapper child) {
	}

	public void removeChildBrowser(BrowserWrapper child) {
	}
}
