package com.obvelor.lisa.remote.utils;

import java.util.HashMap;

/**
 * LongMap.  Doesn't really do much.
 *
 */
public class LongMap extends HashMap {
	
  /**
   * count.  increments a count for the desired key
   * @param key
   */
  public synchronized void count(Object key) {
    // The value is cast to Long, so any non-Long already stored under the key throws
    // ClassCastException.
    Long prev = (Long)get(key);
    if (prev == null) {
      prev = new Long(0);
    }
    // prev.longValue() keeps the full long range of the count.
    put(key, new Long(prev.longValue() + 1));
  }

  /**
   * get the total count for a key
   * 
   * @param key
   * @return Value
   */
  public synchronized long getCount(Object key) {
    Long cnt = (Long)get(key);
    // An absent key reads as 0.
    return cnt != null ? cnt.longValue() : 0;
  }
}
