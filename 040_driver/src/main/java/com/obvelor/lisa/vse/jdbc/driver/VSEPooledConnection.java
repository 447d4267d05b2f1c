package com.obvelor.lisa.vse.jdbc.driver;

import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * An implementation of the JDBC <code>PooledConnection</code> interface.
 * This is an encapsulation around a real connection (a real connection object is
 * passed to the constructor).
 * <br>
 * Closing is passed to the wrapped connection; event listeners are ignored.
 */
public class VSEPooledConnection implements PooledConnection {

  /**
   * The wrapped connection is returned as given; no proxy is made, so closing it through
   * getConnection also closes it.
   */
  private java.sql.Connection connection;
  
  VSEPooledConnection(java.sql.Connection con) {
    this.connection = con;
  }

  /**
   * Listeners are dropped, so pool managers relying on close or error events will not be notified.
   */
  public void addConnectionEventListener(ConnectionEventListener _connectionEventListener) {
    // no equivalent here
  }

  public void removeConnectionEventListener(ConnectionEventListener _connectionEventListener) {
    // no equivalent here
  }

  public java.sql.Connection getConnection() {
    return connection;
  }

  /**
   * Closes the wrapped connection directly; a null connection here throws NullPointerException.
   */
  public void close() throws SQLException {
    connection.close();
  }

  public void addStatementEventListener(StatementEventListener _statementEventListener) {
  }

  public void removeStatementEventListener(StatementEventListener _statementEventListener) {
  }
}
