package com.obvelor.lisa;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Parameter;
import com.obvelor.util.license.ILicense;

import java.util.Enumeration;

/**
 * The features of the program that the licence held allows. Each feature is a term of the
 * licence; a feature is allowed only when the licence held (see {@link Environment#getLicense()})
 * has that term with the value "true". Without a licence no feature is allowed.
 */
public class FeatureMatrix {

	/** licence term names of the features */
	public static final String CONNECT_TO_SERVER = "ConnectToServer";
	public static final String VSE_BUNDLE = "VseBundle";
	public static final String TEST_SUITES = "TestSuites";
	public static final String VSE_LOAD = "VseDoLoad";
	public static final String LISA_INT = "LisaInt";
	public static final String PATHFINDER = "Pathfinder";
	public static final String REPORTING = "Reporting";
	public static final String CVS = "CVS";
	public static final String RUN_DOC = "RunDoc";
	public static final String SERVER = "BeAServer";
	public static final String ALERTS = "RaiseAlerts";
	public static final String EXTERNAL_METRICS = "ExternalMetrics";
	public static final String COORDINATOR = "Coordinator";

	private FeatureMatrix() {
	}

	/**
	 * @return whether the licence held has the term with the value true
	 */
	public static boolean isAllowed(String feature) {
		ILicense license = Environment.getLicense();
		if (license == null) {
			return false;
		}
		Enumeration<?> terms = license.allLicenseTerms();
		while (terms != null && terms.hasMoreElements()) {
			Object o = terms.nextElement();
			if (o instanceof Parameter) {
				Parameter p = (Parameter) o;
				if (feature.equals(p.getKey()) || feature.equals(p.getName())) {
					return Boolean.parseBoolean(p.getValue());
				}
			}
		}
		return false;
	}

	public static boolean canConnectToServer() {
		return isAllowed(CONNECT_TO_SERVER);
	}

	public static boolean hasVseBundle() {
		return isAllowed(VSE_BUNDLE);
	}

	public static boolean canTestSuites() {
		return isAllowed(TEST_SUITES);
	}

	public static boolean canVseDoLoad() {
		return isAllowed(VSE_LOAD);
	}

	public static boolean canLisaInt() {
		return isAllowed(LISA_INT);
	}

	public static boolean canPathfinder() {
		return isAllowed(PATHFINDER);
	}

	public static boolean canDoReporting() {
		return isAllowed(REPORTING);
	}

	public static boolean canDoCVS() {
		return isAllowed(CVS);
	}

	public static boolean canRunDoc() {
		return isAllowed(RUN_DOC);
	}

	public static boolean canBeAServer() {
		return isAllowed(SERVER);
	}

	public static boolean canRaiseAlerts() {
		return isAllowed(ALERTS);
	}

	public static boolean canExternalMetrics() {
		return isAllowed(EXTERNAL_METRICS);
	}

	public static boolean canDoCoordinator() {
		return isAllowed(COORDINATOR);
	}
}
