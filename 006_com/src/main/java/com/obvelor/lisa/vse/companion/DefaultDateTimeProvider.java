/*
 * Supplies the real current time: each now() call returns a new Joda DateTime for the system clock
 * in the default time zone.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultDateTimeProvider implements DateTimeProvider {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	private static final Logger log = LoggerFactory.getLogger(DefaultDateTimeProvider.class);
	@Override
	public DateTime now() {
		return new DateTime();
	}
}
