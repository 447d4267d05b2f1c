package com.obvelor.lisa.utils.db.safeguard.enums;

/**
 * Enum containing types of Lisa modules.<br>
 * Each one of the modules may have a DataSource associated with it, and a ModuleDatabaseChecker implementation.<br>
 * <span style="color:red;font-weight:bold;">DO NOT CHANGE THE ORDER OF THESE!</span>
 *
 */
public enum LisaModuleEnum {
	/**
	 * Lisa Reporting Module. Its tables have prefix <code>HST_</code>
	 */
	REPORTING,
	
	/**
	 * Lisa Access Control List. Its tables have prefix <code>ACL_</code>
	 */
	ACL,
	
	/**
	 * Lisa Virtual Service Environments. Its tables have prefix <code>VSE_</code>
	 */
	VSE
}
