package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

/**
 * Response-direction filter. Its connection details are the other end of the request side, so
 * getOtherEnd is used to find the coordinator keyed by the request side.
 */
final class ResponseHandler implements ProxyListener
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    private Proxy proxy;

    ResponseHandler(Proxy aProxy)
    {
        proxy = aProxy;
    }

    /**
     * An incoming connection has been created.
     *
     * @param aConnectionDetails
     */
    @Override
    public void connectionOpened(ConnectionDetails aConnectionDetails)
    {
        // No-op.
    }

    /**
     * A chunk of the response has been received.
     *
     * @param aConnectionDetails
     * @param aBuffer
     * @param aSize
     */
    @Override
    public byte[] handle(ConnectionDetails aConnectionDetails, byte[] aBuffer, int aSize)
    {
        Coordinator coordinator = proxy.getCoordinator(aConnectionDetails.getOtherEnd());
        return coordinator == null ? null : coordinator.handleResponseChunk(aBuffer, aSize);
    }

    /**
     * An outgoing connection has been closed.
     *
     * @param aConnectionDetails
     */
    @Override
    public void connectionClosed(ConnectionDetails aConnectionDetails)
    {
        // This removes the coordinator and publishes any transactions that are complete.
        proxy.cleanupCoordinator(aConnectionDetails.getOtherEnd());
    }

    /**
     * Stop the ProxyListener. Used to indicate that this ProxyListener should not be
     * processing any more requests or responses.
     */
    @Override
    public void stop()
    {
        // No-op.
    }
}
