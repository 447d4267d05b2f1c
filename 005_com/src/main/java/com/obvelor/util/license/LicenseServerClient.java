package com.obvelor.util.license;

/**
 * Stand-in for the vendor's licence server, which cannot be reached from here: it always refuses.
 * No key, file, setting or date makes it grant a licence.
 */
public class LicenseServerClient {

	/**
	 * Asks the licence server for a licence for the given application.
	 *
	 * @throws LicenseException always: the licence server refuses.
	 */
	public ILicense requestLicense(String appName) throws LicenseException {
		throw new LicenseException("The licence server refused a licence for " + appName);
	}
}
