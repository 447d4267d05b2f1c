/*
 * A scheduled time slot with a fixed capacity: add claims one place until the slot is full. NULL
 * is a shared far-future slot that can take practically unlimited items.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bucket class holds a scheduled time and how many items it can take
 * (its capacity).
 */
public class Bucket {

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
  private static final Logger log = LoggerFactory.getLogger(Bucket.class);
  /**
   * Scheduled 100 years after class loading, with capacity Long.MAX_VALUE, so add on it
   * practically never refuses.
   */
  public static final Bucket NULL = new Bucket(new DateTime().plusYears(100), Long.MAX_VALUE);

  private final DateTime scheduledTime;
  private final long capacity;
  private long count = 0;

  public Bucket(DateTime scheduledTime, long capacity) {
    this.scheduledTime = scheduledTime;
    this.capacity = capacity;
  }

  /**
   * Synchronized so concurrent callers cannot push count past capacity. For example, with capacity
   * 2, calls return true, true, then false.
   */
  public synchronized boolean add() {
    if (count >= capacity) {
      return false;
    }
    count++;
    return true;
  }

  public DateTime getScheduledTime() {
    return scheduledTime;
  }
}
