/*
 * Binds the table-prefix checker to tables named with the HST_ prefix and labels it as the
 * REPORTING module for its error messages.
 */
package com.obvelor.lisa.utils.db.safeguard.impl;

import com.obvelor.lisa.utils.db.safeguard.enums.LisaModuleEnum;

import javax.sql.DataSource;

public class ReportingModuleDatabaseChecker extends TablePrefixModuleChecker{
	
	private static final String REPORTING_SCHEMA_TABLES_PREFIX = "HST_";
	
	
	public ReportingModuleDatabaseChecker(DataSource dataSource) {		
		super(dataSource, REPORTING_SCHEMA_TABLES_PREFIX);
		this.databaseCheckerType = LisaModuleEnum.REPORTING;
	}

}
