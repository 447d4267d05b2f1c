package com.obvelor.lisa.remote.transactions.trackers;

/**
 * The metadata of one statement parameter, as {@link java.sql.ParameterMetaData} reports it.
 */
public class StatementParameter extends JDBCDatum {

	private static final long serialVersionUID = 1L;

	private int mode;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
