package com.obvelor.lisa.utils.db;

import javax.sql.DataSource;

/**
 * Custom session configurer that changes the default DataSource to the
 * dradiscache one.
 */
public class DradisCacheSessionCustomizer extends LisaSessionCustomizer {

	/**
	 * Use the dradiscacheDataSource.
	 */
	@Override
	protected DataSource getDataSource() {
		// Every call goes through getInstance, so a refreshed instance is picked up.
		return ConnectionPoolManager.getInstance().getDradisCacheDataSource();
	}
}
