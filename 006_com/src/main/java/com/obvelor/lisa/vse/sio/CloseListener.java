/*
 * Callback that is told which PortServer has closed.
 */
package com.obvelor.lisa.vse.sio;

public interface CloseListener {

  public void serverClosed(PortServer server);
  
}
