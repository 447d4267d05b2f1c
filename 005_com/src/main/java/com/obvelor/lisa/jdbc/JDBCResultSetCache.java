package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.resultset.ResultSetCache;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The rows of a JDBC result set, read at once, with the warnings the statement reported.
 */
public class JDBCResultSetCache extends ResultSetCache {
	private static final long serialVersionUID = 1L;

	private SQLWarning warnings;

	public JDBCResultSetCache(ResultSet rs, SQLWarning warnings) throws SQLException {
		this.warnings = warnings;
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		for (int i = 1; i <= cols; i++) {
			addColumn(md.getColumnLabel(i), md.getColumnClassName(i));
		}
		while (rs.next()) {
			String[] row = new String[cols];
			for (int i = 1; i <= cols; i++) {
				row[i - 1] = rs.getString(i);
			}
			addRow(row);
		}
	}

	public SQLWarning getWarnings() {
		return warnings;
	}
}
