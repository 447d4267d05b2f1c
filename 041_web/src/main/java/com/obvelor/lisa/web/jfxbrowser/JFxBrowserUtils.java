/*
 * Builds JavaFX-based browser wrappers (JFxBrowser) for recording, viewing and reports, and
 * applies a test case's web proxy to the whole JVM through system properties and the default
 * Authenticator. setCompanionProxyInfoIntoBrowser finds WebProxyCompanion entries and passes their
 * host, ports and credentials to setProxyInfo. setProxyInfo saves any earlier property values
 * under "jfx.saved." keys and raises "jfx.*.set" flags, so resetProxyInfo can later restore or
 * clear exactly what it changed. setProxyInfo also fills the parent browser with a pool of child
 * browsers that its popup handler reuses as closable tabs. Viewer browsers are kept in a static
 * list until closeAllBrowsers destroys them.
 */
package com.obvelor.lisa.web.jfxbrowser;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.WebProxyCompanion;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.util.StrUtil;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.util.Callback;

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

import sun.net.www.protocol.http.AuthCache;
import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * All state in this class is static, so every instance shares the browser lists and acts on the
 * same JVM-wide proxy properties and Authenticator.
 */
public class JFxBrowserUtils extends BrowserUtils {
 
	/**
	 * Icon shown on the close button of each tab built by addClosableTab.
	 */
	private static final Icon CLOSE_ICON = ModuleCore.resources.getIcon("autogen.util.swing.PrefillComboMaintDialog.str.7", new Object[0]);
	protected static Logger log = LoggerFactory.getLogger(JFxBrowserUtils.class);

	
	private static LinkedList<JFxBrowser> recorderBrowsers = new LinkedList<>();
	/**
	 * Holds each browser from getViewerBrowserWrapper, and so also from
	 * getAssertionEditorBrowserWrapper; closeAllBrowsers destroys these browsers and empties the
	 * list.
	 */
	private static LinkedList<JFxBrowser> viewBrowsers = new LinkedList<>();
	/**
	 * How many times each setProxyInfo call runs createChildBrowser, so one call adds ten children
	 * to the parent before any popup opens.
	 */
	private static int JFX_CHILDBROWSER_MAX_NUMBER = 10;
	
	
	//Wait in the Authenticator callback before handing out the credentials.
	//Can be adjusted with the system property lisa.internal.browser.jfx.wait.
	private static long JFX_AUTH_WAIT_MILLISECONDS = StrUtil.safeLongValue(System.getProperty("lisa.internal.browser.jfx.wait"), 3000);
	
	
	/**
	 * Sets the proxy from the WebProxyCompanions of the test case
	 * 
	 * @return boolean - true if successfully set
	 */
	@Override
	public boolean setCompanionProxyInfoIntoBrowser(TestCaseInfo tc, BrowserWrapper browser) {
		// Stays false unless at least one WebProxyCompanion is applied. When several are found,
		// each is applied in turn and later ones overwrite the properties an earlier one set.
		boolean set = false;
		Vector comps = tc.companions;		
		if (comps != null && comps.size() > 0){
			for (int i=0;i<comps.size();i++){

				// Companions may be stored directly or wrapped in a CompanionController, whose
				// getCustomParameters result is then type-tested instead.
				Object comp = comps.get(i);
				if(comp instanceof CompanionController){
					CompanionController cInfo = (CompanionController)comp;
					comp = cInfo.getCustomParameters();
				}
				if(comp != null && comp instanceof WebProxyCompanion){
					log.debug("Found WebProxyCompanion...");
					WebProxyCompanion wpc = (WebProxyCompanion)comp;
					String host = wpc.getHost();
					String port = wpc.getPort();
					String sslHost = wpc.getSSLHost();
					String sslPort = wpc.getSSLPort();					
					String account = wpc.getAccount();
					String credential = wpc.getCredential();
					int iPort;
					int isslPort = 0;
					// An empty host ends the whole scan with false, even when an earlier companion
					// has already been applied.
					if(StrUtil.isEmpty(host)){
						log.error("Did not get a valid Hosts for Proxy setup.  Check you Companion...");
						return false;							
					}
					try {
						// A missing or non-numeric port fails the whole call, but an empty ssl
						// port is allowed and falls back to the http port.
						iPort = Integer.parseInt(port);
						// Example: port "8080" with sslPort "" gives 8080 for both; sslPort "8443"
						// gives 8443; port "abc" throws NumberFormatException, which is caught,
						// and the method returns false.
						isslPort = iPort;
						if(!StrUtil.isEmpty(sslPort))
							isslPort = Integer.parseInt(sslPort);
					} catch (Throwable t) {
						log.error("Did not get a valid port number for Proxy setup.  Check you Companion...");
						return false;
					}
					// sslHost is passed even when empty; setProxyInfo then leaves the https
					// properties untouched.
					setProxyInfo(host,iPort,sslHost,isslPort,account,credential,browser);
					set = true;
					log.debug("Successfully set WebProxyCompanion settings...");
				}
			}
		}
		
		return set;
	}
	
