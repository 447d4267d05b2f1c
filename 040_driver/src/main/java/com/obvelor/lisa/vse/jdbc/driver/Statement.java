package com.obvelor.lisa.vse.jdbc.driver;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of the {@link java.sql.Statement} class.
 * <p>
 * This implementation directly invokes the backing driver if it is available
 * and reflects the method invocations into the VSE, as appropriate.
 * </p>
 * <p>
 * Connection states: 1 passes straight through to the backing statement,
 * 2 executes against the backing statement and records the results,
 * 3 simulates the results without a backing statement.
 * </p>
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Statement implements java.sql.Statement {
	
	
	/**
	 * The constant used to identify the ? parameter value in a sql statement, used to simulate prepared statements.
	 */
	protected static final String PARM_MARKER = "?";
	
	
	/**
	 * The {@link Connection Connection} being used by this statement.
	 */
	protected Connection connection;
	
	
	/**
	 * When not executing in a simulated mode, this is the backing {@link java.sql.Statement Statement}
	 * thats actually executes the SQL.
	 */
	private java.sql.Statement statement;
	
	
	/**
	 * The last recorded number of rows wanted to be returned from a query.
	 */
	private int maxRows;
	
	
	/**
	 * The last recorded timeout.
	 */
	private int timeout;
	
	
	/**
	 * The last recorded maximum field size.
	 */
	private int maxFieldSize;
	
	
	/**
	 * The last recorded result set type.
	 */
	private int resultSetType;
	
	
	/**
	 * The last recorded resulset concurrency.
	 */
	private int resultSetConcurrency;
	
	
	/**
	 * The last recorded result holdability.
	 */
	private int holdability;
	
	
	/**
	 * The last recorded fetch direction.
	 */
	private int fetchDirection;
	
	
	/**
	 * The last recorded fetch size.
	 */
	private int fetchSize;
	
	
	/**
	 * Keep track of the last SQL executed using the execute(String) call.
	 */
	private String lastMultiResultSQL;
	
	
	/**
	 * Keep track of the last parameters executed using the execute(String) call.
	 */
	private String[] lastMultiResultArguments;
	
	
	/**
	 * From a multi-result SQL call, keep track of the result 'slot' for the result
	 * that will be returned by the next operation (increments by 1 every call to a
	 * next() operation).
	 */
	private int resultsSlot;
	
	
	/**
	 * From a multi-result SQL call, the next result object to act on.
	 */
	private Object nextResult;
	
	
	/**
	 * Keep track of the last SQL request executed via one of the various *update()
	 * operations.
	 */
	private String lastUpdateSQL;
	
	
	/**
	 * The list of batched SQL statements.
	 */
	private List batchedSQL;
	
	
	/**
	 * The arguments associated with {@link #batchedSQL}.
	 */
	private List batchedSQLArguments;
	
	
	/**
	 * To make sure that closing the statement correctly closes all result sets.
	 */
	private List resultSets;
	
	
	/**
	 * Has this statement instance been closed?
	 */
	private boolean closed;
	
	
	/**
	 * The effective driver for this statement.
	 */
	protected Driver driver;
	
	
	/**
	 * Create a new statement.
	 *
	 * @param connection The connection this statement belongs to.
	 * @param statement  When not simulating, the backing statement used.
	 * @param driver     The SQL driver to use, and record against.
	 *
	 * @throws SQLException While configuring the statement, certain operations on
	 *                      the underlying {@link java.sql.Statement Statement}
	 *                      instance may fail.
	 */
	Statement(Connection connection, java.sql.Statement statement, Driver driver) throws SQLException {
		this.connection = connection;
		this.statement = statement;
		this.driver = driver;
		if (statement == null) {
			maxRows = 0;
			timeout = 0;
			maxFieldSize = 0;
			// With no backing statement the defaults are the JDBC constants: 1004 is
			// TYPE_SCROLL_INSENSITIVE, 1008 CONCUR_UPDATABLE, 2 CLOSE_CURSORS_AT_COMMIT and 1000
			// FETCH_FORWARD, so the getters answer without touching a driver.
			resultSetType = 1004;
			resultSetConcurrency = 1008;
			holdability = 2;
			fetchDirection = 1000;
			fetchSize = 0;
		} else {
			maxRows = statement.getMaxRows();
			timeout = statement.getQueryTimeout();
			maxFieldSize = statement.getMaxFieldSize();
			resultSetType = statement.getResultSetType();
			resultSetConcurrency = statement.getResultSetConcurrency();
			fetchDirection = statement.getFetchDirection();
			fetchSize = statement.getFetchSize();
			// Holdability is read separately because some backing drivers throw on it, including
			// an AbstractMethodError from older driver jars, which only catching Throwable covers;
			// failure falls back to the same value 2 as the simulated default.
			try {
				holdability = statement.getResultSetHoldability();
			} catch (Throwable t) {
				holdability = 2;
			}
		}
		// These lists exist in every mode, so batching and result set tracking never need a null
		// check.
		batchedSQL = new LinkedList();
		batchedSQLArguments = new LinkedList();
		resultSets = new LinkedList();
		closed = false;
	}
	
	
	/**
	 * @see java.sql.Statement#getConnection()
	 */
	@Override
	public java.sql.Connection getConnection() throws SQLException {
		return connection;
	}
	
	
	/**
	 * @see java.sql.Statement#getMaxRows()
	 */
	@Override
	public int getMaxRows() throws SQLException {
		return maxRows;
	}
	
	
	/**
	 * @see java.sql.Statement#setMaxRows(int)
	 */
	@Override
	public void setMaxRows(int max) throws SQLException {
		// ensureStatement runs first so a closed statement throws before any state changes, and
		// outside state 3 a backing statement exists before it is called.
		ensureStatement();
		maxRows = max;
		// In state 3 the value is only remembered; the getter still returns it, so the application
		// sees its own setting.
		if (connection.getState() != 3) statement.setMaxRows(max);
	}
	
	
	/**
	 * @see java.sql.Statement#getQueryTimeout()
	 */
	@Override
	public int getQueryTimeout() throws SQLException {
		return timeout;
	}
	
	
	/**
	 * @see java.sql.Statement#setQueryTimeout(int)
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		ensureStatement();
		timeout = seconds;
		if (connection.getState() != 3) statement.setQueryTimeout(seconds);
	}
	
	
	/**
	 * @see java.sql.Statement#getMaxFieldSize()
	 */
	@Override
	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}
	
	
	/**
	 * @see java.sql.Statement#setMaxFieldSize(int)
	 */
	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		ensureStatement();
		maxFieldSize = max;
		if (connection.getState() != 3) statement.setMaxFieldSize(max);
	}
	
	
	/**
	 * @see java.sql.Statement#getResultSetType()
	 */
	@Override
	public int getResultSetType() throws SQLException {
		return resultSetType;
	}
	
	
	/**
	 * @see java.sql.Statement#getResultSetConcurrency()
	 */
	@Override
	public int getResultSetConcurrency() throws SQLException {
		return resultSetConcurrency;
	}
	
	
	/**
	 * @see java.sql.Statement#getResultSetHoldability()
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		return holdability;
	}
	
	
	/**
	 * @see java.sql.Statement#getFetchDirection()
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		return fetchDirection;
	}
	
	
	/**
	 * @see java.sql.Statement#setFetchDirection(int)
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		ensureStatement();
		fetchDirection = direction;
		if (connection.getState() != 3) statement.setFetchDirection(direction);
	}
	
	
	/**
	 * @see java.sql.Statement#getFetchSize()
	 */
	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize;
	}
	
	
	/**
	 * @see java.sql.Statement#setFetchSize(int)
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException {
		ensureStatement();
		fetchSize = rows;
		if (connection.getState() != 3) statement.setFetchSize(rows);
	}
	
	
	/**
	 * @see java.sql.Statement#setCursorName(String)
	 */
	@Override
	public void setCursorName(String name) throws SQLException {
		// Unlike the other setters this neither checks for closed nor creates a backing statement;
		// with none present the name is silently dropped.
		if (statement != null) statement.setCursorName(name);
	}
	
	
	/**
	 * @see java.sql.Statement#setEscapeProcessing(boolean)
	 */
	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		if (statement != null) statement.setEscapeProcessing(enable);
	}
	
	
	/**
	 * @see java.sql.Statement#executeQuery(String)
	 */
	@Override
	public java.sql.ResultSet executeQuery(String sql) throws SQLException {
		ensureStatement();
		// In state 3 the backing statement is never touched and null is handed on, because the
		// result set comes entirely from the VSE.
		java.sql.ResultSet result = handleQuery(connection,
				this,
				sql,
				0,
				false,
				(connection.getState() == 3) ? null : statement.executeQuery(sql),
				null,
				driver);
		// Notification follows handleQuery, so a failing execution or record is never reported as
		// executed.
		sqlExecuted(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#executeUpdate(String)
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException {
		ensureStatement();
		int result = handleQuery(connection,
				this,
				sql,
				0,
				false,
				(connection.getState() == 3) ? 0 : statement.executeUpdate(sql),
				null);
		setLastUpdateSQL(sql);
		return result;
	}
	
	
	/**
	 * Set the last executed SQL update statement. Either the supplied SQL, or null
	 * if updating after a generated keys query as been completed.
	 * <p>
	 * This method handle invoking {@link #sqlExecuted(java.lang.String)} for non-null
	 * inputs.
	 * </p>
	 *
	 * @param sql Set the last SQL update statement
	 */
	protected void setLastUpdateSQL(String sql) {
		// A null here marks that the generated keys of the last update were already consumed.
		lastUpdateSQL = sql;
		if (sql != null) sqlExecuted(sql);
	}
	
	
	/**
	 * Called if an SQL statement was executed. Will notify the driver instance
	 * (unless simulating) and the connection instance.
	 *
	 * @param sql The SQL very nearly as supplied to the execution methods.
	 */
	protected final void sqlExecuted(String sql) {
		if (connection.getState() != 3) driver.sqlExecuted(connection.getURL(),
				connection.getUser(),
				sql);
		connection.sqlExecuted();
	}
	
	
	/**
	 * @see java.sql.Statement#executeUpdate(String, int)
	 */
	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		ensureStatement();
		int result = handleQuery(connection,
				this,
				sql,
				0,
				false,
				(connection.getState() == 3) ? 0 : statement.executeUpdate(sql, autoGeneratedKeys),
				null);
		setLastUpdateSQL(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#executeUpdate(String, int[])
	 */
	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		ensureStatement();
		int result = handleQuery(connection,
				this,
				sql,
				0,
				false,
				(connection.getState() == 3) ? 0 : statement.executeUpdate(sql, columnIndexes),
				null);
		setLastUpdateSQL(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#executeUpdate(String, String[])
	 */
	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		ensureStatement();
		int result = handleQuery(connection,
				this,
				sql,
				0,
				false,
				(connection.getState() == 3) ? 0 : statement.executeUpdate(sql, columnNames),
				null);
		setLastUpdateSQL(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#getGeneratedKeys()
	 */
	@Override
	public java.sql.ResultSet getGeneratedKeys() throws SQLException {
		ensureStatement();
		// The placeholder keeps the "sql" key non-null when keys are requested before any update.
		if (lastUpdateSQL == null) lastUpdateSQL = "(no previous update)";
		// Generated keys are recorded and looked up under the fixed query text "SELECT GENERATED
		// KEYS", with the update SQL added as the "sql" key so that keys from different updates
		// stay apart.
		java.sql.ResultSet result = handleQuery(connection,
				this,
				"SELECT GENERATED KEYS",
				0,
				false,
				(connection.getState() == 3) ? null : statement.getGeneratedKeys(),
				new String[]{"sql", lastUpdateSQL},
				driver);
		// Clearing afterwards means a second call without a new update is keyed on the
		// placeholder, not on the old update.
		setLastUpdateSQL(null);
		return result;
	}
	
	
	/**
	 * Start a broadly multi-result interaction.
	 *
	 * @param sql       The SQL.
	 * @param arguments The arguments associated with the SQL beind executed.
	 *
	 * @return A boolean indicating the the next result will be a result set. The
	 * result itself is stored in {@link #nextResult}.
	 *
	 * @throws SQLException If an error occurs.
	 */
	protected boolean startMultiResult(String sql, String[] arguments) throws SQLException {
		// The slot is always 0 here; getMoreResults asks for later slots one at a time.
		nextResult = retrieveUnknown(connection, sql, 0, arguments);
		lastMultiResultArguments = arguments;
		// Anything that is not a ResultSet is treated as an update count or as no result.
		return (nextResult instanceof ResultSet);
	}
	
	
	/**
	 * @see java.sql.Statement#execute(String)
	 */
	@Override
	public boolean execute(String sql) throws SQLException {
		ensureStatement();
		boolean result = false;
		switch (connection.getState()) {
			case 1:
			case 2:
				result = statement.execute(sql);
				break;
			case 3:
				result = startMultiResult(sql, null);
				break;
		}
		// This runs in every state so the slot resets to 0 and later getResultSet and
		// getUpdateCount calls key on this SQL.
		multiResultStarted(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#execute(String, int)
	 */
	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		ensureStatement();
		boolean result = false;
		switch (connection.getState()) {
			case 1:
			case 2:
				result = statement.execute(sql, autoGeneratedKeys);
				break;
			case 3:
				result = startMultiResult(sql, null);
				break;
		}
		multiResultStarted(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#execute(String, int[])
	 */
	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		ensureStatement();
		boolean result = false;
		switch (connection.getState()) {
			case 1:
			case 2:
				result = statement.execute(sql, columnIndexes);
				break;
			case 3:
				result = startMultiResult(sql, null);
				break;
		}
		multiResultStarted(sql);
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#execute(String, String[])
	 */
	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		ensureStatement();
		boolean result = false;
		switch (connection.getState()) {
			case 1:
			case 2:
				result = statement.execute(sql, columnNames);
				break;
			case 3:
				result = startMultiResult(sql, null);
				break;
		}
		multiResultStarted(sql);
		return result;
	}
	
	
	/**
	 * Called once the multi-result set based operation has been initiated.
	 *
	 * @param sql The SQL of the operation.
	 */
	protected final void multiResultStarted(String sql) {
		resultsSlot = 0;
		lastMultiResultSQL = sql;
	}
	
	
	/**
	 * @see java.sql.Statement#getResultSet()
	 */
	@Override
	public java.sql.ResultSet getResultSet() throws SQLException {
		ensureStatement();
		// In state 3 the result was already fetched by execute or getMoreResults, so nothing is
		// retrieved again here.
		if (connection.getState() == 3) {
			return (nextResult instanceof ResultSet) ? (ResultSet) nextResult : null;
		} else {
			if (lastMultiResultSQL == null) return null;
			// Reading a result counts as an execution of the multi-result SQL, so the driver and
			// connection are notified on each read.
			setLastUpdateSQL(lastMultiResultSQL);
			// The current slot keeps each result of a multi-result call recorded separately, for
			// example slot 2 after two getMoreResults calls.
			return handleQuery(connection,
					this,
					lastMultiResultSQL,
					resultsSlot,
					false,
					(connection.getState() == 3) ? null : statement.getResultSet(),
					null,
					driver);
		}
	}
	
	
	/**
	 * Get the result set associated with multi-result call.
	 *
	 * @param arguments The arguments used during the multi-result call.
	 *
	 * @return The result set for the call.
	 *
	 * @throws SQLException If an error occurs.
	 */
	protected java.sql.ResultSet getResultSet(String[] arguments) throws SQLException {
		ensureStatement();
		// In state 3, if nextResult is not a result set this falls through to handleQuery, which
		// then retrieves the result from the VSE using the arguments.
		if ((connection.getState() == 3) && (nextResult instanceof ResultSet))
			return (ResultSet) nextResult;
		else {
			if (lastMultiResultSQL == null) return null;
			setLastUpdateSQL(lastMultiResultSQL);
			return handleQuery(connection,
					this,
					lastMultiResultSQL,
					resultsSlot,
					false,
					(connection.getState() == 3) ? null : statement.getResultSet(),
					arguments,
					driver);
		}
	}
	
	
	/**
	 * @see java.sql.Statement#getUpdateCount()
	 */
	@Override
	public int getUpdateCount() throws SQLException {
		ensureStatement();
		if (connection.getState() == 3) {
			// -1 is the JDBC value for "not an update count", and it also covers a null result
			// meaning no more results.
			if ((nextResult instanceof ResultSet) || (nextResult == null))
				return -1;
			else return ((Number) nextResult).intValue();
		} else {
			if (lastMultiResultSQL == null) return -1;
			setLastUpdateSQL(lastMultiResultSQL);
			return handleQuery(connection,
					this,
					lastMultiResultSQL,
					resultsSlot,
					false,
					(connection.getState() == 3) ? 0 : statement.getUpdateCount(),
					null);
		}
	}
	
	
	/**
	 * @see java.sql.Statement#getMoreResults()
	 */
	@Override
	public boolean getMoreResults() throws SQLException {
		ensureStatement();
		boolean result = false;
		switch (connection.getState()) {
			case 1:
			case 2:
				result = statement.getMoreResults();
				break;
			case 3:
				// Without an earlier execute there is nothing to look up, so the result stays
				// false, yet the slot still advances.
				if (lastMultiResultSQL != null) {
					nextResult = retrieveUnknown(connection,
							lastMultiResultSQL,
							resultsSlot + 1,
							lastMultiResultArguments);
					result = (nextResult instanceof ResultSet);
				}
				break;
		}
		// The slot advances in every state so that recording in state 2 and replay in state 3 stay
		// on the same numbering.
		resultsSlot++;
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#getMoreResults(int)
	 */
	@Override
	public boolean getMoreResults(int current) throws SQLException {
		ensureStatement();
		boolean result = false;
		switch (connection.getState()) {
			case 1:
			case 2:
				result = statement.getMoreResults(current);
				break;
			case 3:
				// In state 3 only CLOSE_CURRENT_RESULT and CLOSE_ALL_RESULTS close the simulated
				// result set; KEEP_CURRENT_RESULT leaves it open.
				if (nextResult instanceof ResultSet) {
					ResultSet rs = (ResultSet) nextResult;
					if (current == java.sql.Statement.CLOSE_CURRENT_RESULT ||
							current == java.sql.Statement.CLOSE_ALL_RESULTS) {
						rs.close();
					}
				}
				// Unlike getMoreResults() this does not check lastMultiResultSQL before the
				// lookup.
				nextResult = retrieveUnknown(connection,
						lastMultiResultSQL,
						resultsSlot + 1,
						lastMultiResultArguments);
				result = (nextResult instanceof ResultSet);
				break;
		}
		resultsSlot++;
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#addBatch(String)
	 */
	@Override
	public void addBatch(String sql) throws SQLException {
		// The state is read before ensureStatement, which may create a backing statement but does
		// not change the state.
		int state = connection.getState();
		ensureStatement();
		if (state == 1 || state == 2) statement.addBatch(sql);
		// The SQL is kept locally in every state, because recording and replay work from this list
		// and not from the backing batch.
		addBatchedSQL(sql, null);
	}
	
	
	/**
	 * Add a new batched SQL statement.
	 *
	 * @param sql       The SQL to batch.
	 * @param arguments And arguments to associate with the SQL.
	 */
	protected void addBatchedSQL(String sql, String[] arguments) {
		batchedSQL.add(sql);
		// Both lists grow together, so index i of one always matches index i of the other.
		batchedSQLArguments.add(arguments);
	}
	
	
	/**
	 * @see java.sql.Statement#clearBatch()
	 */
	@Override
	public void clearBatch() throws SQLException {
		ensureStatement();
		if (connection.getState() != 3) statement.clearBatch();
		batchedSQL.clear();
		batchedSQLArguments.clear();
	}
	
	
	/**
	 * @see java.sql.Statement#executeBatch()
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		ensureStatement();
		int state = connection.getState();
		// In state 3 the array only sets the size; every entry is overwritten from the VSE below.
		int[] result = (state == 3) ? new int[batchedSQL.size()] : statement.executeBatch();
		switch (connection.getState()) {
			case 2:
				// Store the real/simulated result; so each query can
				// be reproduced exactly.
				for (int loop = 0; loop < result.length; loop++) {
					recordQuery(connection,
							(String) batchedSQL.get(loop),
							result[loop],
							0,
							false,
							(String[]) batchedSQLArguments.get(loop));
					// Each batched SQL is reported separately, in batch order, after its count is
					// recorded.
					sqlExecuted((String) batchedSQL.get(loop));
				}
				break;
			case 3:
				for (int loop = 0; loop < result.length; loop++) {
					result[loop] =
							retrieveCount(connection, (String) batchedSQL.get(loop),
									0, (String[]) batchedSQLArguments.get(loop));
				}
				break;
			case 1:
				for (int loop = 0; loop < result.length; loop++)
					sqlExecuted((String) batchedSQL.get(loop));
				break;
		}
		batchedSQL.clear();
		batchedSQLArguments.clear();
		return result;
	}
	
	
	/**
	 * @see java.sql.Statement#cancel()
	 */
	@Override
	public void cancel() throws SQLException {
		ensureStatement();
		if (connection.getState() != 3) statement.cancel();
	}
	
	
	/**
	 * @see java.sql.Statement#getWarnings()
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		ensureStatement();
		return (statement == null) ? null : statement.getWarnings();
	}
	
	
	/**
	 * @see java.sql.Statement#clearWarnings()
	 */
	@Override
	public void clearWarnings() throws SQLException {
		ensureStatement();
		if (statement != null) statement.clearWarnings();
	}
	
	
	/**
	 * Ensure that the underlying statement (if appropriate) is created.
	 *
	 * @throws SQLException If the statement cannot be ensured.
	 */
	protected void ensureStatement() throws SQLException {
		ensureOpen();
		if (connection.getState() != 3 && statement == null) {
			setStatement(connection.getRealConnection().createStatement());
		}
	}
	
	
	/**
	 * Ensure that the statement is not closed.
	 *
	 * @throws SQLException If the statement is in a closed state.
	 */
	protected void ensureOpen() throws SQLException {
		if (closed) throw new SQLException("Statement is closed.");
	}
	
	
	/**
	 * Set the true statement (if available).
	 *
	 * @param statement The true statement.
	 */
	protected void setStatement(java.sql.Statement statement) {
		this.statement = statement;
	}
	
	
	/**
	 * @see java.sql.Statement#close()
	 */
	@Override
	public void close() throws SQLException {
		if (!closed) {
			while (!resultSets.isEmpty()) ((ResultSet) resultSets.get(0)).close();
			if (statement != null) {
				statement.close();
				statement = null;
			}
			closed = true;
			// The connection is told only once, because a second close does nothing.
			connection.statementClosed(this);
		}
	}
	
	
	/**
	 * A result set has been closed.
	 *
	 * @param resultSet The closed result set.
	 */
	void resultSetClosed(ResultSet resultSet) {
		resultSets.remove(resultSet);
	}
	
	
	/**
	 * Handle the simple case of handling a query, MD operations are the only
	 * supported operation in this instance. The query can be recorded as a
	 * result of:
	 * <ul>
	 * <li><code>executeQuery(String)</code></li>
	 * <li><code>getGeneratedKeys()</code></li>
	 * <li><code>getResultSet()</code></li>
	 * </ul>
	 *
	 * @param connection   The connection to use.
	 * @param statement    The statement to use.
	 * @param query        The SQL query to work with.
	 * @param slot         The result slot.
	 * @param forMD        Specific to meta data queries; indicate that the recorded
	 *                     query should be restricted to __ID not important__.
	 * @param resultSet    And actual result set.
	 * @param arguments    Any specific arguments.
	 * @param driver       The driver to use.
	 *
	 * @return The result set actually returned to the using app; as well as being
	 * recorded into the VSE.
	 *
	 * @throws SQLException If an error occurs.
	 */
	static final java.sql.ResultSet handleQuery(Connection connection,
	                                            Statement statement,
	                                            String query,
	                                            int slot,
	                                            boolean forMD,
	                                            java.sql.ResultSet resultSet,
	                                            String[] arguments,
	                                            Driver driver)
			throws SQLException {
		ResultSet result = null;
		
		switch (connection.getState()) {
			case 1:
				// In pass-through mode the backing result set is returned unwrapped and is not
				// tracked, so closing the statement does not close it.
				return resultSet;
			case 2:
				result = new ResultSet(statement, resultSet);
				recordQuery(connection, query, result, slot, forMD, arguments, driver);
				break;
			case 3:
				result = retrieveResultSet(connection, statement, query, slot, arguments, driver);
				break;
			default:
				// Only states 1 to 3 are valid; any other value is an internal fault.
				throw new InternalError();
		}
		
		// Tracking lets close() close every wrapped or simulated result set; the statement is null
		// for callers that have none.
		if (statement != null) statement.resultSets.add(result);
		
		return result;
	}
	
	
	/**
	 * Record a query.
	 *
	 * @param connection The connection in use.
	 * @param query      The query.
	 * @param resultSet  The result set to record.
	 * @param slot       The result slot of the result.
	 * @param forMD      Specific to meta data queries; indicate that the recorded
	 *                   query should be restricted to __ID not important__.
	 * @param arguments  Any specific arguments.
	 * @param driver     The driver to use.
	 *
	 * @throws SQLException If the push query cannot be done.
	 */
	private static final void recordQuery(Connection connection,
	                                      String query,
	                                      ResultSet resultSet,
	                                      int slot,
	                                      boolean forMD,
	                                      String[] arguments,
	                                      Driver driver)
			throws SQLException {
		try {
			boolean hasArguments = (arguments != null) && (arguments.length > 0);
			
			Datum datum = new Datum.Query(connection,
					SQLLanguage.split(query),
					query,
					resultSet,
					slot);
			// Removing "id" means metadata queries are matched without the connection id.
			if (forMD) {datum.getKeys().remove("id");}
			if (hasArguments) {
				// The arguments are name/value pairs at even/odd indexes, for example {"sql",
				// text} gives one key; an odd length throws ArrayIndexOutOfBoundsException on the
				// last name.
				for (int loop = 0; loop < arguments.length; loop += 2)
					datum.getKeys().put(arguments[loop], arguments[loop + 1]);
			}
			driver.record(datum);
		} catch (IOException ioe) {
			throw Connection.wrap(ioe, "record a " + query + " query.");
		}
	}
	
	
	/**
	 * Consume a query.
	 *
	 * @param connection The connection in use.
	 * @param query      The query.
	 * @param slot       The result slot of the result.
	 * @param arguments  Any arguments associated with the query.
	 * @param driver     The driver to use.
	 *
	 * @return The matching result.
	 *
	 * @throws SQLException If the push query cannot be done.
	 */
	private static final ResultSet retrieveResultSet(Connection connection,
	                                                 Statement statement,
	                                                 String query,
	                                                 int slot,
	                                                 String[] arguments,
	                                                 Driver driver)
			throws SQLException {
		try {
			boolean hasArguments = (arguments != null) && (arguments.length > 0);
			Call.GetQueryResults call = new Call.GetQueryResults(connection,
					SQLLanguage.split(query),
					query,
					slot,
					driver.getEndpoint());
			if (hasArguments) {
				for (int loop = 0; loop < arguments.length; loop += 2)
					call.getArguments().put(arguments[loop], arguments[loop + 1]);
			}
			ResultSet resultSet = call.getResultSet();
			// The retrieved result set is bound to this statement so closing it reports back to
			// the right instance.
			resultSet.setStatement(statement);
			return resultSet;
		} catch (IOException ioe) {
			throw Connection.wrap(ioe, "retrieving the results for the " + query + " query.");
		} catch (ClassCastException cce) {
			// A ClassCastException means the recorded result is of another kind than asked for,
			// such as a count where a result set was expected.
			throw new SQLException("Incompatable query result type: " + cce.getMessage());
		}
	}
	
	
	/**
	 * Handle the case of handling a query that is simply a result count (ie when
	 * not working with result sets). The query can be recorded as a result of:
	 * <ul>
	 * <li>executeBatch()</li>
	 * <li>executeUpdate()</li>
	 * </ul>
	 *
	 * @param connection The connection to use.
	 * @param statement  The statement to use.
	 * @param query      The SQL query to work with.
	 * @param slot       The result slot.
	 * @param forMD      Specific to meta data queries; indicate that the recorded
	 *                   query should be restrict with __ID not important__.
	 * @param count      And actual result set.
	 * @param arguments  Any specific arguments.
	 *
	 * @return The result actually returned to the using app; as well as being
	 * recorded into the VSE.
	 *
	 * @throws SQLException If an error occurs.
	 */
	final int handleQuery(Connection connection,
	                      Statement statement,
	                      String query,
	                      int slot,
	                      boolean forMD,
	                      int count,
	                      String[] arguments)
			throws SQLException {
		switch (connection.getState()) {
			case 1:
				return count;
			case 2:
				recordQuery(connection, query, count, slot, forMD, arguments);
				return count;
			case 3:
				return retrieveCount(connection, query, slot, arguments);
			default:
				throw new InternalError();
		}
	}
	
	
	/**
	 * Record a query.
	 *
	 * @param connection The connection in use.
	 * @param query      The query.
	 * @param count      The number of results, or result of the query.
	 * @param slot       The result slot of the result.
	 * @param forMD      Specific to meta data queries; indicate that the recorded
	 *                   query should be restricted to __ID not important__.
	 * @param arguments  Any specific arguments.
	 *
	 * @throws SQLException If the push query cannot be done.
	 */
	private final void recordQuery(Connection connection,
	                               String query,
	                               int count,
	                               int slot,
	                               boolean forMD,
	                               String[] arguments)
			throws SQLException {
		try {
			boolean hasArguments = (arguments != null) && (arguments.length > 0);
			
			Datum datum = new Datum.Query(connection,
					SQLLanguage.split(query),
					query,
					count,
					slot);
			if (forMD) {datum.getKeys().remove("id");}
			if (hasArguments) {
				// Arguments are added after the "id" removal, so an argument named "id" survives
				// even for metadata queries.
				for (int loop = 0; loop < arguments.length; loop += 2)
					datum.getKeys().put(arguments[loop], arguments[loop + 1]);
			}
			driver.record(datum);
		} catch (IOException ioe) {
			throw Connection.wrap(ioe, "record a " + query + " query.");
		}
	}
	
	
	/**
	 * Consume a query.
	 *
	 * @param connection The connection in use.
	 * @param query      The query.
	 * @param slot       The result slot of the result.
	 * @param arguments  Any arguments associated with the query.
	 *
	 * @return The matching result.
	 *
	 * @throws SQLException If the push query cannot be done.
	 */
	private final int retrieveCount(Connection connection,
	                                String query,
	                                int slot,
	                                String[] arguments)
			throws SQLException {
		try {
			boolean hasArguments = (arguments != null) && (arguments.length > 0);
			Call.GetQueryResults call = new Call.GetQueryResults(connection,
					SQLLanguage.split(query),
					query,
					slot,
					driver.getEndpoint());
			if (hasArguments) {
				for (int loop = 0; loop < arguments.length; loop += 2)
					call.getArguments().put(arguments[loop], arguments[loop + 1]);
			}
			return call.getCount();
		} catch (IOException ioe) {
			throw Connection.wrap(ioe, "retrieving the results for the " + query + " query.");
		} catch (ClassCastException cce) {
			throw new SQLException("Incompatable query result type: " + cce.getMessage());
		}
	}
	
	
	/**
	 * Consume a query.
	 *
	 * @param connection The connection in use.
	 * @param query      The query.
	 * @param slot       The result slot of the result.
	 * @param arguments  Any arguments associated with the query.
	 *
	 * @return The matching result.
	 *
	 * @throws SQLException If the push query cannot be done.
	 */
	private final Object retrieveUnknown(Connection connection,
	                                     String query,
	                                     int slot,
	                                     String[] arguments)
			throws SQLException {
		try {
			boolean hasArguments = (arguments != null) && (arguments.length > 0);
			Call.GetQueryResults call = new Call.GetQueryResults(connection,
					SQLLanguage.split(query),
					query,
					slot,
					driver.getEndpoint());
			if (hasArguments) {
				for (int loop = 0; loop < arguments.length; loop += 2)
					call.getArguments().put(arguments[loop], arguments[loop + 1]);
			}
			return call.getUnknown();
		} catch (IOException ioe) {
			throw Connection.wrap(ioe, "retrieving the results for the " + query + " query.");
		} catch (ClassCastException cce) {
			throw new SQLException("Incompatable query result type: " + cce.getMessage());
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Wrapper methods
	//
	////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * @see java.sql.Wrapper#isWrapperFor(Class)
	 */
	@Override
	public boolean isWrapperFor(Class iface) throws SQLException {
		// This wrapper only unwraps to itself; the backing statement is never exposed.
		return ((iface == null) ? false : iface.isAssignableFrom(getClass()));
	}
	
	
	/**
	 * @see java.sql.Wrapper#unwrap(Class)
	 */
	@Override
	public Object unwrap(Class iface) throws SQLException {
		if (isWrapperFor(iface))
			return this;
		else
			throw new SQLException(getClass().getCanonicalName() +
					" does not wrap " + iface.getCanonicalName());
	}
	
	/**
	 * @see Statement#isClosed()
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}
	
	
	/**
	 * @see Statement#isPoolable()
	 */
	@Override
	public boolean isPoolable() throws SQLException {
		return false;
	}
	
	
	/**
	 * @see java.sql.Statement#closeOnCompletion()
	 */
	@Override
	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("Not supported yet.");
	}
	
	
	/**
	 * @see Statement#isCloseOnCompletion()
	 */
	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("Not supported yet.");
	}
	
	
	/**
	 * @see Statement#setPoolable(boolean)
	 */
	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new SQLFeatureNotSupportedException("Not supported yet.");
	}
	
	
}
