/*
 * Connects proxy listener callbacks to per-connection ProxyExecHandler objects kept by Proxy.
 * connectionOpened makes sure a handler exists for the connection, and handle passes each client
 * chunk to that handler and returns the bytes to forward. connectionClosed and stop do nothing,
 * and the constructor ignores its writer.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to handle request processing for the recorder
 */
public class RequestHandler implements ProxyListener {

    private static Logger log = LoggerFactory.getLogger(RequestHandler.class);

    public RequestHandler(PrintWriter outputPrintWriter) {
        
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionOpened(com.obvelor.lisa.web.tcpproxy.ConnectionDetails)
     */
    @Override
    public void connectionOpened(ConnectionDetails cd) {
        // Look up first so that a repeated open for the same connection reuses its existing
        // handler instead of replacing it.
        ProxyExecHandler peh = Proxy.getProxyHandler(cd);
        if(peh == null) {
            peh = Proxy.createProxyHandler(cd);
        } else {
            log.debug("**** found already open connection  for cd: {} ****", cd);
        }

    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionClosed(com.obvelor.lisa.web.tcpproxy.ConnectionDetails)
     */
    @Override
    public void connectionClosed(ConnectionDetails cd) {

    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#handle(com.obvelor.lisa.web.tcpproxy.ConnectionDetails, byte[], int)
     */
    @Override
    public byte[] handle(ConnectionDetails cd, byte[] buffer, int bytesRead) throws IOException {
        ProxyExecHandler peh = Proxy.getProxyHandler(cd);
        if(peh == null) {
            // this should not happen, but if it does recover gracefully
            log.warn("**** Can't find PEH for cd:{}****", cd);
            // Data can arrive without a prior open for this connection, so a handler is created
            // here too, keeping handle from failing.
            peh = Proxy.createProxyHandler(cd);
        }
        
        return peh.processRequestChunk(buffer, bytesRead, cd);
    }

    @Override
    public void stop() {
               
    }


}
