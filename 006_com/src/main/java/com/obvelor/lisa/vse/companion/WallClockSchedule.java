package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class supports creating Schedules for "wall clock"-based Activity.
 * It will order the entries and never return the same entry more than once.
 * If configured for repeating daily, when it runs out of entries, it simply
 * starts over again at the top and increment dayOffset by one.
 */
public final class WallClockSchedule implements BatchResponseSchedule
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";
	private static final Logger log = LoggerFactory.getLogger(WallClockSchedule.class);

	private final DateTime startTime;
	private final String endTime;
	private final boolean sendAllAtOnce;
	private List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
	private int index = -1;
	private int dayOffset = 0;
	private final DateTimeProvider dateTimeProvider;
	private final ScheduleEntryBuckets scheduleEntryBuckets;
	private final boolean repeatDaily;
	private int initialIndex = -1;

	/*
	 * Constructor
	 */
	public WallClockSchedule(List<ScheduleEntry> entries, boolean repeatDaily, boolean sendAllAtOnce, String scheduleEndTime)
	{
		this(entries, repeatDaily, sendAllAtOnce, scheduleEndTime, new DefaultDateTimeProvider());
	}

	/*
	 * Constructor
	 */
	public WallClockSchedule(List<ScheduleEntry> entries, boolean repeatDaily, DateTimeProvider dateTimeProvider)
	{
		this(entries, repeatDaily, true, null, dateTimeProvider);
	}

	/*
	 * Constructor
	 */
	public WallClockSchedule(List<ScheduleEntry> entries, boolean repeatDaily, boolean sendAllAtOnce, String scheduleEndTime, DateTimeProvider dateTimeProvider)
	{
		this.repeatDaily = repeatDaily;
		this.sendAllAtOnce = sendAllAtOnce;
		initEntries(entries);
		this.dateTimeProvider = dateTimeProvider;
		this.scheduleEntryBuckets = new ScheduleEntryBuckets(dateTimeProvider);
		this.startTime = dateTimeProvider.now();
		this.endTime = scheduleEndTime;
		log.debug("entries {} startTime {} endTime {} sendAllAtOnce {}", entries.size(), startTime, scheduleEndTime, sendAllAtOnce);
	}

	private void initEntries(List<ScheduleEntry> entries)
	{
		this.entries.clear();
		// This sorts the caller's list in place by time of day before copying it.
		Collections.sort(entries);
		this.entries.addAll(entries);
	}

	/**
	 * @see com.obvelor.lisa.vse.companion.BatchResponseSchedule#getNextBucket()
	 */
	@Override
	public synchronized Bucket getNextBucket()
	{
		if(entries == null || entries.isEmpty())
		{
			log.warn("entries are null or empty");
			return Bucket.NULL;
		}

		// Pending buckets from the current entry are used up before the schedule moves to the next
		// entry.
		Bucket bucket = scheduleEntryBuckets.findAndRemoveNextBucket();
		if (bucket != null)
		{
			return bucket;
		}

		ScheduleEntry scheduleEntry = findNextUsableEntry();

		if (scheduleEntry == null)
		{
			return Bucket.NULL;
		}

		// A single-pass schedule records the first entry it used, so that wrapping back to it ends
		// the schedule.
		if (!repeatDaily)
		{
			rememberInitialIndex();
		}

		createBuckets(scheduleEntry);

		bucket = scheduleEntryBuckets.findAndRemoveNextBucket();

		return (bucket == null) ? Bucket.NULL : bucket;
	}

	/*
	 * Create the bucket(s) for the given schedule entry.
	 */
	private void createBuckets(ScheduleEntry scheduleEntry)
	{
		if (sendAllAtOnce)
		{
			scheduleEntryBuckets.createSendAllAtOnceBucket(scheduleEntry);
		}
		else
		{
			scheduleEntryBuckets.createSpreadResponseBuckets(scheduleEntry, calculateEndTime(scheduleEntry));
		}
	}

	/*
	 * Calculate the end time of the schedule entry.
	 */
	private DateTime calculateEndTime(ScheduleEntry scheduleEntry)
	{
		// The last entry spreads up to the schedule end time. With no schedule end time it
		// spreads up to the first entry of the next day.
		String endTime = (index == (entries.size() - 1)) ? this.endTime : entries.get(index + 1).getTimeOfDayAsString();

		if (endTime == null)
		{
			dayOffset++;
			DateTime nextDayTime = computeScheduledTime(entries.get(0).getTimeOfDayAsString());
			dayOffset--;
			return nextDayTime;
		}

		return computeScheduledTime(endTime);
	}

	/*
	 * Record the index of the first use so that we don't try to get this entry twice if we only have one pass.
	 */
	private void rememberInitialIndex()
	{
		if (initialIndex == -1)
		{
			initialIndex = this.index;
		}
	}

	/*
	 * Loop over the entries and find the next one that is in the future. If there
	 * isn't one then return null. Set the scheduled time of the entry that you found
	 * before returning it.
	 */
	private ScheduleEntry findNextUsableEntry()
	{
		DateTime scheduledTime = null;
		ScheduleEntry entry = null;
		do
		{
			// get the next entry
			entry = getNextEntry();

			// got it?
			if (entry != null)
			{
				// yes, then compute the scheduled time
				scheduledTime = computeScheduledTime(entry.getTimeOfDayAsString());
			}
			// stop when there is no entry or its scheduledTime is in the future

		}
		while ((entry != null) && (scheduledTime != null) && !(scheduledTime.isAfter(dateTimeProvider.now())));

		if (entry != null)
		{
			entry.setScheduledTime(scheduledTime);
		}

		return entry;
	}

	/*
	 * Get the next entry and check to see if we have exhausted the list. If we have, reset us back to the beginning of the list and increase the dayOffset by one.
	 */
	protected ScheduleEntry getNextEntry()
	{
		// When the index passes the end, it wraps to 0 and the day moves by one, so entries repeat
		// on following days.
		index++;
		if (index >= entries.size())
		{
			log.debug("Resetting index and incrementing dayOffset {} {} ", index, dayOffset);
			index = 0;
			dayOffset++;
		}

		// if we are not repeating daily and we have reached our
		// initial index, then tell them that we are done by
		// returning null.
		if (!repeatDaily && (index == initialIndex))
		{
			return null;
		}

		return entries.get(index);
	}

	/*
	 * Compute the scheduled time for the given hh:mm.
	 */
	private DateTime computeScheduledTime(String timeinHHMM)
	{
		// basic sanity check
		if (timeinHHMM == null)
		{
			return null;
		}

		DateTime scheduledTime = TimeUtil.getTodaysDateTimeFromString(timeinHHMM);
		// Times are placed on the construction date plus dayOffset, not on today's date.
		// Long-running schedules therefore keep moving forward by whole days.
		MutableDateTime mdt = new MutableDateTime(startTime);
		mdt.add(DurationFieldType.days(), dayOffset);
		mdt.setHourOfDay(scheduledTime.getHourOfDay());
		mdt.setMinuteOfHour(scheduledTime.getMinuteOfHour());
		mdt.setSecondOfMinute(0);
		mdt.setMillisOfSecond(0);
		return mdt.toDateTime();
	}
}
