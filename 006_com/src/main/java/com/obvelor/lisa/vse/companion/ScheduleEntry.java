/*
 * Holds one schedule line, an "HH:mm" time of day with a number of responses, plus the concrete
 * DateTime a scheduler assigns to it. Entries are read from and written to XML as a scheduleEntry
 * element with time and numberOfResponses attributes, and they sort by time of day.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.w3c.dom.Element;

/*
 * This entry holds the scheduled time along with responseSize for that TimeOfDay.
 */
public class ScheduleEntry implements Comparable<ScheduleEntry>
{
	public ScheduleEntry()
	{
	}

	public ScheduleEntry(String timeOfDay, long size)
	{
		this.startTime = timeOfDay;
		this.size = size;
	}

	/**
	 * The "HH:mm" text as configured. Equality, hashing and ordering all use this string, not
	 * scheduledTime.
	 */
	private String startTime;
	private long size;
	private static final String SIZE = "numberOfResponses";
	private static final String TIMESTAMP = "time";
	final static String SCHEDULE = "scheduleEntry";

	/**
	 * Set from outside once the entry is placed on a real date. It is ignored by equals, hashCode
	 * and compareTo.
	 */
	private DateTime scheduledTime;

	/**
	 * @return the timeOfDay
	 */
	public String getTimeOfDayAsString()
	{
		return startTime;
	}

	/**
	 * @param timeOfDay
	 *            the timeOfDay to set
	 */
	public void setTimeOfDay(String timeOfDay)
	{
		this.startTime = timeOfDay;
	}

	/**
	 * scheduledTime is the actual time the threads are scheduled to execute.
	 * 
	 * @param scheduledTime
	 */
	public void setScheduledTime(DateTime scheduledTime)
	{
		this.scheduledTime = scheduledTime;
	}

	/**
	 * @return the actual time the threads are scheduled to execute
	 */
	public DateTime getScheduledTime()
	{
		return scheduledTime;
	}

	/**
	 * @return the size
	 */
	public synchronized long getSize()
	{
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public synchronized void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * The string is valid when the shared "HH:mm" formatter parses it without throwing
	 * IllegalArgumentException. For example, "09:30" is valid and "9.30" is not.
	 */
	public static boolean isValidTimeString(String candidateString)
	{
		boolean valid = true;

		try
		{
			TimeUtil.dateTimeFormatter.parseDateTime(candidateString);
		}
		catch (IllegalArgumentException iae)
		{
			valid = false;
		}

		return valid;
	}

	public void writeSubXML(PrintWriter out)
	{
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put(TIMESTAMP, getTimeOfDayAsString());
		attrs.put(SIZE, String.valueOf(size));
		XMLUtils.streamOpenTag(out, SCHEDULE, attrs, false);
	}

	public void initialize(Element element)
	{
		setTimeOfDay(element.getAttribute(TIMESTAMP));
		// Long.valueOf throws NumberFormatException if the attribute is missing or not numeric,
		// and the time attribute is not checked here.
		setSize(Long.valueOf(element.getAttribute(SIZE)));
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit size into an int by XORing its high and low halves, in the same way as
		// Long.hashCode.
		result = prime * result + (int) (size ^ (size >>> 32));
		result = prime * result + ((getTimeOfDayAsString() == null) ? 0 : getTimeOfDayAsString().hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScheduleEntry other = (ScheduleEntry) obj;
		if (size != other.size)
			return false;
		if (null == getTimeOfDayAsString())
		{
			if (other.getTimeOfDayAsString() != null)
				return false;
		}
		else if (!getTimeOfDayAsString().equals(other.getTimeOfDayAsString()))
			return false;
		return true;
	}

	@Override
	public int compareTo(ScheduleEntry otherEntry)
	{
		// Both times are placed on today's date, so only hour and minute decide the order. Size is
		// ignored, so entries with equal times compare as 0 even when equals is false. An
		// unparsable time throws IllegalArgumentException.
		return TimeUtil.getTodaysDateTimeFromString(getTimeOfDayAsString()).compareTo(TimeUtil.getTodaysDateTimeFromString(otherEntry.getTimeOfDayAsString()));
	}
}
