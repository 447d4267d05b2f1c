package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.sio.TCPProxy;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;
import com.obvelor.lisa.web.tcpproxy.TCPProxyEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy functions as the call-back handler for all proxied transactions when recording an HTTP-based
 * service model.  It runs a TCPProxyEngine and hands requests and responses to RequestHandler and
 * ResponseHandler filters, keeping a Coordinator per connection.
 *
 */
final class Proxy implements TCPProxy.FilterFactory {

	private static final Logger log = LoggerFactory.getLogger (Proxy.class);

	private HttpProtocolHandler protocolHandler;
	private TestExec testExec;

	private TCPProxyEngine engine;
	private Map<ConnectionDetails, Coordinator> coordinators;

	public Proxy (HttpProtocolHandler protocolHandler, TestExec testExec) {
		this.protocolHandler = protocolHandler;
		this.testExec = testExec;
		this.coordinators = new ConcurrentHashMap<ConnectionDetails, Coordinator>();
	}

	// --------------------------------------------------
	// proxy service lifecycle
	// --------------------------------------------------

	Thread startProxy () {
		// Starting is a no-op while an engine exists, so a null return means the proxy was already
		// running and no second thread was made.
		if (engine == null) {
			engine = new TCPProxy(protocolHandler.getConfig(), testExec, this, protocolHandler.getErrorHandler()).getProxyEngine();

			Thread thread = new Thread(engine);
			thread.setName ("HTTP-Proxy-Recorder:" + protocolHandler.getConfig().getListenPortUnparsed() + "");
			// The daemon flag keeps the listener thread from holding the JVM open.
			thread.setDaemon (true);
			thread.start ();
			return thread;
		} else {
			return null;
		}
	}

	boolean isProxyRunning () {
		return engine != null;
	}

	void stopProxy () {
		if (engine != null) {
			// Coordinators are cleaned up and removed from the map. The engine field is cleared last,
			// so isProxyRunning stays true until cleanup has finished.
			engine.stop ();
			for (ConnectionDetails cnxn : coordinators.keySet ()) {
				cleanupCoordinator (cnxn);
			}
			engine = null;
		}
	}

	// --------------------------------------------------
	// coordinators / connection >> session
	// --------------------------------------------------

	void createCoordinator (ConnectionDetails cnxn) {
		// On a duplicate connection the existing coordinator is kept and no new one is created.
		if (coordinators.containsKey (cnxn)) {
			// having this happen is no reason to stop the proxy but it's still a problem worth flagging
			log.warn ("Preexisting connection details found: " + cnxn);
		} else {
			coordinators.put (cnxn, new Coordinator (protocolHandler, testExec));
		}
	}

	Coordinator getCoordinator (ConnectionDetails cnxn) {
		if (coordinators.containsKey (cnxn)) {
			return coordinators.get (cnxn);
		} else {
			// An unknown connection yields null, so callers must check for it.
			log.error ("No connection details found: " + cnxn);
			return null;
		}
	}

	void cleanupCoordinator (ConnectionDetails cnxn) {
		// Removing before cleanup makes a second call for the same connection a no-op.
		Coordinator coordinator = coordinators.remove (cnxn);
		if (coordinator != null) {
			coordinator.cleanup ();
		}
	}

	// --------------------------------------------------
	// proxy / request handling gofers
	// --------------------------------------------------

	@Override
	public ProxyListener createRequestFilter () {
		// Each call builds a new filter bound to this proxy, so every filter shares the same
		// coordinator map.
		return new RequestHandler (this);
	}

	@Override
	public ProxyListener createResponseFilter () {
		return new ResponseHandler (this);
	}


}
