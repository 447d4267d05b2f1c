package com.obvelor.lisa.vse.companion;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/*
 * This class is responsible for knowing where to hold buckets.
 * 1) It knows how to create buckets for a given Schedule Entry.
 * 2) It knows where to store these buckets and to return the next one.
 */
public final class ScheduleEntryBuckets
{

	private List<Bucket> buckets;
	private DateTimeProvider dateTimeProvider;

	/*
	 * Constructor
	 */
	public ScheduleEntryBuckets(DateTimeProvider dateTimeProvider)
	{
		this.buckets = new ArrayList<Bucket>();
		this.dateTimeProvider = dateTimeProvider;
	}

	/*
	 * (non-Javadoc)
	 * Create the bucket with the given schedule entry.
	 */
	public final void createSendAllAtOnceBucket(ScheduleEntry scheduleEntry)
	{
		this.buckets.add(new Bucket(scheduleEntry.getScheduledTime(), scheduleEntry.getSize()));
	}

	/*
	 * 
	 * (non-Javadoc)
	 * Create all buckets and add them to the buckets List for the given schedule entry.
	 */
	public final void createSpreadResponseBuckets(ScheduleEntry scheduleEntry, DateTime entryEndTime)
	{
		Duration durationOfScheduleEntry;
		Duration threadIntervalDuration;

		if (scheduleEntry.getSize() <= 0)
		{
			return;
		}

		// A null end time makes Duration measure up to the current time, so the spread then ends
		// at now.
		durationOfScheduleEntry = new Duration(scheduleEntry.getScheduledTime(), entryEndTime);

		// divide that duration by the size of this batch
		threadIntervalDuration = new Duration(durationOfScheduleEntry.getMillis() / scheduleEntry.getSize());

		// for each thread in the batch (size of the schedule entry)
		for (int bucketCount = 0; bucketCount < scheduleEntry.getSize(); bucketCount++)
		{
			// add that duration to the start time of the schedule entry and add the created thread to the bucket
			Duration offset = new Duration(bucketCount * threadIntervalDuration.getMillis());
			DateTime goTime = scheduleEntry.getScheduledTime().plus(offset);
			buckets.add(new Bucket(goTime, 1));
		}
	}

	/*
	 * Loop over the buckets that have been created. If the bucket is in the past, just remove it. Otherwise, take the bucket out and return it.
	 * If there are no buckets, then return null.
	 */
	public Bucket findAndRemoveNextBucket()
	{
		while (buckets.size() > 0)
		{
			Bucket bucket = buckets.remove(0);
			// Buckets at or before the current time are dropped silently, so late callers skip
			// missed sends instead of bursting them.
			if (bucket.getScheduledTime().isAfter(dateTimeProvider.now()))
			{
				return bucket;
			}
		}
		return null;
	}

}
