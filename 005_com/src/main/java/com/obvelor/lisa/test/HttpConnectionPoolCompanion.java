/*
 * Configures tests to send HTTP through one pooled asynchronous Apache HttpAsyncClient.
 * getParameters makes sure a connections-per-host parameter exists, defaulting to 10, and gives it
 * its localized label. When a test starts, testStarting reads that limit, gets the client from
 * sharedClient, and stores the client and an async flag in the test's state. The pool is sized
 * from the first caller's limit. Later tests receive the same client even if they ask for a
 * different limit.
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
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Provides configuration and support for the pooling of HTTP connections
 */

@Companion(
        nameKey = "com.obvelor.lisa.test.HttpConnectionPoolCompanion.name",
        descriptionKey = "com.obvelor.lisa.test.HttpConnectionPoolCompanion.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "knowncomps",
        controller = "com.obvelor.lisa.editor.CompanionController",
        editor = "com.obvelor.lisa.editor.SimpleCompanionEditor"
)
public class HttpConnectionPoolCompanion extends SimpleCompanion implements Serializable {
	/**
	 * This is the fallback passed to StrUtil.safeIntValue when the parameter is read, as well as
	 * the value of a newly added parameter.
	 */
	private static final int DEFAULT_CONNECTIONS_PER_HOST = 10;
	private static final long serialVersionUID = 1L;
	private static final String TYPE_NAME = ModuleLegacy.resources.get("test.httpPool.typeNameMsg");
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.HttpConnectionPoolCompanion");
    @NonNls private static final String CONNECTIONS_PER_HOST_TAG = "ConnectionsPerTargetHost";
    private static final String DISPLAY_NAME = ModuleLegacy.resources.get("test.httpPool.connectionsPerTargetHost");

    /**
     * The test-state key under which the client is stored. Code that reads the client must use
     * this same key.
     */
    public static final String LISA_ASYNC_HTTP_CLIENT_OBJECT = "lisa.http.async.client";

    /**
     * A single client is shared by all tests in the JVM and stays open once started. It is
     * volatile and created under a class-wide lock, so concurrent test starts build only one
     * client.
     */
    private static volatile CloseableHttpAsyncClient closeableHttpAsyncClient;

    @Override public String getTypeName() { return TYPE_NAME; }

    @Override public ParameterList getParameters() {
    	ParameterList pl = super.getParameters();
        // A missing entry is added with the default as the String "10" typed as Integer. An
        // existing entry keeps its value and only gets the current localized display name.
        if(!pl.containsKey(CONNECTIONS_PER_HOST_TAG)) {
        	pl.addParameter(new Parameter(DISPLAY_NAME, CONNECTIONS_PER_HOST_TAG, String.valueOf(DEFAULT_CONNECTIONS_PER_HOST), Integer.class));        	
        }
        else {
        	Parameter p = pl.getParameter(CONNECTIONS_PER_HOST_TAG);
	        p.setName(DISPLAY_NAME);
        }
		return pl;
    }

    /**
     * This lock is per instance. Creating the client is guarded separately by the class-wide lock
     * in sharedClient.
     */
    @Override protected synchronized void testStarting(ParameterList params, TestExec ts) throws TestRunException {
    	int maxSocketsPerServerHost = StrUtil.safeIntValue(params.getParameter(CONNECTIONS_PER_HOST_TAG).getValue(), DEFAULT_CONNECTIONS_PER_HOST);
        CloseableHttpAsyncClient client = sharedClient(maxSocketsPerServerHost);
        
        logger.debug("Setting up the testExec to use async http v4 library");
        // The flag is stored as the String "true", not as a Boolean.
        ts.setStateObject("lisa.http.async", "true");

        ts.setStateObject(LISA_ASYNC_HTTP_CLIENT_OBJECT, client);

        // The message reports the requested limit, which may differ from the pool's actual size if
        // the client already existed.
        setLongMsg(true, ModuleCore.resources.get("autogen.test.HttpConnectionPoolCompanion.str.1", new Object[] { Integer.valueOf(maxSocketsPerServerHost) }));
    }

    /**
     * Creates the shared client on the first call. The method is static synchronized, so the
     * class-wide lock lets concurrent test starts build only one client.
     */
    private static synchronized CloseableHttpAsyncClient sharedClient(int maxSocketsPerServerHost) throws TestRunException {
        if (closeableHttpAsyncClient == null) {
        	if(logger.isDebugEnabled()) {
        		logger.debug("Creating shared static async http client");
        	}
            // set default connection parameters, e.g. number of connections and timeouts
            try {
                // There is one I/O thread per available processor. Connect and socket timeouts are
                // both 30000 ms.
                IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                        .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                        .setConnectTimeout(30000)//use when establishing connection
                        .setSoTimeout(30000)//measured between two packets
                        .build();
                // This constructor can throw IOReactorException. The field is still null at that
                // point, so the next call tries to build the client again.
                ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);
                PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(ioReactor);
                // The total pool is five times the per-host limit, so a limit of 10 allows 10
                // connections per route and 50 in all.
                connManager.setMaxTotal(maxSocketsPerServerHost * 5);
                connManager.setDefaultMaxPerRoute(maxSocketsPerServerHost);
	            closeableHttpAsyncClient = HttpAsyncClients.custom().setConnectionManager(connManager).build();
                closeableHttpAsyncClient.start();
	        } catch (IOReactorException e) {
	            throw new TestRunException(ModuleCore.resources.get("autogen.test.HttpConnectionPoolCompanion.str.0"), e);
	        }
        }
        return closeableHttpAsyncClient;
    }

    /**
     * Nothing is released when a test ends, so the shared client outlives the test.
     */
    @Override public void testEnded(ParameterList params, TestExec ts) { }
}
