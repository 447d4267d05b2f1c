/*
 * Hands out buckets of the same size one period apart, starting from the base class's aligned
 * start time. A cursor moves forward on every call, and the base class decides when a schedule
 * that does not repeat daily is finished.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import org.joda.time.MutableDateTime;
import org.joda.time.ReadablePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedule that yields a bucket of the configured quantity once every period.
 */
public final class RecurringSchedule extends BaseRecurringSchedule implements BatchResponseSchedule {

	@NonNls
	public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$

	private static final Logger log = LoggerFactory.getLogger(RecurringSchedule.class);
	private final long quantity;
	private final ReadablePeriod period;
	/**
	 * Cursor that moves forward by one period on each getNextBucket call.
	 */
	private final MutableDateTime nextBucketTime;
	
	public RecurringSchedule(StartTimeBoundary startTimeBoundary, ReadablePeriod period, long quantity, boolean repeatDaily) {
		this(startTimeBoundary, period, quantity, repeatDaily, new DefaultDateTimeProvider());
	}

	public RecurringSchedule(StartTimeBoundary startTimeBoundary, ReadablePeriod period, long quantity, boolean repeatDaily, DateTimeProvider dateTimeProvider) {
		super(startTimeBoundary, repeatDaily, dateTimeProvider);
		this.period = period;
		this.quantity = quantity;
		// Copies startTime so that moving the cursor never changes the base class's start.
		this.nextBucketTime = new MutableDateTime(startTime);
	}

	@Override
	public Bucket getNextBucket() {
		// A quantity below one yields no buckets at all.
		if (quantity < 1) {
			return Bucket.NULL;
		}
		// The cursor moves forward before the bucket is built, so with a 10:00 start and PT60M the
		// buckets fall at 11:00, then 12:00, and so on.
		nextBucketTime.add(period);
		if (isNotRepeatDailyAndPastLastBatch(nextBucketTime.toDateTime())) {
			return Bucket.NULL;
		}
		// toDateTime takes an immutable snapshot, so later moves of the cursor do not shift this
		// bucket's time.
		return new Bucket(nextBucketTime.toDateTime(), quantity);
	}

	

}
