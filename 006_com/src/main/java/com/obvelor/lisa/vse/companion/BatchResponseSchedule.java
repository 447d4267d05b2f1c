/*
 * Declares the one operation a batch response schedule offers: supplying the next bucket.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

public interface BatchResponseSchedule {
	@NonNls public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
	public Bucket getNextBucket();		
}
