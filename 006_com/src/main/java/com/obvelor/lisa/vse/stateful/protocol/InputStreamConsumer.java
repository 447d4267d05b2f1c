/*
 * Consumes a pair of input streams between a start call and a finish call.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamConsumer
{
  
  void start();

  void processInputStreams(InputStream is1, InputStream is2) throws IOException;
  
  void finish();
  
}
