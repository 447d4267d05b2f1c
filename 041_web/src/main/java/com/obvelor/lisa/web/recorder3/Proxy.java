package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.lisa.web.tcpproxy.AbstractTCPProxyEngine;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.TCPProxy;
import com.obvelor.lisa.web.tcpproxy.TCPProxyEngine;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Proxy {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved"; //$NON-NLS-1$

    public static String[] textContentTypes = StrUtil.makeArrayFromCommas(System.getProperty("lisa.webrecorder.textMIMEs")); //$NON-NLS-1$     
    public static String[] notTextContentTypes = StrUtil.makeArrayFromCommas(System.getProperty("lisa.webrecorder.notTextMIMEs")); //$NON-NLS-1$
    public static String[] alwaysIgnore = StrUtil.makeArrayFromCommas(System.getProperty("lisa.webrecorder.alwaysIgnore")); //$NON-NLS-1$
    
    @NonNls public static String REFERER_KEY = "referer"; //$NON-NLS-1$
    public static String supportedAcceptToken = Environment.lisaProps.getProperty("Proxy.supportedAcceptTypes","text/html, image/gif, image/x-xbitmap, image/jpeg, */*"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final String[] NOSAVE_CODES = {"401","404"}; //$NON-NLS-1$ //$NON-NLS-2$

    @NonNls public static final String CRLF = "\r\n"; //$NON-NLS-1$
    public static final byte[] CRLF_bytes = {13, 10};

    
    /**
     * Handlers are keyed by connection, so a connection is served by the handler created for it
     * until stopProxy clears the map.
     */
    private static Map<ConnectionDetails, ProxyExecHandler> proxyHandlers = new HashMap<ConnectionDetails, ProxyExecHandler>();
    /**
     * Every captured pair from every connection is appended here in arrival order; stopProxy hands
     * this list to the linker and then empties it.
     */
    private static List<RequestResponsePair> transactionPairs = new ArrayList<RequestResponsePair>();
    private static ArrayList transactionListeners = new ArrayList();

    private TCPProxyEngine m_proxyEngine = null;

    private int proxyPort = 0;

    private String weProxyThroughHost = null;
    private int weProxyThroughPort = -1;
    private String httpNonProxy;

    private String weProxyThroughHostSSL = null;
    private int weProxyThroughPortSSL = -1;
    private String httpsNonProxy;

    private String forwardToHost = null;
    private int forwardToPort = -1;
    private boolean forwardUsingSSL = false;
    private boolean excludeSimple = false;

    ProxyListener listener;

    private static boolean htmlOnlyFilter = false;
    private CookieManager cm = new CookieManager();    
    private boolean ignore404 = true;
    private boolean enablePathfinder = true;
    
    private Request lastSavedRequest;
    private transient ProxyLogger log;
    private transient boolean logClosed = false;

    /**
     * Static, so each new Proxy replaces it, and handlers created after that point report to the
     * newest instance.
     */
    static Proxy me;  // proxy handed to handlers made by createProxyHandler()

    /**
     * Create a Proxy server
     * 
     * @param proxyPort
     *            port that the proxy will run on
     * @param pr
     *            listener which will process newly captured transactions
     */
    public Proxy(int proxyPort, ProxyListener pr) {
	this.proxyPort = proxyPort;
	this.listener = pr;
	log = new FileProxyLogger ();
	log.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.1", new Object[] { proxyPort })); //$NON-NLS-1$

	// Must run before any connection arrives, because createProxyHandler passes this field to
	// every new handler.
	me = this;

    }
    
    /**
     * Listeners run on the caller's thread, in the order they were registered, after the pair is
     * stored.
     */
    public static void addTransaction(RequestResponsePair pair) {
	transactionPairs.add(pair);
	Iterator i = transactionListeners.iterator();
	while (i.hasNext()) {
	    TransactionListener tl = (TransactionListener)i.next();
	    tl.addTransaction(pair);
	}
    }

    public static void addTransactionListener(TransactionListener tl) {
	transactionListeners.add(tl);
    }

    public static void removeTransactionListener(TransactionListener tl) {
	transactionListeners.remove(tl);
    }

    /**
     * Notifies listeners only; the pair is not added to transactionPairs again.
     */
    public static void updateTransaction(RequestResponsePair pair) {
	Iterator i = transactionListeners.iterator();
	while (i.hasNext()) {
	    TransactionListener tl = (TransactionListener)i.next();
	    tl.updateTransaction(pair);
	}	
    }

    /**
     * Returns the live shared list, so callers see later additions and the clear done in
     * stopProxy.
     */
    public static List<RequestResponsePair> getTransactionPairs() {
	return transactionPairs;
    }

    ProxyLogger getLogger () { return log; }

    /**
     * Set the non-SSL and SSL proxy through parameters. Also the host(s) on
     * which we should not use the forward proxy.
     * 
     * @param host
     *            host of http proxy
     * @param port
     *            port of http proxy
     * @param nonHosts
     *            host(s) on which we should not use the http proxy
     * @param sslHost
     *            host of ssl proxy
     * @param sslPort
     *            port of ssl proxy
     * @param nonsslHost
     *            host(s) on which we should not use the ssl proxy
     * @param excludeSimple
     *            passed on to the proxy engine
     */
    public void setWeProxyThrough(String host, int port, String nonHosts,
	    String sslHost, int sslPort, String nonsslHost, boolean excludeSimple) {
	weProxyThroughHost = host;
	weProxyThroughPort = port;
	httpNonProxy = nonHosts;
	weProxyThroughHostSSL = sslHost;
	weProxyThroughPortSSL = sslPort;
	httpsNonProxy = nonsslHost;
	this.excludeSimple = excludeSimple;

	// An empty or null HTTP proxy host turns off both upstream proxies, SSL included, whatever SSL
	// host was given.
	if (weProxyThroughHost == null || weProxyThroughHost.length() == 0) {
	    weProxyThroughHostSSL = null;
	    weProxyThroughHost = null;
	    weProxyThroughPortSSL = -1;
	    weProxyThroughPort = -1;
	}

	log.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.2", new Object[] { weProxyThroughHost, weProxyThroughPort, weProxyThroughHostSSL, weProxyThroughPortSSL })); //$NON-NLS-1$
    }

    public String getWeProxyThroughHost() {
	return weProxyThroughHost;
    }

    public int getWeProxyThroughPort() {
	return weProxyThroughPort;
    }

    public String getWeProxyThroughHostSSL() {
	return weProxyThroughHostSSL;
    }

    public int getWeProxyThroughPortSSL() {
	return weProxyThroughPortSSL;
    }

    /**
     * Get the host whose traffic to forward to, or null if all traffic is
     * forwarded.
     */
    public String getForwardToHost() {
	return forwardToHost;
    }

    /**
     * Get the port whose traffic to forward to, or -1 if all traffic is
     * forwarded.
     */
    public int getForwardToPort() {
	return forwardToPort;
    }

    /**
     * Whether or not to proxy through using SSL
     */
    public boolean isForwardUsingSSL() {
	return forwardUsingSSL;
    }

    /**
     * If the user only wants to forward to a particular host.
     * 
     * @param host
     *            host whose traffic to forward
     * @param port
     *            port whose traffic to forward
     * @param useSSL
     *            whether or not to forward through SSL
     */
    public void setForwardTo(String host, int port, boolean useSSL) {
	// Any port below -1 is treated as invalid and resets forwarding to all traffic; -1 itself is
	// accepted as given.
	if (host == null || host.length() == 0 || port < -1) {
	    host = null;
	    port = -1;
	    useSSL = false;
	}
	this.forwardToHost = host;
	this.forwardToPort = port;
	forwardUsingSSL = useSSL;

	log.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.4", new Object[] { (useSSL ? "ssl:" : ""), host, port })); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Whether or not we are currently enabling the pathfinder links
     * 
     * @return whether or not we are currently enabling the pathfinder links
     */
    public boolean isEnablePathfinder() {
	return enablePathfinder;
    }

    /**
     * Set whether or not we want to render the pathfinder links in the
     * responses.
     * 
     * @param enablePathfinder
     *            whether or not we want to render the pathfinder links
     */
    public void setEnablePathfinder(boolean enablePathfinder) {
	this.enablePathfinder = enablePathfinder;
    }

    public CookieManager getCookieManager() {
	return cm;
    }    

    /**
     * The last request we actually saved.
     */
    public Request getLastSavedRequest() {
	return lastSavedRequest;
    }

    public void setLastSavedRequest(Request lastSavedRequest) {
	this.lastSavedRequest = lastSavedRequest;
    }

    /**
     * Get whether or not we should be ignoring 404s
     * 
     * @return whether or not we should be ignoring 404s
     */
    public boolean ignore404s() {
	return ignore404;
    }

    /**
     * Set whether or not we should be ignoring 404s
     * 
     * @param b
     *            whether or not we should be ignoring 404s
     */
    public void setIgnore404s(boolean b) {
	ignore404 = b;
    }

    /**
     * When true, only converts mime types that are considered to be HTML/text
     * 
     */
    public static void setHtmlOnlyFilter(boolean onOff) {
	htmlOnlyFilter = onOff;
    }

    /**
     * When true, only converts mime types that are considered to be HTML/text
     * 
     */
    public static boolean isHtmlOnlyFilter() {
	return htmlOnlyFilter;
    }
    
    
    /** Get handler */

    public static ProxyExecHandler getProxyHandler(ConnectionDetails cd) {
	return proxyHandlers.get(cd);
    }

    /**
     * The handler is bound to the most recently constructed Proxy, not to a particular instance.
     */
    public static ProxyExecHandler createProxyHandler(ConnectionDetails cd) {
	ProxyExecHandler peh = new ProxyExecHandler(me);
	proxyHandlers.put(cd, peh);
	return peh;
    }

    public static void removeProxyHandler(ConnectionDetails cd) {
	proxyHandlers.remove(cd);
    }

    /**
     * Start the proxy
     */
    public void startProxy() throws IOException {
	// A second start is ignored while an engine exists; stopProxy resets the field so a later
	// start builds a new engine.
	if (m_proxyEngine != null)
	    return;

	if (logClosed) {
	    log = new FileProxyLogger ();
	    logClosed = false;
	}

	m_proxyEngine = TCPProxy.makeProxy(
		com.obvelor.lisa.web.recorder3.RequestHandler.class,
		com.obvelor.lisa.web.recorder3.ResponseHandler.class, proxyPort,
		weProxyThroughHost, String.valueOf(weProxyThroughPort),
		weProxyThroughHostSSL, String.valueOf(weProxyThroughPortSSL),
		forwardToHost, forwardToPort,
		forwardUsingSSL, httpNonProxy, httpsNonProxy, excludeSimple);
	Thread serverThread = new Thread(m_proxyEngine);
	// Daemon thread, so a running proxy does not keep the JVM alive.
	serverThread.setDaemon(true);
	serverThread.start();
	log.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.5", new String[0])); //$NON-NLS-1$
    }

    /**
     * Determine whether or not a proxy is already running
     * 
     * 
     * @return whether or not a proxy is already running
     */

    public boolean isProxyOpened() {
	if (m_proxyEngine == null)
	    return false;

	return ((AbstractTCPProxyEngine) m_proxyEngine).isOpened();
    }

    /**
     * Stop the proxy server
     */
    public void stopProxy() {
	log.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.6", new String[0])); //$NON-NLS-1$
	
	if (m_proxyEngine != null) {
	    try {
		m_proxyEngine.stop();
	    } catch (Exception e) {
		log.logMessage(-1, ModuleLegacy.resources.get("editor.proxy.badclose", new String[0]),null,e); //$NON-NLS-1$
	    }
	}

	// Chunk counts are logged before the pairs are linked and before the handlers are cleared
	// below.
	checkHandlerCounts();

	TransactionLinker linker = new TransactionLinker(getLogger());
	List<ProxyTrans> ptlist = linker.assembleTransactions(getTransactionPairs());
	
	// correct character set values
	String previousCharset = null;
	// Each request takes the charset of the response before it; the first request takes its own
	// response's charset, because nothing precedes it.
	for (ProxyTrans pt : ptlist) {
	    // the charset for a request is the charset of its preceding response
	    if (previousCharset == null)
		previousCharset = pt.getResponseCharset();
	    pt.setRequestCharset(previousCharset);
	    previousCharset = pt.getResponseCharset();	    
	}

	// now tell listener of the final translation
	int i=0;
	for (ProxyTrans pt : ptlist) {
	    listener.newTrans(pt);
	    getLogger().logProxyTrans(i++, pt);
	}

	// The logger is closed here; the next start opens a new logger for itself and its handlers.
	log.close();
	logClosed = true;
	
	// Handler and pair state is static, so clearing it also drops data held for any other Proxy
	// instance.
	proxyHandlers.clear();
	transactionPairs.clear();
	m_proxyEngine = null;
    }

    private void checkHandlerCounts() {
	List<ProxyExecHandler> values = new ArrayList<ProxyExecHandler>(proxyHandlers.values());
	Collections.sort(values, new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
		    int compare = 0;
		    if (o1 instanceof ProxyExecHandler
				&& o2 instanceof ProxyExecHandler) {
			    ProxyExecHandler p1 = (ProxyExecHandler) o1;
			    ProxyExecHandler p2 = (ProxyExecHandler) o2;
			    // Ids start above 1000 and only grow, so subtracting them cannot overflow in
			    // practice; the sort puts handlers in creation order.
			    compare = p1.getId() - p2.getId();
		    }
		    return compare;
		}
	});
	for(ProxyExecHandler peh : values) {
	    peh.checkChunkCounts();
	}
    }

    /**
     * Should the given request be automatically ignored?
     * 
     * @param req
     *            request to check out
     * @return true if we should always ignore the request, false otherwise
     */
    public static boolean alwaysIgnoreRequest(Request req) {
	// Matching is by suffix of the trimmed URL; with no alwaysIgnore entries nothing is ignored.
	String url = StrUtil.safeString(req.getSaveThisURL());
	url = url.trim();
	for (int i = 0; i < alwaysIgnore.length; i++) {
	    String end = alwaysIgnore[i];
	    if (url.endsWith(end)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Run from the command line to test the proxy
     */
    public static void main(String[] args) {
	int port = 8010;
	try {
	    System.out.println(ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.7", new Object[] { port })); //$NON-NLS-1$
	    Proxy p = new Proxy(port, new TestProxyListener());
	    setHtmlOnlyFilter(true);
	    p.startProxy();
	    System.out.println(ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.8", new String[0])); //$NON-NLS-1$
	    System.in.read();
	    p.stopProxy();
	} catch (Exception ex) {
	    System.out.println(ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.9", new String[] { ex.toString() })); //$NON-NLS-1$
	    System.exit(1);
	}
    }

}
