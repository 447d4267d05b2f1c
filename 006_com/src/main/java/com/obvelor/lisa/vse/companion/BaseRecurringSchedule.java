/*
 * Fixes a schedule's start time from an injected clock, rounded up to a chosen boundary, and sets
 * an end point exactly one day later. The protected fields and the check method let subclasses
 * decide when a non-repeating schedule has passed that day.
 */
package com.obvelor.lisa.vse.companion;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base schedule 
 *
 */
public class BaseRecurringSchedule {	

	private static final Logger log = LoggerFactory.getLogger(BaseRecurringSchedule.class);

	/**
	 * Boundary to which the schedule start time is rounded up.
	 */
	public enum StartTimeBoundary {
		IMMEDIATE,
		QUARTER_HOUR,
		HALF_HOUR,
		HOUR
	}

	private final DateTimeProvider provider;
	private final StartTimeBoundary boundary;
	private final boolean repeatDaily; 
	protected final DateTime startTime;
	protected final DateTime timeToEndIfLooped;

	protected BaseRecurringSchedule(StartTimeBoundary boundary, boolean repeatDaily, DateTimeProvider dateTimeProvider) {
		this.repeatDaily = repeatDaily;						  
		this.boundary = boundary;					
		this.provider = dateTimeProvider;
		// Must run after boundary and provider are assigned, since calculateStartTime reads both;
		// the one-day end point is then derived from the result.
		this.startTime = calculateStartTime();
		this.timeToEndIfLooped = startTime.plusDays(1);			
	}

	protected boolean isNotRepeatDailyAndPastLastBatch(DateTime nextBucketTime) {
		// True only when daily repetition is off and the time is strictly later than start plus
		// one day; a time exactly at that point still counts as within.
		return (!repeatDaily && nextBucketTime.isAfter(this.timeToEndIfLooped));
	}

	private DateTime calculateStartTime() {		
		// Create a result to operate on
		MutableDateTime result = new MutableDateTime(provider.now());
		int minutes = provider.now().getMinuteOfHour();

		// If this is Immediate then there is no need to go further
		if (boundary == StartTimeBoundary.IMMEDIATE) {
			return provider.now();
		}
		// Seconds and milliseconds are cleared for every rounded boundary, so a time already on a
		// boundary keeps its minute but loses its seconds: 10:30:20 becomes 10:30:00.000.
		result.setSecondOfMinute(0);
		result.setMillisOfSecond(0);

		if (boundary == StartTimeBoundary.QUARTER_HOUR) {    		
			// Rounds up to the next quarter. For example, 10:07 becomes 10:15 and 10:52 becomes
			// 11:00, the last through the hour rollover.
			if (minutes != 0 && minutes != 15 && minutes != 30 && minutes != 45) {    			
				if (minutes < 15) {
					result.setMinuteOfHour(15);    				
				} else if (minutes < 30) {
					result.setMinuteOfHour(30);    				
				} else if (minutes < 45) {
					result.setMinuteOfHour(45);    				
				} else {
					result.setMinuteOfHour(0);
					result.addHours(1);
				}
			}
			return result.toDateTime();
		} else if (boundary == StartTimeBoundary.HALF_HOUR) {
			if (minutes != 0 && minutes != 30) {
				// 10:12 becomes 10:30, and 10:31 becomes 11:00.
				if (minutes < 30) {
					result.setMinuteOfHour(30);
				} else {
					result.setMinuteOfHour(0);
					result.addHours(1);
				}
			}
			return result.toDateTime();
		} else if (boundary == StartTimeBoundary.HOUR) {
			if (minutes != 0) {    			
				result.setMinuteOfHour(0);
				result.addHours(1);    				
			}
			return result.toDateTime();
		}      

		// Reached only when boundary is null; the current time is then returned without rounding.
		return provider.now();
	}
}
