/*
 * Schedule that never offers a usable slot: every getNextBucket call returns the shared far-future
 * Bucket.NULL, and INSTANCE provides one reusable object.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullSchedule implements BatchResponseSchedule {
	
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	private static final Logger log = LoggerFactory
			.getLogger(NullSchedule.class);

	public static final BatchResponseSchedule INSTANCE = new NullSchedule();

	public NullSchedule() {

	}

	@Override
	public Bucket getNextBucket() {
		return Bucket.NULL;

	}

}
