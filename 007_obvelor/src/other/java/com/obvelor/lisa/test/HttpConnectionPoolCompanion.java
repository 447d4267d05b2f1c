/*
 * Gives tests one process-wide pooled async HTTP client, plus a per-companion "connections per
 * target host" parameter that defaults to 10. When a test starts, the client is built under a
 * class-wide lock if none exists yet. Its pool is sized from that parameter, it is started, and it
 * is stored in a static field. Each test then gets a flag and the shared client set in its state.
 * Ending a test leaves the client running.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.nio.client.DefaultHttpAsyncClient;
import org.apache.http.impl.nio.conn.PoolingClientAsyncConnectionManager;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.conn.ClientAsyncConnectionManager;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Companion that makes tests use a shared, pooled async HTTP client.
 * No matter how many of these you have you will get only 1 connection pool.
 */
@Companion(nameKey = "com.obvelor.lisa.test.HttpConnectionPoolCompanion.name",
descriptionKey = "com.obvelor.lisa.test.HttpConnectionPoolCompanion.description",
		moduleKey = "com.obvelor.lisa.core.ModuleCore",
		category = "knowncomps",
		controller = "com.obvelor.lisa.editor.CompanionController",
		editor = "com.obvelor.lisa.editor.SimpleCompanionEditor")
public class HttpConnectionPoolCompanion extends SimpleCompanion implements java.io.Serializable {

	/**
	 * Used both as the parameter's initial value and as the fallback passed when its value is read
	 * as an int.
	 */
	private static final int DEFAULT_CONNECTIONS_PER_HOST = 10;
	private static final long serialVersionUID = 1L;
	private static final String TYPE_NAME = ModuleLegacy.resources.get("test.httpPool.typeNameMsg", new String[0]); //$NON-NLS-1$
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.HttpConnectionPoolCompanion");
    
	@NonNls
	private static final String CONNECTIONS_PER_HOST_TAG = "ConnectionsPerTargetHost";
	private static final String DISPLAY_NAME = ModuleLegacy.resources.get("test.httpPool.connectionsPerTargetHost", new String[0]); //$NON-NLS-1$

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public ParameterList getParameters() {
		ParameterList pl = super.getParameters();
		// When the tag is absent the parameter is added with the default value; when present, only
		// its display name is reset to the resource string and the stored value is kept.
		if (!pl.containsKey(CONNECTIONS_PER_HOST_TAG)) {
			pl.addParameter(new Parameter(DISPLAY_NAME, CONNECTIONS_PER_HOST_TAG, String.valueOf(DEFAULT_CONNECTIONS_PER_HOST), Integer.class));
		} else {
			Parameter p = pl.getParameter(CONNECTIONS_PER_HOST_TAG);
			p.setName(DISPLAY_NAME);
		}
		return pl;
	}

	public static final String LISA_ASYNC_HTTP_CLIENT_OBJECT = "lisa.http.async.client";

	// shared by all instances of this companion
	private static volatile HttpAsyncClient asyncHttpClient;
	
	/**
	 * Creates and starts the shared client on first use and registers it with the test.
	 */
	@Override
	protected synchronized void testStarting(ParameterList params, TestExec ts) throws TestRunException {
		// Locks on the class because the method's own synchronized only guards this instance,
		// while the client field is static and shared by every instance.
		synchronized (HttpConnectionPoolCompanion.class) {
		if (asyncHttpClient == null) {
			if (logger.isDebugEnabled()) logger.debug("Creating shared static async http client");
			try {
				HttpAsyncClient client = new DefaultHttpAsyncClient();
				ClientAsyncConnectionManager mgr = client.getConnectionManager();
				if (mgr instanceof PoolingClientAsyncConnectionManager) {
					PoolingClientAsyncConnectionManager pmgr = (PoolingClientAsyncConnectionManager) mgr;
					int maxSocketsPerServerHost = StrUtil.safeIntValue(params.getParameter(CONNECTIONS_PER_HOST_TAG).getValue(), DEFAULT_CONNECTIONS_PER_HOST);
					
					pmgr.setDefaultMaxPerRoute(maxSocketsPerServerHost);
					// The overall pool cap is five times the per-route limit, so 10 per host
					// allows 50 connections in total.
					pmgr.setMaxTotal(maxSocketsPerServerHost * 5);
					if (logger.isDebugEnabled()) {
						logger.debug("Setting up an async http pool with "+maxSocketsPerServerHost + " sockets max per host");
					}
				}
				// The client is started before it is published to the volatile field, so no test
				// is handed an unstarted client. If construction or start throws, the field stays
				// null and the next test tries again.
				client.start();
				asyncHttpClient = client;
			} catch (IOReactorException e) {
				throw new TestRunException(com.obvelor.lisa.core.ModuleCore.resources.get("autogen.test.HttpConnectionPoolCompanion.str.0", new String[0]), e);
			}
		}
		}
		
		logger.debug("Setting up the testExec to use async http v4 library");
		// The flag is stored as the string "true", not as a Boolean.
		ts.setStateObject("lisa.http.async", String.valueOf(Boolean.TRUE));
		// Every test gets the same client, so only the parameter value of the first companion to
		// start a test sizes the pool.
		ts.setStateObject(LISA_ASYNC_HTTP_CLIENT_OBJECT, asyncHttpClient);
			  
	}
	/**
	 * Nothing is released here; the shared client stays alive for later tests.
	 */
	@Override
	public void testEnded(ParameterList params, TestExec ts) {
		// do nothing
	}
}
