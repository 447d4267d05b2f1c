package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.LisaSessionCustomizer;

import javax.sql.DataSource;

/**
 * Custom session configurer that changes the default DataSource to the ACL one.
 */
public class AclSessionCustomizer extends LisaSessionCustomizer {

	@Override
	protected DataSource getDataSource() {
		return ConnectionPoolManager.getInstance().getAclDataSource();
	}
}
