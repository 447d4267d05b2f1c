package com.obvelor.lisa.utils.db;

import javax.sql.DataSource;

/**
 * Session customizer for dradis CIC cache.
 */
public class DradisCicCacheSessionCustomizer extends LisaSessionCustomizer {

	@Override
	protected DataSource getDataSource() {
		// May share a pool with another subsystem when lisadb.cic.poolName repeats its name.
		return ConnectionPoolManager.getInstance().getCicDataSource();
	}

}
