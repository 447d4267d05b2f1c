package com.obvelor.lisa.mobile.testdroid.impl;

import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSourceFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Implementation of a source factory that keeps a most-recently-used pool of sources
 *
 *
 */
public class TestdroidHandsetSourceFactoryImpl implements TestdroidHandsetSourceFactory {

  /** the size of the pool */
  private static final int MAX = 10;

  /** the source pool */
  private Deque<TestdroidHandsetSource> pool = new LinkedList<TestdroidHandsetSource>();

  /** @see com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSourceFactory#create(java.lang.String, java.lang.String, java.lang.String) */
  @Override
  public synchronized TestdroidHandsetSource create(String hostName, String userName, String password) {
    // Credentials are compared exactly, with no trimming, so a value with extra spaces gets a new
    // source and therefore an empty cache.
    TestdroidHandsetSource source = null;
    for (TestdroidHandsetSource s : pool) {
      if (StringUtils.equal(hostName, s.getHostName()) && //
          StringUtils.equal(userName, s.getUserName()) && //
          StringUtils.equal(password, s.getPassword())) {
        source = s;
        break;
      }
    }
    if (source == null) {
      source = new TestdroidHandsetSourceImpl(hostName, userName, password);
    } else {
      // A found source is removed and then put back at the head, so the pool stays ordered from
      // most to least recently used.
      pool.remove(source);
    }
    // Trims from the tail, the least recently used, so the pool never holds more than MAX, here
    // 10, sources after the add.
    while (pool.size() >= MAX) {
      pool.removeLast();
    }
    pool.addFirst(source);
    return source;
  }

  /**
   * Normalizes text, never allows null to be returned
   *
   * @param value
   *
   * @return String
   */
  protected String normalize(String value) {
    // Maps null to "" and trims surrounding spaces.
    return (value == null ? "" : value.trim());
  }

}
