/*
 * Accumulates byte chunks; DefaultCoordinator flushes one direction's pipe when the other sends.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

interface DataPipe
{

  public void flush();

  public void add(byte[] bytes, int dataLen);

  public boolean isEmpty();
}
