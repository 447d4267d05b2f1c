/*
 * Binds the table-prefix checker to the ACL_ table prefix and labels it as the ACL module for its
 * datasource error message.
 */
package com.obvelor.lisa.utils.db.safeguard.impl;

import com.obvelor.lisa.utils.db.safeguard.enums.LisaModuleEnum;

import javax.sql.DataSource;

public class AclModuleDatabaseChecker extends TablePrefixModuleChecker {

	private static final String ACL_SCHEMA_TABLES_PREFIX = "ACL_";
	
	public AclModuleDatabaseChecker(DataSource dataSource) {		
		super(dataSource, ACL_SCHEMA_TABLES_PREFIX);
		this.databaseCheckerType = LisaModuleEnum.ACL;
	}
	
	
}
