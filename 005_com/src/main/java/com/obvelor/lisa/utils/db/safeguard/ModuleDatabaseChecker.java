package com.obvelor.lisa.utils.db.safeguard;

import com.obvelor.lisa.exception.DataSourceException;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.utils.db.safeguard.enums.LisaModuleEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ModuleDatabaseChecker {

	protected LisaModuleEnum databaseCheckerType;
	protected DataSource dataSource;
	private static Logger logger = LoggerFactory.getLogger(ModuleDatabaseChecker.class);

	/**
	 * Returns true if the database is empty, otherwise returns false.
	 * 
	 * @return boolean value based on if the database is empty or not.
	 * @throws DataSourceException
	 * @throws SQLException
	 */
	public abstract boolean isModuleDatabaseEmpty() throws DataSourceException, SQLException;

	/**
	 * DB Checker type is represented by enum. This method allows to identify
	 * which module is been checked.
	 * 
	 * @return db checker's type represented by enum
	 */
	public LisaModuleEnum getDatabaseCheckerType() {
		return databaseCheckerType;
	}

	/**
	 * Runs checks to verify user has enough permissions to perform DDL changes
	 * requested when upgrading db structure.
	 * 
	 * @return true if user has enough permissions to modify the database
	 * @throws SQLException
	 * @throws DataSourceException
	 *             when no data source is configured
	 */
	public boolean isDatabaseModifiable() throws DataSourceException, SQLException {
		if (dataSource != null) {
			// The connection is closed by checkDBUserPermissions.
			return checkDBUserPermissions(dataSource.getConnection());
		} else {
			throw new DataSourceException(
					"Module " + this.databaseCheckerType + " does not have datasource properly configured.");
		}
	}

	/**
	 * Checks user provided in database pools configuration has enough
	 * privileges. Method runs check on DDL and DMl capabilities of the db
	 * account.
	 * 
	 * @param connection
	 *            to db searched, uses transaction - always rolls back
	 * @return true if user has enough permissions to run DDL and DML statements
	 */
	private boolean checkDBUserPermissions(Connection connection) {

		String dialect = PersistManager.getDialect();
		// Include procedures tests if this is db2 or mysql
		boolean testProcedure = "db2".equals(dialect) || "mysql".equals(dialect);

		String tempTable = "LISA_TEMP_TABLE1__";
		String tempView = "V_LISA_TEMP_TABLE1__";
		String tempProcedure = "PROC_TEMPCHECK__";

		String createTable = "CREATE TABLE LISA_TEMP_TABLE1__ (COL1 varchar(10) not null, COL2 varchar(10))";
		String alterTable = "ALTER TABLE LISA_TEMP_TABLE1__ ADD constraint PK_LISA_TEMP_TABLE1__ primary key (COL1)";
		String createIndex = "CREATE INDEX IX_LISA_TEMP_TABLE1__ ON LISA_TEMP_TABLE1__ (COL2)";
		String createView = "CREATE VIEW V_LISA_TEMP_TABLE1__ AS SELECT * FROM LISA_TEMP_TABLE1__";
		String dropTable = "DROP TABLE LISA_TEMP_TABLE1__";
		String dropView = "DROP VIEW V_LISA_TEMP_TABLE1__";
		String selectTable = "SELECT * FROM LISA_TEMP_TABLE1__";
		String insertTable = "INSERT INTO LISA_TEMP_TABLE1__ VALUES ('A', 'B')";
		String updateTable = "UPDATE LISA_TEMP_TABLE1__ SET COL2 = 'C'";
		String deleteTable = "DELETE FROM LISA_TEMP_TABLE1__";
		String createProcedure = "CREATE PROCEDURE PROC_TEMPCHECK__() LANGUAGE SQL BEGIN DECLARE v1 int; END";
		String callProcedure = "CALL PROC_TEMPCHECK__";
		String dropProcedure = "DROP PROCEDURE PROC_TEMPCHECK__";

		// Order matters: the table must exist before its key, index and view, and the view must be
		// dropped before the table.
		String[] testStmts = { createTable, alterTable, createIndex, selectTable, insertTable, updateTable, deleteTable, createView,
				dropView, dropTable, createProcedure, callProcedure, dropProcedure };

		int stmtIndex = -1;
		// If this is neither db2 nor mysql just skip last 3 procedure statements
		int stmtsUpperbound = testProcedure ? testStmts.length : testStmts.length - 3;

		Statement statement = null;
		try {
			statement = connection.createStatement();
			// Autocommit off so the DML can be rolled back in finally; DDL may still commit on
			// some databases, hence the explicit drops.
			connection.setAutoCommit(false);
			// need to clean up before, otherwise we might have
			// left-overs.
			for (int i = 0; i < stmtsUpperbound; i++) {
				String sql = testStmts[i];
				// no selects included
				if (sql.startsWith("DROP")) {
					try {
						statement.executeUpdate(sql);
					} catch (SQLException ignore) {
						// ignored - assume that the DROP didn't run because
						// it doesn't exist.
					}
				}
			}
			// execute statements
			for (stmtIndex = 0; stmtIndex < stmtsUpperbound; stmtIndex++) {
				String sql = testStmts[stmtIndex];
				if (sql.startsWith("SELECT")) {
					statement.executeQuery(sql);
				} else {
					statement.executeUpdate(sql);
				}
			}
		} catch (SQLException e) {

			String msg = e.getMessage();
			if (e.getNextException() != null) {
				msg = msg + ": " + e.getNextException().getMessage();
			}
			// stmtIndex stays -1 if the failure came before the main loop started.
			if (stmtIndex >= 0) {
				Log.getLogger().error("!!!!!!!! Database user permission check failed !!!!!!!!");
				Log.getLogger().error("Please ensure the user has privileges to create/alter/drop table"
						+ ", view" + (testProcedure ? ", procedure" : "") + " and index and manipulate data.");
				Log.getLogger().error("Failed statement: " + testStmts[stmtIndex] + "  Error: " + msg);
			} else {
				Log.getLogger().error("Database user permission check failed:" + msg);
			}
			return false;
		} finally {
			// After the first statement succeeded the table may still exist; this drop removes it
			// whether the run failed or completed.
			if (stmtIndex > 0) {
				// Need to run the last DROP
				try {
					statement.executeUpdate("DROP TABLE LISA_TEMP_TABLE1__");
				} catch (Exception ex) {
					// Ignore
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException se) {
					Log.getLogger().error("Cannot close SQL statement", se);
				}
			}
			try {
				connection.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				connection.close();
			} catch (Exception e) {
				Log.getLogger().warn("Error occurured during db permissions check. Details " + e.getMessage());
			}
		}
		return true;

	}

}
