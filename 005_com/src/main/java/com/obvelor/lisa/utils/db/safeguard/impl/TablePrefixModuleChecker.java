package com.obvelor.lisa.utils.db.safeguard.impl;

import com.obvelor.lisa.exception.DataSourceException;
import com.obvelor.lisa.utils.db.safeguard.ModuleDatabaseChecker;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * This module checker looks for tables with their name starting with given prefix.
 *
 */
public class TablePrefixModuleChecker extends ModuleDatabaseChecker{

	private final String tablePrefix;
	
	public TablePrefixModuleChecker(DataSource dataSource, String tablePrefix) {
		super();
		this.dataSource = dataSource;
		this.tablePrefix = tablePrefix;
	}

	
	@Override
	public boolean isModuleDatabaseEmpty() throws DataSourceException, SQLException {
		// A count of zero means no table matches the prefix, so the module's schema is treated as
		// not yet created.
		Integer tableCount = countTablesWithPrefix(tablePrefix);		
		return tableCount == 0;
	}



	/**
	 * Searches for tables whose names start with given prefix.
	 *
	 * @param tablePrefix the prefix for table names
	 * @return Integer A count of tables whose name start with given prefix.
	 * @throws DataSourceException if no datasource is configured
	 * @throws SQLException
	 */
	public Integer countTablesWithPrefix(String tablePrefix) throws DataSourceException, SQLException {
		// A null data source is reported as a configuration error rather than as an empty
		// database.
		if(dataSource != null) {
			Integer countResult = 0;
			
			// Both the connection and the metadata result set are closed by try-with-resources,
			// even when getTables throws.
			try (Connection con = dataSource.getConnection()) {
				
				String dbDialect = getDialect(con);
				
				// DB vendors differ as to what arguments to use in
				// the getTables method for the expected behaviour: getTables( catalog, schema, pattern, null ).
				// SQL Server is queried without a schema.
				
				String catalog = con.getCatalog();
				// Null tells getTables not to filter by schema, so on SQL Server tables from every
				// schema in the catalog are counted.
				String schema = null;
				
				if(!dbDialect.equals("sqlserver")){
					schema = con.getSchema();				
				}
				
				// The prefix is a LIKE pattern, so an underscore in it matches any single
				// character; each name is therefore checked against the prefix itself, so "ACL_"
				// does not count "ACLX". Table types are not filtered,
				// so views with the prefix are counted too.
				try (ResultSet res = con.getMetaData().getTables(catalog, schema, tablePrefix + "%", null)) {
									
					List<String> tableNames = new ArrayList<>();
					while (res.next()) {
						// Column 3 of the getTables result is TABLE_NAME; the collected names are
						// not returned, only the count.
						String tableName = res.getString(3);
						if (!tableName.regionMatches(true, 0, tablePrefix, 0, tablePrefix.length())) {
							continue;
						}
						tableNames.add(tableName);
						countResult++;
					}
				}
				
			}
			
			return countResult;
			
		} else {
			throw new DataSourceException("Module " + this.databaseCheckerType + " does not have datasource properly configured.");
		}
	}
	
	/**
	* Returns the dialect of the database for the given connection by parsing the
	* product name and returning a dialect that represents that DB.
	* @return String the dialect of the DB represented by the connection
	* @throws SQLException in the case the database represented by the current connection is not supported.
	*/
	private static String getDialect(Connection c) throws SQLException{

		DatabaseMetaData meta = c.getMetaData();

		// Matching is on a lowercased substring of the product name, so "Microsoft SQL Server"
		// yields "sqlserver".
		String dbname = meta.getDatabaseProductName().toLowerCase();

		if (dbname.indexOf("derby") > -1){
				return "derby";
		} else if (dbname.indexOf("oracle") > -1){
				return "oracle";
		} else if (dbname.indexOf("microsoft") > -1){
				return "sqlserver";
		} else if (dbname.indexOf("mysql") > -1){
				return "mysql";
		} else if (dbname.indexOf("db2") > -1){
				return "db2";
		} else {
				// Any unlisted product makes the whole count fail with SQLException instead of
				// returning zero.
				throw new SQLException("Database not supported: " + dbname);
		}
	}
}
