package com.obvelor.lisa.history;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the exporters of the reporting database: closing of JDBC resources and the reading of
 * the data block of an event's long message.
 */
public abstract class DatabaseExporter {
	private static final Log log = LogFactory.getLog(DatabaseExporter.class.getName());

	/** Closes the connection, logging a failure instead of throwing. */
	protected static void close(Connection c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (SQLException e) {
			log.warn("Error closing connection", e);
		}
	}

	/** Closes the result set, then the statement, logging failures instead of throwing. */
	protected static void close(PreparedStatement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.warn("Error closing result set", e);
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				log.warn("Error closing statement", e);
			}
		}
	}

	/**
	 * Splits an event's long message into its text and the records of its data block. The block is
	 * "`{" ... "`}"; each record starts with "`!" and its fields are separated by "`^". For
	 * example "Set 1 property`{`!a`^old`^new`}" gives "Set 1 property" and [[a, old, new]].
	 *
	 * @param longMsg the long message
	 * @param records filled with the fields of each record
	 * @return the text before the data block, or null when the message has no data block
	 */
	protected static String parseLongMsg(String longMsg, List<List<String>> records) {
		if (longMsg == null)
			return null;
		int start = longMsg.indexOf("`{");
		if (start < 0)
			return null;
		int end = longMsg.indexOf("`}", start);
		String data = longMsg.substring(start + 2, end < 0 ? longMsg.length() : end);
		for (String rec : data.split("`!")) {
			if (rec.length() == 0)
				continue;
			List<String> fields = new ArrayList<String>();
			for (String field : rec.split("`\\^", -1))
				fields.add(field);
			records.add(fields);
		}
		return longMsg.substring(0, start);
	}
}
