/*
 * Runs a recording TCP proxy. startProxy builds a TCPProxyEngine that listens on the configured
 * port and forwards to the target host, then runs it on a daemon thread. RequestHandler and
 * ResponseHandler instances find this Proxy through the static CURRENT_PROXY, which is set only
 * while the engine is built under a lock. One Coordinator is kept per connection, keyed by its
 * local end point, and stopProxy cleans up each one.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.EndPoint;
import com.obvelor.lisa.web.tcpproxy.TCPProxy;
import com.obvelor.lisa.web.tcpproxy.TCPProxyEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Proxy {

	private static final Logger log = LoggerFactory.getLogger(Proxy.class);
	/**
	 * Read by the handlers' constructors; it is null outside engine construction unless set for
	 * testing.
	 */
	private static Proxy CURRENT_PROXY = null;

	static Proxy getCurrentProxy() {
		return CURRENT_PROXY;
	}

	static void setCurrentProxyForTesting(Proxy proxy) {
		CURRENT_PROXY = proxy;
	}

	private static final Lock CURRENT_PROXY_LOCK = new ReentrantLock();
	private TransportProtocol.ErrorHandler eh;
	private ProxyConfig proxyConfig;
	private TCPProxyEngine engine;
	private boolean useSslToServer = false;
	private boolean useSslToClient = false;
	private String keystoreFile = null;

	private String keystorePassword = null;
	/**
	 * Keyed by local end point; entries are added when a connection opens or on the first lookup
	 * that misses.
	 */
	private Map<EndPoint, Coordinator> coordinators;
	private Thread thread;

	/**
	 * Leaves the error handler unset and SSL off, so initializeEngine takes its plain branch.
	 */
	public Proxy(ProxyConfig proxyConfig) {
		this.proxyConfig = proxyConfig;
		coordinators = new ConcurrentHashMap<>();
	}

	@Deprecated
	public Proxy(TransportProtocol.ErrorHandler eh, SSLConfig sslConfig, ProxyConfig proxyConfig) {
		this(eh, sslConfig.isUseSSLToServer(), sslConfig.isUseSSLToClient(), sslConfig.getKeyStoreFile(), sslConfig.getKeyStorePassword(), proxyConfig);
	}

	public Proxy(TransportProtocol.ErrorHandler eh, boolean useSslToServer, boolean useSslToClient, String keystoreFile, String keystorePassword, ProxyConfig proxyConfig) {
		this.eh = eh;
		this.proxyConfig = proxyConfig;
		this.useSslToServer = useSslToServer;
		this.useSslToClient = useSslToClient;
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
		coordinators = new ConcurrentHashMap<>();
	}

	public void startProxy() {
		// Only the first call builds an engine; after stopProxy clears it, a later call starts a
		// new one.
		if (engine == null) {
			initializeEngine();
			thread = new Thread(engine);
			thread.setName("TCP-Proxy-Recorder:" + proxyConfig.getListenPort() + "");
			// Daemon, so the proxy thread does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public Thread getThread() {
		return thread;
	}

	private void initializeEngine() {

		String forwardToHost = null;
		int forwardToPort = -1;
		{
			forwardToHost = proxyConfig.getTargetHost();
			forwardToPort = proxyConfig.getTargetPort();
		}

		// The lock keeps concurrent engine builds from overwriting each other's CURRENT_PROXY; the
		// finally clears it even if makeProxy throws.
		CURRENT_PROXY_LOCK.lock();
		try {
			CURRENT_PROXY = this;

			// SSL applies only when a keystore file is given and either SSL flag is set; otherwise
			// both directions run plain.
			if (this.keystoreFile == null || (!useSslToServer && !useSslToClient)) {
				// Plain proxy without keystore file or password
				boolean forwardUsingSSL = false;
				boolean listenUsingSSL = false;
				String keystoreFile = null;
				String keystorePassword = null;
				engine = TCPProxy.makeProxy((msg, t) -> eh.handleException(msg, t), RequestHandler.class, ResponseHandler.class, proxyConfig.getListenPort(), null, null, null, null, forwardToHost, forwardToPort, forwardUsingSSL, listenUsingSSL, null, null, false, keystoreFile, keystorePassword);
			} else {
				// SSL proxy where we pass in the keystore file
				String keystoreType = VSESSLContext.getKeyStoreType(this.keystoreFile, this.keystorePassword);
				// By position, useSslToServer is the forwarding flag and useSslToClient the
				// listening flag, matching forwardUsingSSL and listenUsingSSL above.
				engine = TCPProxy.makeProxy((msg, t) -> eh.handleException(msg, t), RequestHandler.class, ResponseHandler.class, proxyConfig.getListenPort(), null, null, null, null, forwardToHost, forwardToPort, useSslToServer, useSslToClient, null, null, false, this.keystoreFile, this.keystorePassword, keystoreType);
			}
		} finally {
			CURRENT_PROXY = null;
			CURRENT_PROXY_LOCK.unlock();
		}
	}

	public void stopProxy() {
		if (engine != null) {
			engine.stop();
			for (Coordinator coordinator : coordinators.values()) {
				coordinator.cleanup();
			}
			// Nulling the engine lets startProxy start a fresh one.
			engine = null;
		}
	}

	void createCoordinator(ConnectionDetails cnxn) {
		EndPoint e = cnxn.getLocalEndPoint();
		// Synchronizing on the map makes the check and the put atomic among callers here; a
		// duplicate end point keeps its existing coordinator.
		synchronized (coordinators) {
			if (coordinators.containsKey(e)) {
				log.warn("Preexisting connection details found: " + cnxn);
			} else {

				String endpoint = e.toString();
				coordinators.put(e, proxyConfig.createCoordinator(endpoint));
			}
		}
	}

	Coordinator getCoordinator(ConnectionDetails cnxn) {
		EndPoint e = cnxn.getLocalEndPoint();
		if (coordinators.containsKey(e)) {
			return coordinators.get(e);
		}
		log.error("No connection details found: " + e);

		log.warn("Creating a new coordinator");

		// Creates the missing coordinator so the retry below finds it.
		createCoordinator(cnxn);
		// try again, shouldn't recurse more than twice
		return getCoordinator(cnxn);
	}

	void cleanupCoordinator(ConnectionDetails cnxn) {
		EndPoint e = cnxn.getLocalEndPoint();
		// Only logs; the coordinator stays in the map.
		log.info("cleanupCoordinator for " + e.toString());
	}
}
