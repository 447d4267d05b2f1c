package com.obvelor.util;

import java.time.Instant;

/**
 * An instant in milliseconds since the epoch; its text form is ISO-8601 in UTC.
 */
public final class DateTime {

	private final long value;

	public DateTime(long value) {
		this.value = value;
	}

	public static DateTime now() {
		return new DateTime(System.currentTimeMillis());
	}

	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return Instant.ofEpochMilli(value).toString();
	}
}
