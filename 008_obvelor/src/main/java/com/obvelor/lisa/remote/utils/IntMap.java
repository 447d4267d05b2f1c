/*
 * HashMap of per-key counters: count adds one to the key's Integer, starting from 0, and getCount
 * gives 0 for a key never counted.
 */
package com.obvelor.lisa.remote.utils;

import java.util.HashMap;

public class IntMap extends HashMap {
  public synchronized void count(Object key) {
    Integer prev = (Integer) get(key);
    if (prev == null)
      prev = new Integer(0);
    put(key, new Integer(prev.intValue() + 1));
  }

  public synchronized int getCount(Object key) {
    Integer cnt = (Integer) get(key);
    return cnt != null ? cnt.intValue() : 0;
  }
}
