/*
 * Wraps a JxBrowser Browser behind the BrowserWrapper interface: the constructor picks or receives
 * the engine, getBrowserPanel builds the Swing panel on first use, and the render and setContent
 * methods show HTML by writing it to a temporary file and navigating there on a background thread.
 * When a render asks to block, a shared ContentBlocker is attached so that once the page finishes
 * loading, any later navigation is stopped; each render first detaches and resets it. Child
 * browsers are kept in a list guarded by the instance lock and are destroyed along with this one.
 */
package com.obvelor.lisa.web.jxbrowser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.web.SelectChangeHandler;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.teamdev.jxbrowser.Browser;
import com.teamdev.jxbrowser.BrowserFactory;
import com.teamdev.jxbrowser.BrowserServices;
import com.teamdev.jxbrowser.BrowserType;
import com.teamdev.jxbrowser.prompt.CloseStatus;
import com.teamdev.jxbrowser.prompt.DefaultPromptService;
import com.teamdev.jxbrowser.prompt.DialogParams;
import com.teamdev.jxbrowser.prompt.ScriptErrorParams;
import com.teamdev.jxbrowser.prompt.SilentPromptService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class JxBrowser.
 */
public class JxBrowser implements BrowserWrapper, GenericEventSink.Listener{

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved"; 
	
	public static Logger log = LoggerFactory.getLogger(JxBrowser.class);  

	/**
	 * Static, so every instance shares one helper for copying cookies, inserting the BASE tag and
	 * removing applets.
	 */
	private static BrowserUtils jxUtils = new JxBrowserUtils();

	/**
	 * Static, so all instances share one blocker and its armed flag; a reset or removal from any
	 * instance disarms it for every browser it is attached to.
	 */
	private static ContentBlocker eBlocker = new ContentBlocker();
	
	private WebRecorder wr = null; 
	private JTabbedPane rootTabs = null; 
	/**
	 * Stays null until the first addChildBrowser call; reads and writes hold the instance lock.
	 */
	private List<BrowserWrapper> childrenBrowsers;
	/**
	 * Filled by setProxyInfo; only the two host names are read back, through getHttpProxy and
	 * getHttpsProxy.
	 */
	private String 		proxyHttpHost,
						proxyHttpsHost,
						proxyAccount,
						proxyCredential;
	private int			proxyHttpPort,
						proxyHttpsPort;
	private Browser browser = null;
	private JxBrowserPanel browserPanel;
	private ProxyListener proxyListener;
	private GenericEventSink recorderSink = new GenericEventSink();
	private boolean fullBrowserAbility;
    /**
     * The three render flags are read only when setup builds the panel, so they must be set before
     * the first getBrowserPanel call to have any effect.
     */
    private boolean renderTitleView = true;
    private boolean renderLocationField = true;
    private boolean renderStatusBar = true;

	public JxBrowser(boolean fullBrowserAbility) {
		log.debug("About to create JxBrowser");

		this.fullBrowserAbility = fullBrowserAbility;

		// Mozilla is used whenever it is supported outside Windows. On Windows it is used only
		// when the system property names it; if the property is unset, the default browser is
		// used.
		if (BrowserType.Mozilla.isSupported() && (!OSUtils.isWindows() || (OSUtils.isWindows() && "Mozilla".equals(System.getProperty("lisa.internal.browser.win.jxb.type"))))) {
			this.browser = BrowserFactory.createBrowser(BrowserType.Mozilla);
			log.debug("Created Mozilla JxBrowser");
		} else {
			this.browser = BrowserFactory.createBrowser();
                        log.debug("Created default JxBrowser. Type: {}", browser.getType());
		}
	}

    /**
     * Uses the given Browser as is and skips the engine choice the other constructor makes.
     */
    public JxBrowser(boolean fullBrowserAbility, Browser browser) {
        log.debug("About to create JxBrowser");

        this.fullBrowserAbility = fullBrowserAbility;
        this.browser = browser;
     }

