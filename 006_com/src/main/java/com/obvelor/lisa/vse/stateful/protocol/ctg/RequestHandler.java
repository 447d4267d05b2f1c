package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

/**
 * Request-direction filter: it creates the coordinator when a connection opens and feeds it
 * request bytes.
 */
final class RequestHandler implements ProxyListener
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    private Proxy proxy;

    RequestHandler(Proxy aProxy)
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
        proxy.createCoordinator(aConnectionDetails);
    }

    /**
     * An incoming request has been recognized.
     *
     * @param aConnectionDetails
     * @param aBuffer
     * @param aSize
     *
     * @return an updated request, or <code>null</code> if no modifications are desired.
     */
    @Override
    public byte[] handle(ConnectionDetails aConnectionDetails, byte[] aBuffer, int aSize)
    {
        Coordinator coordinator = proxy.getCoordinator(aConnectionDetails);
        if (coordinator == null)
        {
            // Without a coordinator the bytes pass through unchanged.
            return null;
        }
        return coordinator.handleRequestChunk(aBuffer, aSize);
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

    /**
     * An outgoing connection has been closed.
     *
     * @param aConnectionDetails
     */
    @Override
    public void connectionClosed(ConnectionDetails aConnectionDetails)
    {
        // No-op.
    }
}
