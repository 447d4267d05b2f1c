/*
 * Receives a connection's bytes in each direction, plus open, close and cleanup events.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

public interface Coordinator
{

  /**
   * DefaultCoordinator returns the given array unchanged.
   */
  public byte[] handleRequestData(byte[] data, int dataLength);

  public void requestConnectionOpened();

  public void requestConnectionClosed();

  public byte[] handleResponseData(byte[] data, int dataLength);

  public void responseConnectionOpened();

  public void responseConnectionClosed();

  public void cleanup();
}
