/*
 * Parses "HH:mm" times with one shared formatter and moves them onto today's date. For example,
 * "09:30" becomes today at 09:30:00.000 in the default time zone.
 */
package com.obvelor.lisa.vse.companion;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtil
{
	public static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm");

	public static DateTime getTodaysDateTimeFromString(String timeAsString)
	{
		DateTime dateTime = dateTimeFormatter.parseDateTime(timeAsString);
		// Starts from the current instant, so the date part is today and only the time fields are
		// replaced.
		MutableDateTime mdt = new MutableDateTime();
		mdt.setHourOfDay(dateTime.getHourOfDay());
		mdt.setMinuteOfHour(dateTime.getMinuteOfHour());
		mdt.setSecondOfMinute(0);
		mdt.setMillisOfSecond(0);

		return mdt.toDateTime();
	}

}
