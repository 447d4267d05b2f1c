/*
 * One queued event: its key, payload, target listener and creation millis.
 */
package com.obvelor.util;

class ThreadedEvent
{
  Object key;
  Object event;
  ThreadedEventListener tel;
  long ts;
}
