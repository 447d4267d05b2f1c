package com.obvelor.lisa.utils.db.safeguard;

import com.obvelor.lisa.exception.DataSourceException;
import com.obvelor.lisa.exception.UpgradeException;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.VersionString;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.safeguard.enums.LisaModuleEnum;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseSafeGuard {

	private Boolean safeGuardsEnabled;
	private static final String LISA_VERSION_NUMBER = "lisa.version.number";
	private static final String SQL_GET_LISA_VERSION = "select LISA_VERSION from PREF_LISA_VERSION";
	private static Logger logger = LoggerFactory.getLogger(DatabaseSafeGuard.class);

	// Lowest Lisa version from which we can upgrade Lisa completely manually
	private static final VersionString LISA_LOWEST_UPGRADABLE_VERSION = new VersionString("8.5.0");
	// Version used when running Lisa from source code
	private static final VersionString LISA_DEV_VERSION = new VersionString("0.0.0");

	public DatabaseSafeGuard(Boolean safeguardsEnabled) {
		this.safeGuardsEnabled = safeguardsEnabled;
	}

	/**
	 * Checks every module database and, if safeguards are enabled and some
	 * database was already populated, whether a migration is possible.
	 * 
	 * @throws UpgradeException
	 *             - when it is not possible to upgrade Lisa DevTest to the
	 *             current version
	 */
	public void checkIfDatabaseCanBeChanged() throws UpgradeException {
		logger.info("Checking if any database structure changes need to be done.");
		// Stays true only if every module reports an empty database.
		Boolean allSchemasEmpty = true;
		for (LisaModuleEnum module : LisaModuleEnum.values()) {
			ModuleDatabaseChecker checker = null;
			try {
				checker = DatabaseCheckerFactory.getModuleDatabaseChecker(module);
			} catch (InstantiationException e) {
				throw new UpgradeException(
						"Cannot instantiate database checker object for " + module, e);
			}
			try {
				// An empty schema must be writable now because it will be initialized; a populated
				// one is left to the migration check.
				if (checker.isModuleDatabaseEmpty()) {
					if (!checker.isDatabaseModifiable()) {
						logger.error("Cannot execute DDLs for module " + checker.getDatabaseCheckerType());
						throw new UpgradeException("Database initialization is not possible in module "
								+ checker.getDatabaseCheckerType() + ". Not enough permissions for current db user.");
					}
				} else {
					logger.info("No database structure changes required in module " + checker.getDatabaseCheckerType());
					allSchemasEmpty = false;
				}
			} catch (DataSourceException | SQLException e) {
				throw new UpgradeException(
						"An error occured during the check of the module  " + checker.getDatabaseCheckerType(), e);
			}
		}
		// if database was previously populated
		if (!allSchemasEmpty && safeGuardsEnabled) {
			checkIfMigrationIsPossible();
		}
	}

	/**
	 * This check handles scenario where Lisa is upgraded and current version is
	 * set to newer than version installed in database.
	 * 
	 * @throws UpgradeException
	 *             - when it is not possible to perform db migration
	 */
	private void checkIfMigrationIsPossible() throws UpgradeException {
		VersionString currentLisaVersion = getCurrentLisaVersion();
		VersionString dbLisaVersion = getDBLisaVersion();

		// Only an older database version triggers the writability check; equal or newer versions
		// pass untouched.
		if (!dbLisaVersion.equals(currentLisaVersion) && dbLisaVersion.compareTo(currentLisaVersion) < 0) {
			// Upgrade scenario
			logger.info("Upgrading previous DevTest version " + dbLisaVersion + " to " + currentLisaVersion.getVersion());
			logger.info("Checking if upgrade will be possible");
			checkIfAllDatabasesAreWritable();
		}
	}

	/**
	 * Methods takes all DataSources used by Lisa DevTest and checks
	 * if there are enough permissions for DDL statements.
	 * 
	 * @throws UpgradeException
	 *             when it is not possible to upgrade Lisa DevTest due to
	 *             insufficient privileges
	 */
	private void checkIfAllDatabasesAreWritable() throws UpgradeException {
		for (LisaModuleEnum module : LisaModuleEnum.values()) {
			try {
				ModuleDatabaseChecker checker = DatabaseCheckerFactory.getModuleDatabaseChecker(module);
				if (checker.isDatabaseModifiable()) {
					logger.info("User permissions checked for " + checker.getDatabaseCheckerType()
							+ " module, db user has enough permissions.");
				} else {
					logger.error("DDLs cannot be executed in this module " + checker.getDatabaseCheckerType()
							+ " database user does not have sufficient permissions.");
					throw new UpgradeException("Database initialization is not possible in module "
							+ checker.getDatabaseCheckerType()
							+ ". Not enough db permissions to execute DDL statements.");
				}
			} catch (DataSourceException | SQLException | InstantiationException e) {
				throw new UpgradeException("Cannot perform upgrade. Db user does not have enough permissions to modify database.", e);
			}
		}
	}

	/**
	 * Methods reads Lisa version stored in database and returns it as an
	 * instance of {@link VersionString}.
	 * 
	 * @return string representation of Lisa version from db
	 * @throws UpgradeException
	 *             when version is not stored in database or database was not
	 *             available
	 */
	public VersionString getDBLisaVersion() throws UpgradeException {
		String lisaDbVersion = null;
		// The stored version is read from the ACL pool only.
		try (Connection aclDataSourceConnection = ConnectionPoolManager.getInstance().getAclDataSource().getConnection();
				Statement statement = aclDataSourceConnection.createStatement();
				ResultSet rs = statement.executeQuery(SQL_GET_LISA_VERSION);) {
			if (rs.next()) {
				lisaDbVersion = rs.getString(1);
			}
			// Both an empty result and a NULL column value end here.
			if (lisaDbVersion == null) {
				throw new UpgradeException("Cannot load DevTest version from Database.");
			}
			return new VersionString(lisaDbVersion);

		} catch (SQLException e) {
			// Any SQL failure, including a missing table, is reported as a pre-8.5.0 installation.
			throw new UpgradeException(
					"Cannot determine previously installed DevTest version. You are running version older than 8.5.0",
					e);
		}
	}

	/**
	 * Methds returns an instance of {@link VersionString} which represents
	 * Lisa's version found in Environment.
	 * 
	 * @return Lisa directory's version
	 * @throws UpgradeException
	 *             when current Lisa version cannot be found
	 */
	public VersionString getCurrentLisaVersion() throws UpgradeException {

		// The empty default turns a missing property into the exception below.
		String lisaVersion = Environment.getProperty(LISA_VERSION_NUMBER, "");
		if (lisaVersion != null && !lisaVersion.isEmpty()) {
			return new VersionString(lisaVersion);
		} else {
			throw new UpgradeException("Cannot determine Lisa Version");
		}
	}

}
