package com.obvelor.lisa.acl.standards.permissions.shared;

/**
 * Enumeration of the ITKO defined numeric limits, each with a name and a limit value.
 */
public enum ITKOActivityNumericLimit implements IActivityNumericLimit {

	MAX_VIRTUAL_USERS_ALLOCATED("Maximum number of  virtual users allocated",-1, "autogen.acl.standards.permissions.shared.ITKOActivityNumericLimit.str.1"),
    MAX_REPORTS_ALLOWED("Maximum number  of reports allowed", -1, "autogen.acl.standards.permissions.shared.ITKOActivityNumericLimit.str.2"),
    MAX_REPORT_AGE("Maximum report age in days", -1, "autogen.acl.standards.permissions.shared.ITKOActivityNumericLimit.str.3"),
    MAX_MONITORS_IN_CVS("Maximum number of monitors in CVS", -1, "autogen.acl.standards.permissions.shared.ITKOActivityNumericLimit.str.4"),
    MAX_TESTS_STAGED("Maximum number of tests staged", -1, "autogen.acl.standards.permissions.shared.ITKOActivityNumericLimit.str.5"),
    MAX_SUITES_STAGED("Maximum number of suites staged", -1, "autogen.acl.standards.permissions.shared.ITKOActivityNumericLimit.str.6"),
	;
	
	private String name;
	/**
	 * Not final, yet no setter exists, so the value stays the one given at construction.
	 */
	private int limit;
	private String i18nActivityName;

	/**
	 * 
	 * @param sName name of the limit 
	 * @param sLimit integer value of the limit
	 */
	ITKOActivityNumericLimit(String sName, int sLimit, String i18nActivityName) {
		name = sName;
		limit = sLimit;
		this.i18nActivityName = i18nActivityName;
	}
	
	/**
	 * get the name of this limit 
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	/**
	 * get the maximum number allowed
	 */
	public int getLimit() {
		return limit;
	}

	public String getI18nActivityName() {
		return i18nActivityName;
	}
	
}
