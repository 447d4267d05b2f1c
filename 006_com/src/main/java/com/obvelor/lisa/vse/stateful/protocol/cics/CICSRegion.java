package com.obvelor.lisa.vse.stateful.protocol.cics;

/**
 * Regions are equal when their sysId is equal; job name and app ID play no part.
 */
final class CICSRegion {
	private final String sysId;
	private final String jobName;
	private final String appId;

	/**
	 * @param sysId of the region, which identifies it
	 * @param jobName of the region
	 * @param appId of the region
	 */
	CICSRegion(String sysId, String jobName, String appId) {
		this.sysId = sysId;
		this.jobName = jobName;
		this.appId = appId;
	}

	String getSysId() {
		return sysId;
	}

	String getJobName() {
		return jobName;
	}

	String getAppId() {
		return appId;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof CICSRegion) {
			// sysId must not be null, or equals and hashCode throw.
			return sysId.equals(((CICSRegion) object).sysId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return sysId.hashCode();
	}

	@Override
	public String toString() {
		return getJobName();
	}
}
