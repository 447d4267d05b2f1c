package com.obvelor.lisa.utils.db.safeguard;

import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.safeguard.enums.LisaModuleEnum;
import com.obvelor.lisa.utils.db.safeguard.impl.AclModuleDatabaseChecker;
import com.obvelor.lisa.utils.db.safeguard.impl.ReportingModuleDatabaseChecker;
import com.obvelor.lisa.utils.db.safeguard.impl.VseModuleDatabaseChecker;

import javax.sql.DataSource;

public class DatabaseCheckerFactory {

	/**
	 * This method implements Factory pattern for objects which checks whether
	 * database is empty or not for each of the LISA DevTest modules.
	 * 
	 * 
	 * @param module
	 *            type of the module which database is required
	 * @return concrete implementation of ModuleDatabaseChecker depending on the
	 *         parameter
	 * @throws InstantiationException
	 */
	public static ModuleDatabaseChecker getModuleDatabaseChecker(LisaModuleEnum module) throws InstantiationException {

		// Each call asks for the pool, so the first check creates that module's c3p0 pool.
		switch (module) {
		case REPORTING:
			DataSource reportingDataSource = ConnectionPoolManager.getInstance().getReportingDataSource();
			return new ReportingModuleDatabaseChecker(reportingDataSource);
		case ACL:
			DataSource aclDataSource = ConnectionPoolManager.getInstance().getAclDataSource();
			return new AclModuleDatabaseChecker(aclDataSource);
		case VSE:
			DataSource vseDataSource = ConnectionPoolManager.getInstance().getVseDataSource();
			return new VseModuleDatabaseChecker(vseDataSource);
		default:
			// Reached for enum values with no checker here; the caller turns this into an
			// UpgradeException.
			throw new InstantiationException();
		}

	}

}
