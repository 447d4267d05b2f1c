/*
 * Throttles license refreshes: pulse returns early until the stored next-refresh time has passed,
 * then installs a refreshed license into Environment and schedules the next one. The constructor
 * schedules the first refresh one interval ahead, so no refresh happens at construction.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

class CheckLicensePulse implements PulseCallback {
	private static Logger liclog = Logger.getLogger("laf");
	private Calendar nextRefreshDate = null;
	private static final int CHECK_LICENSE_REFRESH_INTERVAL_IN_MINUTES = 60;
	private static final String LAF_LICENSE_REFRESH_INTERVAL_MINUTES = "laf.license.refresh.interval.minutes";

	/**
	 * The constructor for the check license pulse
	 */
	public CheckLicensePulse() {
		updateNextRefreshDate();
	}

	/**
	 * Calculates and updates the next refresh date
	 */
	private void updateNextRefreshDate() {
		nextRefreshDate = Calendar.getInstance();
		// The property is read again each time a refresh is scheduled, so a changed value takes
		// effect only after the next refresh; 60 is passed as the default.
		int refreshIntervalMinutes = StrUtil.safeIntValue(StrUtil.trimBoth(System.getProperty(LAF_LICENSE_REFRESH_INTERVAL_MINUTES)), CHECK_LICENSE_REFRESH_INTERVAL_IN_MINUTES);
		nextRefreshDate.add(Calendar.MINUTE, refreshIntervalMinutes);
	}

	@Override
	public void pulse() {
	    if (liclog.isDebugEnabled()) {
	        liclog.debug("Calling iTKO License Server Pulse...");
	    }
		if (nextRefreshDate.getTimeInMillis() > System.currentTimeMillis()) {
	        if (liclog.isDebugEnabled()) {
			    liclog.debug("Not time to refresh license yet " + new Date());
	        }
			return;
		}

		Environment.setLicense(LicenseHelper.refreshLicense());
		
		// Rescheduling happens only after a refresh, and the next interval is measured from the
		// current time.
		updateNextRefreshDate();
	}

}
