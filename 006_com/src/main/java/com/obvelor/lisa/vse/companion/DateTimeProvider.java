package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import org.joda.time.DateTime;

/**
 * The DateTimeProvider Interface helps to mock the value for 'now'.
 */
public interface DateTimeProvider {
	@NonNls
	public String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	/**
	 * Returns the current date and time used as 'now' by schedules.
	 */
	public DateTime now();
	
}
