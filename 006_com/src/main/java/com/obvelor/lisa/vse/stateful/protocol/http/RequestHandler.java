package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

/**
 * This is the request handler
 */
final class RequestHandler implements ProxyListener {

  private Proxy proxy;

  /** copyright string */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

  RequestHandler(Proxy proxy) {
    this.proxy = proxy;
  }

  /**
   * A connection has appeared.
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionOpened(com.obvelor.lisa.web.tcpproxy.ConnectionDetails)
   */
  public void connectionOpened(ConnectionDetails cnxn) {
    // Each new connection gets its own coordinator. ResponseHandler finds it through the
    // connection's other end and removes it when the connection closes.
    proxy.createCoordinator(cnxn);
  }

  /**
   * Process the request data
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#handle(com.obvelor.lisa.web.tcpproxy.ConnectionDetails,
   *      byte[], int)
   */
  public byte[] handle(ConnectionDetails cnxn, byte[] buffer, int size) {
    // No null check is needed because connectionOpened always creates the coordinator before any
    // request data arrives. The returned bytes come from the coordinator.
    return proxy.getCoordinator(cnxn).handleRequestChunk(buffer, size, cnxn.isSecure());
  }

  /**
   * Nothing since the response handler cleans up the coordinator
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionClosed(com.obvelor.lisa.web.tcpproxy.ConnectionDetails)
   */
  public void connectionClosed(ConnectionDetails cnxn) {
  }

  /**
   * Nothing to do
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#stop()
   */
  public void stop() {
  }
}