	@Override
	public void showProxySettingsInDebug(BrowserWrapper browser) {
	}
	
	@Override
	public BrowserWrapper getRecorderBrowserWrapper(boolean renderControls) {
		// Recorder browsers keep JFxBrowser's default title view and status bar; only certificate
		// warnings, JavaScript dialogs and document loading are switched on.
		JFxBrowser browser = new JFxBrowser(renderControls);
		browser.enableSSLCertWarnings(true);
		browser.enableJavascriptDialogues(true);
		browser.unBlockDocLoading();

		return browser;
	}
	
	/**
	 * Same setup as the recorder browser, but with the title view and status bar hidden.
	 */
	public BrowserWrapper getReportViewerBrowserWrapper(boolean renderControls) {
		JFxBrowser browser = new JFxBrowser(renderControls);
		browser.enableSSLCertWarnings(true);
		browser.enableJavascriptDialogues(true);
		browser.unBlockDocLoading();
		browser.setRenderTitleView(false);
		browser.setRenderStatusBar(false);
		
		return browser;
	}
	
	/**
	 * Set up exactly like getReportViewerBrowserWrapper.
	 */
	public BrowserWrapper getGeneralViewerBrowserWrapper(boolean renderControls) {
		JFxBrowser browser = new JFxBrowser(renderControls);
		browser.enableSSLCertWarnings(true);
		browser.enableJavascriptDialogues(true);
		browser.unBlockDocLoading();
		browser.setRenderTitleView(false);
		browser.setRenderStatusBar(false);
		
		return browser;
	}
	
	
	@Override
	public void setBrowserOptionsForViewOnly(BrowserWrapper browser){
		// A null browser is ignored; blocking document loading is the only change that makes a
		// browser view-only.
		if(browser != null) {
			browser.blockDocLoading();
		}
	}

	
	@Override
	public BrowserWrapper getViewerBrowserWrapper(boolean renderControls) {
		// Only viewer browsers are tracked, so closeAllBrowsers never touches recorder, report or
		// general browsers.
		JFxBrowser browser = new JFxBrowser(renderControls);
		setBrowserOptionsForViewOnly(browser);
		viewBrowsers.add(browser);

		return browser;
	}

	public void closeAllBrowsers() {
		Iterator<JFxBrowser> i = viewBrowsers.iterator();
		while(i.hasNext()) {
			JFxBrowser browser = i.next();
			browser.destroy();
		}
		viewBrowsers.clear();		
		
	}

	@Override
	public BrowserWrapper getAssertionEditorBrowserWrapper(boolean renderControls) {
		// Assertion editor browsers are plain view-only browsers and are tracked in viewBrowsers
		// as well.
		return getViewerBrowserWrapper(renderControls);
	}		
	
	public void cleanUpOnApplicationClose() {
	}

