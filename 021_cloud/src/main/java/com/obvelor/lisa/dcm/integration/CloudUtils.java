package com.obvelor.lisa.dcm.integration;

/**
 * Shared settings of the dynamic cloud labs (DCM): how long to wait for a cloud lab, for LISA on a
 * new system and before bringing down extension labs, and the system property that carries the
 * staging lab key to a spun-up system.
 */
public class CloudUtils {

	/** Seconds to wait for a cloud provider to bring a lab up. */
	public static final int SECS_TO_WAIT = 600;

	/** Seconds to wait for LISA to answer on a spun-up system. */
	public static final int SECS_TO_WAIT_FOR_LISA = 300;

	/** Seconds to wait after a run before the extension labs are brought down. */
	public static final int SECS_TO_WAIT_FOR_SHUTDOWN = 60;

	/** The system property (set on a spun-up system) that holds the key of the lab it was staged for. */
	public static final String DCM_STAGING_LAB_KEY = "lisa.dcm.staging.lab.key";

	private CloudUtils() {
	}
}
