/*
 * Builds a BatchResponseSchedule. A caller can first inject the DateTimeProvider that the schedule
 * will use as its clock.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

public interface ScheduleFactory
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	public BatchResponseSchedule build();
	
	public void setDateTimeProvider(DateTimeProvider instance);
}