	@Override
	public void resetProxyInfo(BrowserWrapper browser) {
		try {
			// Each property follows the same rule: a saved "jfx.saved." copy is restored;
			// otherwise, if the group flag shows setProxyInfo set it, it is cleared; otherwise it
			// is left alone. Example: http.proxyHost was "corp", so "corp" comes back; if it was
			// unset, it is cleared.
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.http.proxyHost")))
				System.setProperty("http.proxyHost",System.getProperty("jfx.saved.http.proxyHost"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.http.proxy.set.1")))
				System.clearProperty("http.proxyHost");
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.http.proxyPort")))
				System.setProperty("http.proxyPort",System.getProperty("jfx.saved.http.proxyPort"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.http.proxy.set.1")))
				System.clearProperty("http.proxyPort");
			// Flags and saved copies are removed only after both host and port have read them.
			// Once removed, a second reset finds nothing and changes nothing.
			System.clearProperty("jfx.http.proxy.set.1");
			System.clearProperty("jfx.saved.http.proxyHost");
			System.clearProperty("jfx.saved.http.proxyPort");
			
			// Credentials have their own flag (set.2) because setProxyInfo can set them without
			// setting a host.
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.http.proxyUser")))
				System.setProperty("http.proxyUser",System.getProperty("jfx.saved.http.proxyUser"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.http.proxy.set.2")))
				System.clearProperty("http.proxyUser");
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.http.proxyPassword")))
				System.setProperty("http.proxyPassword",System.getProperty("jfx.saved.http.proxyPassword"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.http.proxy.set.2")))
				System.clearProperty("http.proxyPassword");
			
			System.clearProperty("jfx.http.proxy.set.2");
			System.clearProperty("jfx.saved.http.proxyUser");
			System.clearProperty("jfx.saved.http.proxyPassword");
			
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.https.proxyHost")))
				System.setProperty("https.proxyHost",System.getProperty("jfx.saved.https.proxyHost"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.https.proxy.set.1")))
				System.clearProperty("https.proxyHost");
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.https.proxyPort")))
				System.setProperty("https.proxyPort",System.getProperty("jfx.saved.https.proxyPort"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.https.proxy.set.1")))
				System.clearProperty("https.proxyPort");
			System.clearProperty("jfx.https.proxy.set.1");
			System.clearProperty("jfx.saved.https.proxyHost");
			System.clearProperty("jfx.saved.https.proxyPort");
			
			
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.https.proxyUser")))
				System.setProperty("https.proxyUser",System.getProperty("jfx.saved.https.proxyUser"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.https.proxy.set.2")))
				System.clearProperty("https.proxyUser");
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.https.proxyPassword")))
				System.setProperty("https.proxyPassword",System.getProperty("jfx.saved.https.proxyPassword"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.https.proxy.set.2")))
				System.clearProperty("https.proxyPassword");
			
			System.clearProperty("jfx.https.proxy.set.2");			
			System.clearProperty("jfx.saved.https.proxyUser");
			System.clearProperty("jfx.saved.https.proxyPassword");
			
			// Restores or clears the SNI setting that setProxyInfo forced to "false".
			if(!StrUtil.isEmpty(System.getProperty("jfx.saved.jsse.enableSNIExtension")))
				System.setProperty("jsse.enableSNIExtension",System.getProperty("jfx.saved.jsse.enableSNIExtension"));
			else if(!StrUtil.isEmpty(System.getProperty("jfx.jsse.sni.set")))
				System.clearProperty("jsse.enableSNIExtension");
			System.clearProperty("jfx.jsse.sni.set");
			
			System.clearProperty("jfx.saved.jsse.enableSNIExtension");

			// Removes the JVM-wide Authenticator installed by setDefaultAuthenticator and swaps in
			// an empty auth cache, so credentials cached during the proxy session are not reused.
			Authenticator.setDefault(null);
			AuthCacheValue.setAuthCache(new AuthCacheImpl());
		} catch (Throwable tw) {
			// A failure part way through leaves the remaining properties as they were; it is only
			// logged.
			log.info("Could not reset the proxy settings for mozilla: {}", tw.getMessage(), tw);
		}
	}	

	public void resetForITR(BrowserWrapper browser) {
	}

	public void prepare() {
	}

	public void clearCache(BrowserWrapper browser) {
		try {
			// Only the type is checked; nothing is cleared.
			if(browser != null && browser instanceof JFxBrowser){
				JFxBrowser b = (JFxBrowser)browser;
				//Clearing the cache of the JFx browser is not supported.			
			}
		} catch (Exception e) {
			log.warn("JFx cache clear failed", e);
		}
	}
	
	/**
	 * Walks a directory tree and adds each file whose name ends in ".html" or ".htm"
	 * (case-sensitive) to the accumulator. The filter always returns false, so it serves only as a
	 * visitor and listFiles' own result is ignored.
	 */
	private void listAllHtmlFiles(File parent, final List accumulator) {
		parent.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(file.isDirectory()){
					// Recurses into subdirectories from inside the filter callback, so the walk is
					// depth-first.
					listAllHtmlFiles(file,accumulator);
				} else if(file.getName().endsWith(".html") || file.getName().endsWith(".htm")){
					accumulator.add(file);
				}
				return false;
			}
		});
	}
	

	
	public void clearCookies(BrowserWrapper browser) {
	}

	@Override
	public void setCookiesFromComTrans(CommTrans ct, BrowserWrapper browser) {
	}



	/**
	 * Replaces the JVM-wide default Authenticator, so every password request the JDK makes, for a
	 * proxy or a server, gets these same credentials. The cache is reset first so entries stored
	 * under the previous credentials are not answered from the cache.
	 */
	public static void setDefaultAuthenticator(final String user, final String pass) {
		
		// Reset the auth cache so the new credentials are used.
		AuthCacheValue.setAuthCache(new AuthCacheImpl());
		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				// Each answer is delayed by JFX_AUTH_WAIT_MILLISECONDS (default 3000); an
				// interrupted sleep is ignored and the credentials are still returned.
				try {Thread.sleep(JFX_AUTH_WAIT_MILLISECONDS);} catch(Exception ign) {}
				log.info("password authentication is called");
				return new PasswordAuthentication(user, pass.toCharArray());
			}
		});
	}
	
	
	/**
	 * An AuthCache that keeps nothing: put and remove ignore their arguments and get always
	 * returns null, so every lookup through it misses.
	 */
	class JFxAuthCache implements AuthCache {

		public AuthCacheValue get(String pkey, String skey) {
			return null;
		}

		public void put(String pkey, AuthCacheValue value) {
		}

		public void remove(String pkey, AuthCacheValue entry) {
		}
	}
	
	/**
	 * Adds the child's BrowserPanel to the parent's root tabs and replaces the plain tab header
	 * with a title label plus a close button. The label is returned so callers can update the
	 * title later. The close button and Ctrl+W both destroy the child if it is not disposed, drop
	 * it from the parent's children list and remove the tab.
	 */
	public static JLabel addClosableTab(BrowserWrapper parentBrowser, final BrowserWrapper childBrowser, String title, Icon icon) {
		  final BrowserPanel c = childBrowser.getBrowserPanel();
		  final JTabbedPane tabbedPane = parentBrowser.getRootTabs();
		  tabbedPane.addTab("", c);
		  // The index is looked up after addTab, so setTabComponentAt below targets the new tab.
		  final int pos = tabbedPane.indexOfComponent(c);

		  FlowLayout f = new FlowLayout(FlowLayout.CENTER, 5, 0);

		  JPanel pnlTab = new JPanel(f);
		  pnlTab.setOpaque(false);

		  JLabel lblTitle = new JLabel(title);
		  if(icon != null){
			  lblTitle.setIcon(icon);
		  }

		  // The button is drawn flat and cannot take focus, so only the icon shows and keyboard
		  // focus stays in the page.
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

		  // Two pixels of top padding align the title and button inside the tab header.
		  pnlTab.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

		  tabbedPane.setTabComponentAt(pos, pnlTab);
		  btnClose.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
		    	if (!childBrowser.isDisposed()) {
		    		childBrowser.destroy();
		    	}
		      // The close button also drops the child from the parent's children list, like
		      // Ctrl+W below, so a destroyed child is not taken from the pool again.
		      parentBrowser.removeChildBrowser(childBrowser);
		      tabbedPane.remove((JPanel) c);
		    }
		  });
		  tabbedPane.setSelectedComponent(c);

		  new AbstractAction() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
		    	if (!childBrowser.isDisposed()) {
		    		childBrowser.destroy();
		    	}
		      tabbedPane.remove((JPanel) c);
		    }
		  };
		  // Ctrl+W closes the tab
		  KeyStroke controlW = KeyStroke.getKeyStroke("control W");

		  // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+W work while focus is anywhere inside
		  // the child panel, not only on the panel itself.
		  InputMap inputMap = ((JPanel) c).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		  inputMap.put(controlW, "closeTab");
		  ((JPanel) c).getActionMap().put("closeTab", new AbstractAction() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
				// The child leaves the parent's list before it is destroyed and its tab removed,
				// so a popup handler scanning the list cannot pick it.
				parentBrowser.removeChildBrowser(childBrowser);
				if (!childBrowser.isDisposed()) {
					childBrowser.destroy();
				}
				tabbedPane.remove((JPanel) c);
		    }
		  });
		  return lblTitle;
	}
	
	/**
	 * parentBrowser must be a JFxBrowser, or the cast below throws ClassCastException. The child
	 * is configured like a report viewer and only registered with the parent; it appears as a tab
	 * only when the popup handler picks it.
	 */
	private void createChildBrowser(BrowserWrapper parentBrowser) {
		final JFxBrowser childBrowser = new JFxBrowser(true);
		log.debug("popup handler is called");
		
		((JFxBrowser)parentBrowser).getBrowser().getHistoryCount();
		
		childBrowser.enableSSLCertWarnings(true);
		childBrowser.enableJavascriptDialogues(true);
		childBrowser.unBlockDocLoading();
		childBrowser.setRenderTitleView(false);
		childBrowser.setRenderStatusBar(false);
		
		parentBrowser.addChildBrowser(childBrowser);
		log.debug("new window is added as a tab");
		
	}
	
	/**
	 * Sets the proxy for the browser and prepares child browsers for popup windows
	 */
	@Override
	public void setProxyInfo(String httpHost, int httpPort, String httpsHost, int httpsPort, String account, String credential, BrowserWrapper browser) {
		
		// Child browsers are created even when the parent has no root tabs, although the popup
		// handler is then never installed.
		final BrowserWrapper parentBrowser = browser;
		
		for (int i=0; i<JFX_CHILDBROWSER_MAX_NUMBER; i++) {
			createChildBrowser(parentBrowser);
		}
		
		// The handler is installed only when the parent has root tabs, because each popup is shown
		// as a tab there.
		if (browser.getRootTabs() != null) {
			((JFxBrowser)browser).getBrowser().addPopupHandler(
				new Callback<PopupFeatures, WebEngine> () {
					@Override
					public WebEngine call(PopupFeatures popupFeatures) {
						
						// Takes the first child not yet in view. If the list is empty, one is
						// created. If all are in use, the last one is reused after its tab is
						// removed. Example: with ten children all used, the tenth loses its tab
						// and is reopened as "New Window".
						JFxBrowser unusedCB = null;
						for(int i=0; i<parentBrowser.getChildrenBrowsers().size(); i++){
							JFxBrowser cb = (JFxBrowser)parentBrowser.getChildrenBrowsers().get(i);
							if(cb.isViewUsed() == false){
								unusedCB = cb;
								break;
							}
						}
						if(unusedCB == null && parentBrowser.getChildrenBrowsers().size() == 0){
							createChildBrowser(parentBrowser);
							unusedCB = (JFxBrowser)parentBrowser.getChildrenBrowsers().get(0);
						}
						if(unusedCB == null){
							unusedCB = (JFxBrowser)parentBrowser.getChildrenBrowsers().get(parentBrowser.getChildrenBrowsers().size()-1);
							parentBrowser.getRootTabs().remove(unusedCB.getBrowserPanel());
						}
						final JFxBrowser childBrowser = unusedCB;
						// Marked used so the next popup skips it.
						childBrowser.setViewUsed(true);
						
						// "New Window" remains the tab text until the page reports its title.
						final JLabel lblTitle = addClosableTab(parentBrowser, childBrowser, "New Window", null);
						parentBrowser.getRootTabs().setSelectedComponent(childBrowser.getBrowserPanel());
						log.debug("new window is added as a tab");
						
						childBrowser.getBrowser().addTitleListener(new ChangeListener<String>(){
							@Override
							public void changed(ObservableValue<? extends String> ov, String oldObj, String newObj) {
								String pname = ((ReadOnlyStringProperty)ov).getName();
								String newValue = newObj;
								// Only changes to the property named "title" update the label.
								if (pname.equals("title")) {
									lblTitle.setText(newValue);
								}
							}
						});
						
						// Returning this engine makes JavaFX load the popup's content into the
						// reused child instead of a separate window.
						return childBrowser.getBrowser().getWebEngine();
					}
				}
			);
		}
		
		// The flag means the current "false" was set here, so the original is saved only when no
		// flag is present. Example: with SNI "true", the first call saves "true"; a second call
		// sees the flag and does not overwrite the saved copy with "false".
		if(!StrUtil.isEmpty(System.getProperty("jsse.enableSNIExtension")) && StrUtil.isEmpty(System.getProperty("jfx.jsse.sni.set"))) {
			System.setProperty("jfx.saved.jsse.enableSNIExtension", System.getProperty("jsse.enableSNIExtension"));
		}
		// SNI is always turned off while the proxy is in effect; any earlier value is saved first
		// so resetProxyInfo can put it back. If none was set, resetProxyInfo clears it again.
		System.setProperty("jsse.enableSNIExtension", "false");
		System.setProperty("jfx.jsse.sni.set", "true");
		
		if (!StrUtil.isEmpty(httpHost)) {
			// saveOriginal must run before the flag is raised, because a raised flag makes it skip
			// saving.
			saveOriginal("http.proxyHost", "jfx.http.proxy.set.1");
			saveOriginal("http.proxyPort", "jfx.http.proxy.set.1");
			System.setProperty("http.proxyHost", httpHost);
			System.setProperty("http.proxyPort", String.valueOf(httpPort));
			System.setProperty("jfx.http.proxy.set.1", "true");
		}
		// Credentials are applied only when both account and credential are non-empty; otherwise
		// the Authenticator answers with empty strings.
		if (!StrUtil.isEmpty(account) && !StrUtil.isEmpty(credential)) {
			saveOriginal("http.proxyUser", "jfx.http.proxy.set.2");
			saveOriginal("http.proxyPassword", "jfx.http.proxy.set.2");
			System.setProperty("http.proxyUser", account);
			System.setProperty("http.proxyPassword", credential);
			System.setProperty("jfx.http.proxy.set.2", "true");
			setDefaultAuthenticator(account, credential);
		} else {
			//No credentials: install an authenticator with empty ones.
			setDefaultAuthenticator("", "");
		}
		
		
		// The https properties change only when an ssl host is given, so a companion without one
		// leaves any existing https proxy in place.
		if (!StrUtil.isEmpty(httpsHost)) {
			saveOriginal("https.proxyHost", "jfx.https.proxy.set.1");
			saveOriginal("https.proxyPort", "jfx.https.proxy.set.1");
			System.setProperty("https.proxyHost", httpsHost);
			// An empty ssl port in the companion arrives here as the http port.
			System.setProperty("https.proxyPort", String.valueOf(httpsPort));
			System.setProperty("jfx.https.proxy.set.1", "true");
			// https credentials are set only together with an https host, under their own flag.
			if (!StrUtil.isEmpty(account) && !StrUtil.isEmpty(credential)) {
				saveOriginal("https.proxyUser", "jfx.https.proxy.set.2");
				saveOriginal("https.proxyPassword", "jfx.https.proxy.set.2");
				System.setProperty("https.proxyUser", account);
				System.setProperty("https.proxyPassword", credential);
				System.setProperty("jfx.https.proxy.set.2", "true");
			}
		}
		
	}
	
	/**
	 * Saves the value of prop as "jfx.saved." + prop, unless a saved copy already exists, setFlag
	 * shows that prop was last set here, or prop has no value.
	 */
	private static void saveOriginal(String prop, String setFlag) {
		// Example: http.proxyHost is "corp", with no saved copy and no flag, so
		// jfx.saved.http.proxyHost becomes "corp". On a repeat call the flag is set and the saved
		// "corp" is kept.
		if(StrUtil.isEmpty(System.getProperty("jfx.saved." + prop)) && StrUtil.isEmpty(System.getProperty(setFlag)) && !StrUtil.isEmpty(System.getProperty(prop)))
			System.setProperty("jfx.saved." + prop, System.getProperty(prop));
	}

}
