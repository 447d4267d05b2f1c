/*
 * A JDBC savepoint holding an optional name and an id taken from a counter shared by all
 * instances, so ids run 1, 2, 3 in creation order.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Implementation of JDBC Savepoint.
 */
final class SavePoint implements Savepoint {

	private static final Object UniqueIDFactory = new Object();

	private static int uniqueIDCounter = 0;

	private static final int nextUniqueID() {
		// The lock keeps concurrent increments from handing two savepoints the same id.
		synchronized (UniqueIDFactory) {
			return (++uniqueIDCounter);
		}
	}

	private int id = nextUniqueID();

	private String name;

	SavePoint() {
		this(null);
	}

	SavePoint(String name) {
		this.name = name;
	}

	public int getSavepointId() throws SQLException {
		return id;
	}

	public String getSavepointName() throws SQLException {
		// The no-argument constructor leaves the name null, so unnamed savepoints fail here
		// instead of returning null.
		if (name == null) {
			throw new SQLException("This is an unnamed savepoint.");
		}
		return name;
	}
}
