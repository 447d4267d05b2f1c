package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

/**
 * This is the response handler
 */
final class ResponseHandler implements ProxyListener {


  private Proxy proxy;

  /** copyright string */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

  ResponseHandler(Proxy proxy) {
    this.proxy = proxy;
  }

  /**
   * Nothing since the request handler takes care of this
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionOpened(com.obvelor.lisa.web.tcpproxy.ConnectionDetails)
   */
  public void connectionOpened(ConnectionDetails cnxn) {
  }

  /**
   * Handle the response chunk
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#handle(com.obvelor.lisa.web.tcpproxy.ConnectionDetails,
   *      byte[], int)
   */
  public byte[] handle(ConnectionDetails cnxn, byte[] buffer, int size) {
    // Looked up by the opposite end because RequestHandler registered the coordinator under the
    // client-side connection.
    Coordinator coordinator = proxy.getCoordinator(cnxn.getOtherEnd());
    // Returns null when the coordinator was never created or has already been cleaned up.
    if (coordinator == null) {
      return null;
    }
    return coordinator.handleResponseChunk(buffer, size);
  }

  /**
   * Clean up the coordinator of the connection
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionClosed(com.obvelor.lisa.web.tcpproxy.ConnectionDetails)
   */
  public void connectionClosed(ConnectionDetails cnxn) {
    // Only the response side releases the coordinator, keyed by the opposite end, which pairs it
    // with the entry RequestHandler created.
    proxy.cleanupCoordinator(cnxn.getOtherEnd());
  }

  /**
   * Do nothing
   * 
   * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#stop()
   */
  public void stop() {
  }
}
