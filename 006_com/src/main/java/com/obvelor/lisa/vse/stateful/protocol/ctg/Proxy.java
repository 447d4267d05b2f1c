/*
 * Recording proxy that gives each intercepted client connection its own Coordinator, kept in a map
 * by connection details. startProxy builds the TCP proxy engine and runs it on a daemon thread
 * named after the listen port. The engine gets its request and response listeners from this
 * factory. The request listener creates a coordinator when a connection opens, both listeners look
 * it up to feed chunks, and the response listener removes it on close. stopProxy stops the engine
 * and flushes every coordinator.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.sio.TCPProxy;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;
import com.obvelor.lisa.web.tcpproxy.TCPProxyEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Proxy implements TCPProxy.FilterFactory
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(Proxy.class);

    private CTGProtocolHandler protocolHandler;
    private TestExec testExec;
    private TCPProxyEngine engine;
    /**
     * Concurrent because listeners on proxy threads add, read and remove entries.
     */
    private Map<ConnectionDetails, Coordinator> coordinators;

    public Proxy(CTGProtocolHandler aProtocolHandler, TestExec aTestExec)
    {
        protocolHandler = aProtocolHandler;
        testExec = aTestExec;
        coordinators = new ConcurrentHashMap();
    }

    void startProxy()
    {
        // A second start while the engine runs does nothing; stopProxy sets engine back to null so
        // the proxy can start again.
        if (engine == null)
        {
            engine =
                     new TCPProxy(protocolHandler.getConfig(), testExec, this,
                         protocolHandler.getErrorHandler()).getProxyEngine();
            Thread thread = new Thread(engine);
            thread.setName("CTG-Proxy-Recorder:" +
                           protocolHandler.getConfig().getListenPortParsed(testExec));
            thread.setDaemon(true);
            thread.start();
        }
    }

    void stopProxy()
    {
        if (engine != null)
        {
            engine.stop();

            // Coordinators are flushed but left in the map; only cleanupCoordinator removes them.
            for (Coordinator coordinator : coordinators.values())
            {
                coordinator.cleanup();
            }

            engine = null;
        }
    }

    void createCoordinator(ConnectionDetails aConnectionDetails)
    {
        // If the details are already present, the first coordinator is kept and no new one is
        // made.
        if (coordinators.containsKey(aConnectionDetails))
        {
            log.warn("Preexisting connection details found: " + aConnectionDetails);
        }
        else
        {
            coordinators.put(aConnectionDetails, new Coordinator(protocolHandler));
        }
    }

    Coordinator getCoordinator(ConnectionDetails aConnectionDetails)
    {
        Coordinator result = coordinators.get(aConnectionDetails);

        if (result == null)
        {
            // A null result makes the listeners return null, which passes the chunk on unchanged.
            log.error("No connection details found: " + aConnectionDetails);
        }

        return result;
    }

    void cleanupCoordinator(ConnectionDetails aConnectionDetails)
    {
        // Unknown details do nothing; a known coordinator is removed first and then flushed.
        Coordinator coordinator = coordinators.remove(aConnectionDetails);
        if (coordinator != null)
        {
            coordinator.cleanup();
        }
    }

    @Override
    public ProxyListener createRequestFilter()
    {
        return new RequestHandler(this);
    }

    @Override
    public ProxyListener createResponseFilter()
    {
        return new ResponseHandler(this);
    }
}
