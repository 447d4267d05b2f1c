package com.obvelor.lisa.vse.jdbc.driver;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.concurrent.Executor;

/**
 * A wrapper for {@link java.sql.Connection}.
 * <p>
 * Depending on the current state, calls are passed through to the real connection, recorded through the
 * {@link Driver}, or replayed without a real connection to the database system.
 * </p>
 * <p>
 * This class tracks {@link java.sql.Statement statements} that have been created but not yet closed, and
 * closes them when the connection is closed.
 * </p>
 * @see Driver
 * @see Statement
 */
/* package */final class Connection implements java.sql.Connection {
  /**
   * The last thread that requested an ID. This value is <code>null</code> until an ID is generated, and is
   * reset when a transaction ends.
   */
  private WeakReference lastThreadUsed;

  /**
   * Internal ID used to identify transactions.
   */
  private String id;

  /**
   * This connection's underlying connection. This value may be <code>null</code> if we are replaying.
   */
  private java.sql.Connection connection;

  /**
   * Database connection URL used as a key. For simulation URLs this is the embedded URL, and any driver
   * class prefix ending in "!" is stripped off.
   */
  private String keyUrl;

  /**
   * Full database connection URL.
   */
  private String url;

  /**
   * Properties used to connect to the back end database.
   */
  private Properties properties;

  /**
   * The current state: 1 is pass-through, 2 is recording, 3 is replaying.
   */
  private int state;

  /**
   * List of created statements (using {@link #createStatement()} or {@link #prepareStatement(String)}) that
   * haven't been closed.
   */
  private List statements;

  /**
   * Our database meta data handler.
   */
  private DBMetaData metaData;

  /**
   * Autocommit property.
   * @see #setAutoCommit
   * @see #getAutoCommit
   */
  private boolean autoCommit;

  /**
   * Catalog property.
   * @see #setCatalog
   * @see #getCatalog
   */
  private String catalog;

  /**
   * Transaction isolation level property.
   * @see #setTransactionIsolation
   * @see #getTransactionIsolation
   */
  private int isolation;

  /**
   * Read only property.
   * @see #setReadOnly
   * @see #isReadOnly
   */
  private boolean readOnly;

  /**
   * Type map property.
   * @see #setTypeMap
   * @see #getTypeMap
   */
  private Map typeMap;

  /**
   * Holdability property.
   * @see #setHoldability
   * @see #getHoldability
   */
  private int holdability;

  /**
   * Flag determining if the connection has been closed or not.
   */
  private boolean closed;

  /**
   * Driver we were created from.
   */
  private Driver driver;

  /**
   * Special Properties set by the client.
   */
  private Properties clientInfo;

  /**
   * Stays null when the helper class or method is missing; getId() then always uses locally
   * generated IDs.
   */
  private static Method getSessionStackMethod;

  // No VSE classes may appear here, only reflection and the class
  // name comparison should be used.
  private static final String VSE_SESSION_HELPER_CLASS = "com.obvelor.lisa.remote.vse.VSESessionHelper";
  private static final String GET_SESSION_STACK_METHOD = "getSessionStack";

  static {
    try {
      Class VSESessionHelperClass = Class.forName(VSE_SESSION_HELPER_CLASS);

      // A null parameter-type array selects the no-argument overload.
      getSessionStackMethod = VSESessionHelperClass.getMethod(GET_SESSION_STACK_METHOD, (Class[]) null);
    } catch (Exception e) {
      String msg = "Failed to find the " + VSE_SESSION_HELPER_CLASS + " or the " + GET_SESSION_STACK_METHOD
          + ".\n";
      PrintWriter logWriter = DriverManager.getLogWriter();

      // With no DriverManager log writer set, the message is dropped.
      if (logWriter != null) {
        logWriter.println(msg + e.getMessage());
      }
    }
  }

  /**
   * Create a new connection.
   * @param connection provides database connection. This is the real backend connection.
   * @param url the full connection URL. For driver class prefixed URLs, the prefix up to and including
   * the "!" is stripped off the key URL.
   * @param properties user, password, and other properties
   * @param state the current state of the system, as determined outside of this function.
   * @param driver driver we were created by
   * @throws SQLException if a database error occurs
   */
  /* package */Connection(java.sql.Connection connection, String url, Properties properties, int state,
      Driver driver) throws SQLException {
    this.connection = connection;
    this.url = url;
    this.properties = properties;
    this.state = state;
    this.driver = driver;
    this.lastThreadUsed = null;

    keyUrl = Driver.isSimulationUrl(url) ? Driver.parseSimulationUrl(url).getProperty("url") : url;
    if (keyUrl.startsWith("com.") || keyUrl.startsWith("org.")) {
      int p = keyUrl.indexOf('!');
      if (p >= 0) {
        keyUrl = keyUrl.substring(p + 1);
      }
    }

    statements = new LinkedList();
    autoCommit = true;
    // Without a real connection, the cached defaults are: no catalog, READ_UNCOMMITTED isolation
    // and not read-only. The getters return only these cached values.
    catalog = connection == null ? null : connection.getCatalog();
    isolation = connection == null ? TRANSACTION_READ_UNCOMMITTED : connection.getTransactionIsolation();
    readOnly = connection == null ? false : connection.isReadOnly();
    // This map is immutable; setTypeMap() replaces the reference rather than adding to it.
    typeMap = Collections.EMPTY_MAP;
    holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    closed = false;
    clientInfo = new Properties();
  }

  /**
   * Gets the underlying real connection this instance wraps.
   * @return the object or <code>null</code> if this connection has not been opened and we're replaying
   * @throws SQLException if an error occurs or if the connection is closed
   */
  /* package */final java.sql.Connection getRealConnection() throws SQLException {
    ensureOpen();
    return connection;
  }

  /**
   * Gets the ID used to identify transactions. When running inside the VSE agent, the top of the current
   * session stack is used. Otherwise a new random ID is generated whenever the calling thread differs from
   * the last one that requested an ID.
   * @return the ID
   */
  /* package */final synchronized String getId() {
    String theId = null;

    // If we're in VSE...check the thread for existing session
    if (System.getProperty("LISA.AGENT") != null && getSessionStackMethod != null) {
      Stack sessionStack = null;
      try {
        // A null target works only because the looked-up method is static. If it returns something
        // other than a Stack, the cast throws ClassCastException, which the catch below logs.
        sessionStack = (Stack) getSessionStackMethod.invoke(null, (Object[]) null);
      } catch (Exception e) {
        PrintWriter logWriter = DriverManager.getLogWriter();
        if (logWriter != null) {
          logWriter.println(e);
        }
      }

      if (sessionStack != null && sessionStack.size() > 0) {
        theId = (String) sessionStack.peek();
      }
    }

    // Couldn't get the ID from inside the VSE, generate
    // a new one if we've changed Threads
    if (theId == null) {
      Thread currentThread = Thread.currentThread();
      // The thread is held weakly so a finished thread is not kept alive. Once it has been
      // collected, get() returns null and a fresh ID is made.
      Thread theThread = (lastThreadUsed == null) ? null : (Thread) lastThreadUsed.get();
      // The ID is reused only while the same thread keeps calling and no transaction has ended.
      // For example, thread A gets ID x, calls again and gets x, then thread B is given a new ID
      // y.
      if (theThread == null || !currentThread.equals(theThread)) {
        id = new RUID().toString();
        lastThreadUsed = new WeakReference(currentThread);
      }
      theId = id;
    }

    return theId;
  }

  /**
   * Gets the connection (database) URL used as a key.
   * @return the key URL
   */
  /* package */final String getURL() {
    return keyUrl;
  }

  /**
   * Gets the full connection (database) URL.
   * @return full URL
   */
  /* package */final String getFullURL() {
    return url;
  }

  /**
   * Gets the user name from the connection properties.
   * @return user name attached to the connection
   */
  /* package */final String getUser() {
    return properties.getProperty("user"); // must be lower case!
  }

  /**
   * Gets the current state. Does <b>not</b> cascade to any children.
   * @return 1 (pass-through), 2 (recording) or 3 (replaying)
   */
  /* package */int getState() {
    return state;
  }

  /**
   * Sets the current state. Does <b>not</b> cascade to any children.
   * @param newState new state: 1 (pass-through), 2 (recording) or 3 (replaying)
   */
  /* package */void setState(int newState) {
    state = newState;
  }

  // java.sql.Connection

  /**
   * Creates a statement object which may be replayed.
   * @return a statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.Statement createStatement() throws SQLException {
    ensureOpen();
    // While replaying, the wrapper holds no real statement. Every statement is tracked so close()
    // can close it.
    Statement statement = new Statement(this, state == 3 ? null : connection
        .createStatement(), driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a statement object which may be replayed. The parameters are only passed to the real connection
   * when not replaying.
   * @param resultSetType the result set type
   * @param resultSetConcurrency the result set concurrency
   * @return a statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    ensureOpen();
    Statement statement = new Statement(this, state == 3 ? null : connection
        .createStatement(resultSetType, resultSetConcurrency), driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a statement object which may be replayed. The parameters are only passed to the real connection
   * when not replaying.
   * @param resultSetType the result set type
   * @param resultSetConcurrency the result set concurrency
   * @param resultSetHoldability the result set holdability
   * @return a statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    ensureOpen();
    Statement statement = new Statement(this, state == 3 ? null : connection
        .createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a prepared statement from the given SQL query. This statement <b>may</b> be replayed.
   * @param sql an SQL query
   * @return a prepared statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
    ensureOpen();
    PreparedStatement statement = new PreparedStatement(this,
        state == 3 ? null : connection.prepareStatement(sql), sql, driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a prepared statement from the given SQL query. This statement <b>may</b> be replayed.
   * @param sql an SQL query
   * @param autoGeneratedKeys only passed to the real connection when not replaying
   * @return a prepared statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    ensureOpen();
    PreparedStatement statement = new PreparedStatement(this,
        state == 3 ? null : connection.prepareStatement(sql, autoGeneratedKeys), sql,
        driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a prepared statement from the given SQL query. This statement <b>may</b> be replayed.
   * @param sql an SQL query
   * @param columnIndexes only passed to the real connection when not replaying
   * @return a prepared statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    ensureOpen();
    PreparedStatement statement = new PreparedStatement(this,
        state == 3 ? null : connection.prepareStatement(sql, columnIndexes), sql, driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a prepared statement from the given SQL query. This statement <b>may</b> be replayed.
   * @param sql an SQL query
   * @param columnNames only passed to the real connection when not replaying
   * @return a prepared statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    ensureOpen();
    PreparedStatement statement = new PreparedStatement(this,
        state == 3 ? null : connection.prepareStatement(sql, columnNames), sql, driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a prepared statement from the given SQL query. This statement <b>may</b> be replayed. The
   * parameters are only passed to the real connection when not replaying.
   * @param sql an SQL query
   * @param resultSetType the result set type
   * @param resultSetConcurrency the result set concurrency
   * @return a prepared statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException {
    ensureOpen();
    PreparedStatement statement = new PreparedStatement(this, state == 3 ? null
        : connection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a prepared statement from the given SQL query. This statement <b>may</b> be replayed. The
   * parameters are only passed to the real connection when not replaying.
   * @param sql an SQL query
   * @param resultSetType the result set type
   * @param resultSetConcurrency the result set concurrency
   * @param resultSetHoldability the result set holdability
   * @return a prepared statement instance
   * @throws SQLException if a database access error occurs
   */
  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    ensureOpen();
    PreparedStatement statement = new PreparedStatement(this, state == 3 ? null
        : connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql,
        driver);
    statements.add(statement);
    return statement;
  }

  /**
   * Creates a callable statement for a stored procedure call. When replaying, no real callable statement
   * is created.
   * @param sql stored procedure call statement
   * @return an instance of a callable statement
   * @throws SQLException if a database error occurs when talking to the real database
   */
  @Override
  public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
    ensureOpen();
    CallableStatement statement = new CallableStatement(this,
        state == 3 ? null : connection.prepareCall(sql), sql, driver);
    statements.add(statement);
    return statement;
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException {
    ensureOpen();
    CallableStatement statement = new CallableStatement(this, state == 3 ? null
        : connection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, driver);
    statements.add(statement);
    return statement;
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    ensureOpen();
    CallableStatement statement = new CallableStatement(this, state == 3 ? null
        : connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, driver);
    statements.add(statement);
    return statement;
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    ensureOpen();
    String newSQL;

    // States: 1 passes through, 2 calls the database and records, 3 answers from recorded data.
    // Any other value is an internal error.
    switch (state) {
    case 2:
      newSQL = connection.nativeSQL(sql);
      // Only translations that change the SQL are recorded.
      if (!sql.equals(newSQL)) {
        try {
          driver.record(new Datum.NativeSQL(this, sql, newSQL));
        } catch (IOException ioe) {
          throw wrap(ioe, "record a native SQL mapping.");
        }
      }
      break;

    case 3:
      try {
        newSQL = new Call.GetNativeSQL(this, sql, driver.getEndpoint()).getNativeSQL();
      } catch (IOException ioe) {
        throw wrap(ioe, "look up native SQL.");
      }
      break;

    case 1:
      newSQL = connection.nativeSQL(sql);
      break;

    default:
      throw new InternalError();
    }

    return newSQL;
  }

  /**
   * Sets the auto commit state, on the real connection as well if there is one.
   * @param state new auto commit state
   * @throws SQLException if the database state cannot be changed
   */
  @Override
  public void setAutoCommit(boolean state) throws SQLException {
    ensureOpen();
    // The real connection is changed first, so if it throws, the cached value keeps its old
    // setting. The other setters follow the same order.
    if (connection != null) {
      connection.setAutoCommit(state);
    }
    autoCommit = state;
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    ensureOpen();
    return autoCommit;
  }

  @Override
  public void commit() throws SQLException {
    ensureOpen();
    // Replay has no real transaction to commit, but the transaction ID is still reset.
    if (state != 3) {
      connection.commit();
    }
    // This runs only if the real commit did not throw, so a failed commit keeps the current
    // transaction ID.
    transactionEnded();
  }

  /**
   * Called by the enclosed {@link Statement} after the SQL has been executed.
   */
  /* package */void sqlExecuted() {
    // In auto-commit mode every statement ends its own transaction.
    if (autoCommit) {
      transactionEnded();
    }
  }

  /**
   * Notification that a transaction has ended.
   */
  private synchronized void transactionEnded() {
    // Clearing the thread forces getId() to make a new ID on its next call, even from the same
    // thread. That separates one transaction's records from the next.
    lastThreadUsed = null;
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    ensureOpen();
    // While replaying, a local SavePoint is returned. releaseSavepoint() and rollback(Savepoint)
    // recognise it by type and never pass it to the real connection.
    return state == 3 ? new SavePoint() : connection.setSavepoint();
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    ensureOpen();
    return state == 3 ? new SavePoint(name) : connection.setSavepoint(name);
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    ensureOpen();

    if (!(savepoint instanceof SavePoint) && connection != null) {
      connection.releaseSavepoint(savepoint);
    }
  }

  @Override
  public void rollback() throws SQLException {
    ensureOpen();
    if (state != 3) {
      connection.rollback();
    }
    transactionEnded();
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    ensureOpen();
    // Rolling back to a savepoint does not end the transaction, so the transaction ID is kept.
    if (!(savepoint instanceof SavePoint) && connection != null) {
      connection.rollback(savepoint);
    }
  }

  /**
   * Ensures that resources about to be used are still open.
   * @throws SQLException if the connection is closed
   */
  private void ensureOpen() throws SQLException {
    // If the real connection was closed underneath us, the wrapper is closed too: tracked
    // statements are closed and the driver is told. The call below then throws. This check runs
    // before the lazy open, so a closed wrapper never gets a new real connection.
    if (!closed && connection != null && connection.isClosed()) {
      close();
    }
    if (closed) {
      throw new SQLException("Connection is closed.");
    }

    // if we need one and don't have one, get one.
    if (connection == null && state != 3) {
      connection = driver.getRealConnection(url, properties);
      if (connection == null) {
        // SQLState 08001 is the standard class for a client that could not establish a connection.
        throw new SQLException("No suitable driver for real connection to " + url, "08001");
      }
    }
  }

  @Override
  public void close() throws SQLException {
    if (!closed) {
      // Each Statement.close() must call statementClosed() to remove itself from the list, or this
      // loop never ends. Taking index 0 each time avoids iterating a list that shrinks during the
      // loop.
      while (!statements.isEmpty()) {
        Statement statement = (Statement) statements.get(0);
        statement.close();
      }
      // If the real close throws, closed stays false and the driver is not notified, so close()
      // can run again.
      if (connection != null) {
        connection.close();
        connection = null;
      }
      closed = true;
      // Reached at most once per connection because of the closed guard.
      driver.connectionClosed(this);
    }
  }

  /**
   * Tells this connection that a statement has been closed. It will stop keeping a handle for the statement
   * that just closed.
   * @param statement statement that has closed
   */
  /* package */void statementClosed(Statement statement) {
    statements.remove(statement);
  }

  @Override
  public boolean isClosed() throws SQLException {
    // This does not call ensureOpen(), so it never throws and never opens a real connection. It
    // reports only the wrapper's flag.
    return closed;
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    ensureOpen();
    // Created once and cached; while replaying it wraps no real metadata.
    if (metaData == null) {
      metaData = new DBMetaData(this, state == 3 ? null : connection.getMetaData(),
          driver);
    }
    return metaData;
  }

  @Override
  public void setReadOnly(boolean state) throws SQLException {
    ensureOpen();
    if (connection != null) {
      connection.setReadOnly(state);
    }
    readOnly = state;
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    ensureOpen();
    return readOnly;
  }

  @Override
  public void setCatalog(String name) throws SQLException {
    ensureOpen();
    if (connection != null) {
      connection.setCatalog(name);
    }
    catalog = name;
  }

  @Override
  public String getCatalog() throws SQLException {
    ensureOpen();
    return catalog;
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    ensureOpen();
    if (connection == null) {
      // With no real connection the level is checked here. TRANSACTION_NONE is rejected, although
      // the real driver may accept it.
      if (level != TRANSACTION_READ_COMMITTED && level != TRANSACTION_READ_UNCOMMITTED
          && level != TRANSACTION_REPEATABLE_READ && level != TRANSACTION_SERIALIZABLE) {
        throw new SQLException("Invalid transaction isolation specified: " + level);
      }
    } else {
      connection.setTransactionIsolation(level);
    }
    isolation = level;
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    ensureOpen();
    return isolation;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    ensureOpen();
    return connection == null ? null : connection.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException {
    ensureOpen();
    if (connection != null) {
      connection.clearWarnings();
    }
  }

  @Override
  public Map getTypeMap() throws SQLException {
    ensureOpen();
    return typeMap;
  }

  @Override
  public void setTypeMap(Map newMap) throws SQLException {
    ensureOpen();
    if (connection != null) {
      connection.setTypeMap(newMap);
    }
    typeMap = newMap;
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    ensureOpen();
    if (connection == null) {
      // With no real connection, only the two standard holdability values are accepted.
      if (holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT
          && holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT) {
        throw new SQLException("Invalid holdability specified: " + holdability);
      }
    } else {
      connection.setHoldability(holdability);
    }
    this.holdability = holdability;
  }

  @Override
  public int getHoldability() throws SQLException {
    ensureOpen();
    return connection == null ? holdability : connection.getHoldability();
  }

  // End of java.sql.Connection

  /**
   * Wraps the given I/O exception into a SQL exception.
   * @param ioe exception to wrap
   * @param whatWeWereDoing description of what was being done
   * @return type appropriate for as a SQL error
   */
  /* package */final static SQLException wrap(IOException ioe, String whatWeWereDoing) {
    // For example, wrap(e, "look up native SQL.") gives "I/O error occurred attempting to look up
    // native SQL.: " followed by the I/O message. The original exception is kept as the cause.
    SQLException sqle = new SQLException("I/O error occurred attempting to " + whatWeWereDoing + ": "
        + ioe.getMessage());
    sqle.initCause(ioe);
    return sqle;
  }

  /**
   * Translates from an isolation level to a string.
   * @param level isolation level to convert
   * @return name
   */
  /* package */final static String transactionIsolationToString(int level) {
    switch (level) {
    case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
      return "READ_UNCOMMITTED";
    case java.sql.Connection.TRANSACTION_READ_COMMITTED:
      return "READ_COMMITTED";
    case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
      return "REPEATABLE_READ";
    case java.sql.Connection.TRANSACTION_SERIALIZABLE:
      return "SERIALIZABLE";
    case java.sql.Connection.TRANSACTION_NONE:
      return "NONE";
    default:
      // A level outside the known constants is returned as its number, so 16 gives "16".
      return String.valueOf(level);
    }
  }

  /**
   * Tests to see if this instance can be unwrapped as the given class.
   * @param iface base class to test for
   * @return <code>true</code> if this object implements the given interface
   * @throws SQLException if an error occurs
   */
  @Override
  public boolean isWrapperFor(final Class iface) throws SQLException {
    // A null interface gives false. Otherwise this is true for any type this class is assignable
    // to, such as java.sql.Connection.
    return iface != null && iface.isAssignableFrom(getClass());
  }

  /**
   * Unwrap ourselves. Only types this class is assignable to are supported; any other type will yield
   * a {@link SQLException}.
   * @param iface interface to check for
   * @return this instance
   * @throws SQLException if the given thing isn't a supported interface
   */
  @Override
  public Object unwrap(final Class iface) throws SQLException {
    if (isWrapperFor(iface)) {
      return this;
    }
    throw new SQLException(getClass().getCanonicalName() + " does not wrap " + iface.getCanonicalName());
  }

  /**
   * Not implemented.
   */
  @Override
  public Array createArrayOf(final String arg0, final Object[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("createArrayOf not supported");
  }

  /**
   * Not implemented.
   */
  @Override
  public Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createBlob not supported");
  }

  /**
   * Not implemented.
   */
  @Override
  public Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createClob not supported");
  }

  /**
   * Not implemented.
   */
  @Override
  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createNClob not supported");
  }

  /**
   * Not implemented.
   */
  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("createSQLXML not supported");
  }

  /**
   * Not implemented.
   */
  @Override
  public Struct createStruct(final String arg0, final Object[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("createStruct not supported");
  }

  /**
   * Not supported.
   */
  @Override
  public void setSchema(String schema) throws SQLException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Not supported.
   */
  @Override
  public String getSchema() throws SQLException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Not supported.
   */
  @Override
  public void abort(Executor executor) throws SQLException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Not supported.
   */
  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Not supported.
   */
  @Override
  public int getNetworkTimeout() throws SQLException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    ensureOpen();
    if (state == 3) {
      // The stored Properties object itself is returned, so changes by the caller alter what is
      // stored. Outside replay the real connection's values are returned instead.
      return clientInfo;
    }
    return connection.getClientInfo();
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    ensureOpen();
    if (state == 3) {
      return clientInfo.getProperty(name);
    }
    return connection.getClientInfo(name);
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    // While replaying, only the wrapper's flag is checked; the timeout is ignored and nothing is
    // opened.
    if (state == 3) {
      return !isClosed();
    }
    ensureOpen();
    return connection.isValid(timeout);
  }

  /**
   * Stores the client info and passes it to the real connection if there is one.
   * @param clientInfo the client info properties
   * @throws SQLClientInfoException if the connection cannot be opened
   */
  @Override
  public void setClientInfo(Properties clientInfo) throws SQLClientInfoException {
    // The properties are stored before opening, so they are kept even when opening fails and this
    // throws.
    this.clientInfo = clientInfo;
    try {
      ensureOpen();
    } catch (SQLException e) {
      throw new SQLClientInfoException();
    }

    if (connection != null) {
      connection.setClientInfo(clientInfo);
    }
  }

  /**
   * Stores a client info property and passes it to the real connection if there is one.
   */
  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    // clientInfo can be null after setClientInfo(Properties) was given null.
    if (clientInfo == null) {
      clientInfo = new Properties();
    }
    clientInfo.setProperty(name, value);

    try {
      ensureOpen();
    } catch (SQLException e) {
      throw new SQLClientInfoException();
    }

    if (connection != null) {
      connection.setClientInfo(name, value);
    }
  }
}
