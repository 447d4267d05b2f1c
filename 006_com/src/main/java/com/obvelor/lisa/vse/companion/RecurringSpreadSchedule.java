package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.ReadablePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issues one-response buckets at even intervals after the start time. It stops with Bucket.NULL
 * once past the last batch, unless it repeats daily.
 */
public final class RecurringSpreadSchedule extends BaseRecurringSchedule implements BatchResponseSchedule
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";
	private static final Logger log = LoggerFactory.getLogger(RecurringSpreadSchedule.class);

	private final MutableDateTime nextBucketTime;
	private final Period interval;

	/**
	 * Constructor
	 * 
	 * @param startTimeBoundary
	 * @param repeatDaily
	 * @param overAPeriod
	 * @param quantity
	 */
	public RecurringSpreadSchedule(StartTimeBoundary startTimeBoundary, boolean repeatDaily, ReadablePeriod overAPeriod, long quantity)
	{
		this(startTimeBoundary, repeatDaily, overAPeriod, quantity, new DefaultDateTimeProvider());
	}

	/**
	 * Constructor
	 * 
	 * @param startTimeBoundary
	 * @param repeatDaily
	 * @param overAPeriod
	 * @param quantity
	 * @param dateTimeProvider
	 */
	public RecurringSpreadSchedule(StartTimeBoundary startTimeBoundary, boolean repeatDaily, ReadablePeriod overAPeriod, long quantity, DateTimeProvider dateTimeProvider)
	{
		super(startTimeBoundary, repeatDaily, dateTimeProvider);
		// Spreads the period evenly over quantity buckets; for example, 1 hour with quantity 4
		// gives 3,600,000 / 4 = 900,000 ms per bucket. Integer division drops the remainder, and a
		// quantity of zero throws ArithmeticException.
		this.interval = new Period(convertPeriodToMillis(overAPeriod) / quantity, PeriodType.millis());
		this.nextBucketTime = new MutableDateTime(this.startTime);
	}

	@Override
	public Bucket getNextBucket()
	{
		// The time advances before it is checked, so the first bucket falls one interval after
		// startTime and never on it.
		nextBucketTime.add(interval);
		if (isNotRepeatDailyAndPastLastBatch(nextBucketTime.toDateTime()))
		{
			return Bucket.NULL;
		}
		return new Bucket(nextBucketTime.toDateTime(), 1);
	}

	private long convertPeriodToMillis(ReadablePeriod overAPeriod)
	{
		// The hours and minutes fields are read and summed. A period given in seconds or days is
		// not converted by its own unit.
		return overAPeriod.get(DurationFieldType.hours()) * 60L * 60L * 1000L + overAPeriod.get(DurationFieldType.minutes()) * 60L * 1000L;
	}
}
