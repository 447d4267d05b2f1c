/*
 * Binds the table-prefix checker to tables whose names begin with VSE_ and labels it as the VSE
 * module, using the datasource it is given.
 */
package com.obvelor.lisa.utils.db.safeguard.impl;

import com.obvelor.lisa.utils.db.safeguard.enums.LisaModuleEnum;

import javax.sql.DataSource;

public class VseModuleDatabaseChecker extends TablePrefixModuleChecker {
	
	private static final String VSE_SCEHMA_TABLES_PREFIX = "VSE_";
	
	public VseModuleDatabaseChecker(DataSource vseDataSource) {
		super(vseDataSource, VSE_SCEHMA_TABLES_PREFIX);
		this.databaseCheckerType = LisaModuleEnum.VSE;
	}
	
	
}