	public Browser getBrowser() {
		return browser;
	}
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", 
			justification="Private method called only during construction.")
	private void setup() {
		browserPanel = new JxBrowserPanel(this, fullBrowserAbility, renderTitleView,  renderLocationField, renderStatusBar);
	}

	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", 
			justification="This method doesn't need to be synchronized.")
	public BrowserPanel getBrowserPanel() {
		// The panel is built on the first call and then reused, so later changes to the render
		// flags do not rebuild it.
		if (browserPanel == null){
			setup();
		}
		return browserPanel;
	}

	// TODO getSelectedText
	public String getSelectedText() {
		log.debug("BROWSER ::: getSelectedText() not implemented. ");
		return null;
	}

	/**
	 * Returns null both when there is no browser and when it has no document yet; the browser
	 * object is the same lock the blocking and prompt methods use.
	 */
	public String getContent() {
		if (browser == null)
			return null;
		synchronized (browser) {
			if (browser.getDocument() == null){
				return null;
			}
			return browser.getContent();
		}
	}

	/**
	 * Set the proxy information
	 * 
	 * @param httpHost
	 * @param httpPort
	 * @param httpsHost
	 * @param httpsPort
	 * @param account
	 * @param credential
	 */
	public synchronized void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort, String account, String credential) {
		proxyHttpHost = httpHost;
		proxyHttpPort = httpPort;
		proxyHttpsHost = httpsHost;
		proxyHttpsPort = httpsPort;
		proxyAccount = account;
		proxyCredential = credential;
	}


	/*
	 * To listen for the event sink!
	 */
	public synchronized void setRecorderListener(ProxyListener pl,
			String initialURL) {
		proxyListener = pl;
		// Registers this instance as a listener on its own sink; destroy removes it again.
		recorderSink.addListener(this);
	}

	public void setLocation(String location) {
		// Any Throwable from navigation is logged at debug level and swallowed, so callers get no
		// sign of failure.
		try {
			browser.navigate(location);
			log.debug("JxBrowser Location Changed to: {}", location );
		} catch (Throwable e) {
			log.debug("Error changing browser location. ", e);
		}
	}

	public boolean isDisposed() {
		if (browser != null)
			return browser.isDisposed();
		else
			return true;
	}
	
	public void setContent(String html, URL baseURL) {
		render(baseURL, html, true);
	}
	
	public void migrateFromTestExec(TestExec replayer){
		if ((replayer == null) || (CommTrans.getCommTrans(replayer) == null)){
			log.debug("Null TE/CommTrans to migrate");
			return;
		}
		CommTrans ct = CommTrans.getCommTrans(replayer);
		// Cookies are copied before rendering, so the page loads with the session's cookies
		// already in place.
		jxUtils.setCookiesFromComTrans(ct, this);
		String response = 	StrUtil.safeString(ct.getLastPage());
		URL url = ct.getLastURL();
		
		// Renders only when both a non-empty last page and a URL exist, and without blocking, so
		// the migrated page stays navigable.
		if ((!StrUtil.isEmpty(response)) && (url != null)) 
				render(url, response, false);
		else 
			log.debug("No last reponse/url in CommTrans to use.");
	}
	
	
	public void render(URL base, String content, boolean block){
		render(base != null ? base.toExternalForm(): null, content, block);
	}
	
	public void render(URL base, String content, String charset, boolean block) {
		render(base != null ? base.toExternalForm() : null, content, charset, block);
	}
	
	public void render(String base, String content, boolean block) {
		String encode = null;
		
		// wrap fragments that are not a full html document
		if (!content.trim().regionMatches(true, 0, "<html", 0, 5)){
			content = "<html><head><meta content=\"text/html; charset=UTF-8\"></head><body>"
					+ content + "</body></html>";
			encode = "UTF-8";
		}
		render(base, content, encode, block);
	}
	
	public void render(String base, String content, String charset, boolean block) {
		// Disarms any blocker left from an earlier blocked render, otherwise the blocker would
		// stop this render's own navigation to the temporary file.
		unBlockDocLoading();
		
		String newContent = content;
		// set the content
		setContent(newContent, base, charset);
		
		// Runs right after the background thread starts; the blocker arms itself when the
		// temporary page finishes loading, so links or scripts that navigate afterwards are
		// stopped.
		if (block)
			blockDocLoading();
	}

	/*
	 * Writes the content to a temporary file and navigates the browser to it
	 * on a separate thread.
	 */
	public void setContent(String content, String baseHref, final String charset) {

		// Frameset handling, BASE tag insertion and applet removal run in this order on the
		// caller's thread, before any file is written.
		content = BrowserUtils.mangleForFrameset(content, log);

		content = jxUtils.stickBASETagInHTML(content, baseHref);
		content = jxUtils.removeApplets(content);

		final String view = content;

		final File tempDir = Environment.getTempDir();
		// A separate thread keeps the caller from waiting on file output and on waitReady.
		Thread navigateThread = new Thread(new Runnable() {
			FileOutputStream fos 	= null;
			File tempFile 	= null;
			public void run(){
				try {
					byte[] bytes = new byte[0];
					try {
						// A null charset throws NullPointerException here, which the catch below
						// treats like an unknown name and falls back to the platform default.
						bytes = view.getBytes(charset);
					} catch (NullPointerException | UnsupportedEncodingException e) {
						log.info("Charset of '{}' not supported.  Using platform default charset of '{}' instead", charset, Charset.defaultCharset().displayName());
						bytes = view.getBytes(Charset.defaultCharset().displayName());
					}
					
					tempFile = File.createTempFile("temp", ".html", tempDir);
					
					fos = new FileOutputStream(tempFile);
					fos.write(bytes);
					// Closing before navigating makes sure the bytes are on disk when the browser
					// reads the file; the close in finally then runs again on an already closed
					// stream.
					fos.close();
					
					URL fileURL = tempFile.toURI().toURL();
					log.debug("About to change JxBrowser content-charset={}", charset);
					JxBrowser.this.browser.navigate(fileURL.toString());
					// Blocks this background thread until the page has loaded, so the file deleted
					// in finally has already been read.
					JxBrowser.this.browser.waitReady();
					
					log.debug("JxBrowser content changed");
				}catch (Throwable e) {
					log.error("Error setting browser content. ", e);
				}finally{
					if (fos != null){
						try{
							fos.close();
						}catch(Exception e){
							log.error("Error closing temp file stream!", e);
						}
					}
					if (tempFile != null){
						// A failed delete is only logged; the temporary file is left in the
						// environment temp directory.
						if (!tempFile.delete()){
							log.error("Could not delete temporary file: {}", tempFile.getAbsolutePath());
						}
					}
				}
			}
		});
		navigateThread.start();
	}

	public void unBlockDocLoading() {
		synchronized (browser) {
			browser.removeNavigationListener(eBlocker);
			eBlocker.reset();
		}
	}

	public synchronized void destroy() {
		if (browser == null) {
			return;
		}
		if (proxyListener != null) {
			proxyListener = null;
		}
		// The listener is removed before disposal so the sink no longer calls this instance.
		recorderSink.removeListener(this);
		try {
			browser.dispose();
			if (childrenBrowsers != null){
				// Re-entering the instance lock already held by this synchronized method is
				// allowed by Java's reentrant monitors.
				synchronized(this){
					Iterator<BrowserWrapper> itr = childrenBrowsers.iterator();
					while (itr.hasNext()){
						BrowserWrapper child = itr.next();
						// Children already disposed are skipped, and an error from one child is
						// logged so the rest are still destroyed before the list is cleared.
						if (!child.isDisposed()){
							try{
								child.destroy();
							}catch(Throwable t){
								log.error("Error disposing the child browser", t);
							}
						}
					}
					childrenBrowsers.clear();
				}
			}
		} catch (Throwable e) {
			log.error("Error disposing the browser", e);
		}
		log.debug("JxBrowser disposed");
		// Runs even if disposal threw, because that exception is caught above.
		if (browserPanel != null)
			browserPanel.releaseAll();
	}

	public String getHttpProxy(){
		return proxyHttpHost;
	}
	public String getHttpsProxy() {
		return proxyHttpsHost;
	}

	public synchronized void eventReceipt(Object event) {
	}
	
	public void blockDocLoading() {
		synchronized(browser){
			browser.addNavigationListener(eBlocker);
		}
	}

	public void enableJavascriptDialogues(boolean b) {
		synchronized(browser){
		if (!b) {
			// The prompt service is global to BrowserServices, so this setting applies to all
			// browsers, not just this one, and replaces whatever service was set before.
			BrowserServices browserServices = BrowserServices.getInstance();
			
			// Dialogs are silenced, and script error prompts are answered with CANCEL.
			browserServices.setPromptService(new SilentPromptService() {
				@Override
				public CloseStatus scriptErrorRequested(ScriptErrorParams params) {
					return CloseStatus.CANCEL;
				}
				
			});
		} else {
			BrowserServices.getInstance().setPromptService(new DefaultPromptService());
		}
		}
	}

	public void enableSSLCertWarnings(boolean b) {
		synchronized(browser){
		if (!b) {
			// Only false changes anything; true leaves the current prompt service. Since this and
			// enableJavascriptDialogues set the same global service, whichever runs last wins.
			BrowserServices browserServices = BrowserServices.getInstance();
	
			browserServices.setPromptService(new DefaultPromptService () {
				
				@Override
				public CloseStatus badCertificateRequested(DialogParams params) {
					return CloseStatus.CANCEL;
				}
				
			});
		}
		}
	}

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

	public void setRootTabs(JTabbedPane rootTabs){
		this.rootTabs = rootTabs;
	}

	public JTabbedPane getRootTabs(){
		return rootTabs;
	}

	public void setWebRecorder(WebRecorder wr){
		this.wr = wr;
	}

	public WebRecorder getWebRecorder(){
		return wr;
	}
	
	public List<BrowserWrapper> getChildrenBrowsers() {
		// Returns the live list itself, or null if no child was ever added.
		return childrenBrowsers;
	}
	
	/**
	 * Add a new child to the browser window
	 * @param child
	 */
	@Override
	public void addChildBrowser(BrowserWrapper child){
		synchronized(this){
			if (childrenBrowsers == null)
				childrenBrowsers = new ArrayList<BrowserWrapper>();
			childrenBrowsers.add(child);
		}
	}
	
	
	public void removeChildBrowser(BrowserWrapper child){
		synchronized(this){
			if (childrenBrowsers != null)
				childrenBrowsers.remove(child);
		}
	}
	
	
	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 * @throws Throwable
	 *             the throwable
	 */
	@NonNls
	public static void main(String[] args) throws Throwable {
		// Runs the demo on the Swing event thread, creating the Environment first since setContent
		// reads its temp directory.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new Environment("ME");
				JFrame f = new JFrame();
				JxBrowser br = new JxBrowser(true);
				br.render((String) null, "<html><body>Yippie!</body></html>", true);
				f.getContentPane().add(br.getBrowserPanel());
				f.setSize(640, 480);
				f.setVisible(true);
			}
		});
	}
}
