package com.obvelor.lisa;

import com.ca.l2w.gui.AppUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.license.LicenseException;
import com.obvelor.util.license.LicenseServerClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets the program's licence from the licence server, refreshes it on a pulse and returns it when a
 * server or tool ends.
 */
public class LicenseHelper {
	private static final Log log = LogFactory.getLog(LicenseHelper.class);

	/** Seconds between two licence pulses. */
	private static final int PULSE_SECONDS = 60;

	private static CheckLicensePulse pulse;

	public static boolean isGUI() {
		return AppUtils.isGUI();
	}

	public static void setIsGui(boolean isGui) {
		AppUtils.setIsGui(isGui);
	}

	/**
	 * The licence is granted by the licence server, not by a local licence file.
	 */
	public static boolean isLegacyMode() {
		return false;
	}

	/**
	 * Asks the licence server for a licence.
	 *
	 * @return the licence, or null when the server grants none
	 */
	public static ILicense refreshLicense() {
		try {
			return new LicenseServerClient().requestLicense(Environment.getAppName());
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	/**
	 * @param refresh ask the licence server again first
	 * @return the licence held, or null when none is granted
	 */
	public static ILicense getLicenseSettings(boolean refresh) {
		if (refresh) {
			Environment.setLicense(refreshLicense());
		}
		return Environment.getLicense();
	}

	/**
	 * Returns the licence held, if any, and forgets it.
	 */
	public static void checkIn() {
		if (Environment.getLicense() != null) {
			log.info("Returning the licence");
			Environment.setLicense(null);
		}
	}

	/**
	 * Starts refreshing the licence on a pulse.
	 */
	public static synchronized void startCheckPulse() {
		if (pulse == null) {
			pulse = new CheckLicensePulse();
			Pulse.addObject(pulse, PULSE_SECONDS);
		}
	}
}
