/*
 * Captures JDBC and JPA activity. loadRules sends connection, statement-creation, parameter-setter
 * and callable-getter calls to ConnectionDispatcher, and registers commit, rollback, the execute
 * methods and EntityManager and Query calls without a dispatcher. alwaysDispatch singles out
 * Driver.connect, and block drops one probe query. After an execute call on a Statement,
 * postProcess joins state held in ConnectionDispatcher's static statement and connection maps: it
 * builds an XML request from the statement's SQL and parameters and an XML state from the
 * connection's details. It then links one DataSet accumulator to both the frame and the statement
 * record.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

/**
 * Intercepts JDBC calls
 *
 */
public class JDBCInterceptor extends AbstractInterceptor {
	
	/**
	 * Shared by the connect rules and alwaysDispatch, so both must keep the same method name for
	 * the match to hold.
	 */
	private final static String CONNECT = "connect";
	/**
	 * Used as a prefix in postProcess, so execute, executeQuery, executeUpdate and executeBatch
	 * all match it.
	 */
	private final static String EXECUTE = "execute";
	/**
	 * Matched exactly in block; only executeQuery calls are checked for the probe string.
	 */
	private final static String EXECUTE_QUERY = "executeQuery";
	
	
	protected void loadRules() {
		// INSTRUMENTATION RULES
		
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.Driver", CONNECT, "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", false); // connect(String url, Properties info)
		// A "*" signature appears in place of a descriptor on methods with several overloads, such
		// as getConnection() and getConnection(String, String).
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "javax.sql.DataSource", "getConnection", "*", false); // getConnection() - DataSource
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "javax.sql.ConnectionPoolDataSource", "getPooledConnection", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "javax.sql.XADataSource", "getXAConnection", "*", false); 
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.Connection", "createStatement", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.Connection", "prepareCall", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.Connection", "prepareStatement", "*", false);
		// getResultSet, ResultSet.next and both close methods also go to ConnectionDispatcher, the
		// class on which postProcess records each returned ResultSet against its Statement.
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.Statement", "getResultSet", "()Ljava/sql/ResultSet;", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.Statement", "close", "()V", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.ResultSet", "next", "()Z", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.ResultSet", "close", "()V", false);

		// Parameter setters go to the same dispatcher that owns the statement map; postProcess
		// writes every entry of a statement's parameter map into the request.
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setArray", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setBigDecimal", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setBlob", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setBoolean", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setByte", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setBytes", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setClob", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setDate", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setDouble", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setFloat", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setInt", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setLong", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setNull", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setObject", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setShort", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setString", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setTime", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.PreparedStatement", "setTimestamp", "*", false);

		// CallableStatement getters, which read output parameters, are routed the same way as the
		// setters.
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getArray", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getBigDecimal", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getBlob", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getBoolean", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getByte", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getBytes", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getClob", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getDouble", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getFloat", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getInt", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getLong", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getObject", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getRef", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getShort", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getString", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getTime", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getTimestamp", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "java.sql.CallableStatement", "getURL", "*", false);

		// Rules from here on name no dispatcher class. The execute rules are the calls postProcess
		// turns into Sql requests; commit and rollback are not Statement calls, so postProcess at
		// most sets their category.
		Rules.addIntercept("java.sql.Connection", "commit", "()V", false);
		Rules.addIntercept("java.sql.Connection", "rollback", "()V", false);
		Rules.addIntercept("java.sql.Connection", "rollback", "(Ljava/sql/Savepoint;)V", false);
		Rules.addIntercept("java.sql.Statement", "execute", "*", false);
		Rules.addIntercept("java.sql.Statement", "executeBatch", "()[I", false);
		Rules.addIntercept("java.sql.Statement", "executeQuery", "*", false);
		Rules.addIntercept("java.sql.Statement", "executeUpdate", "*", false);
		// These no-argument overloads reach postProcess with an empty args array, so the SQL comes
		// from whatever the StatementInfo already holds.
		Rules.addIntercept("java.sql.PreparedStatement", "execute", "()Z", false);
		Rules.addIntercept("java.sql.PreparedStatement", "executeQuery", "()Ljava/sql/ResultSet;", false);
		Rules.addIntercept("java.sql.PreparedStatement", "executeUpdate", "()I", false);
		
		// derby hints
		Rules.addTrack("javax.sql.DataSource");
		// Same connect descriptor as the java.sql.Driver rule, applied to this class name
		// directly.
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.apache.derby.jdbc.InternalDriver", CONNECT, "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", false); // connect(String url, Properties info)
		
		// Postgresql hints
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setArray", "*", false);
		// Repeats most of the PreparedStatement setter list on this statement class name.
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setBigDecimal", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setBlob", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setBoolean", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setByte", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setBytes", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setClob", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setDate", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setDouble", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setFloat", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setInt", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setLong", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setNull", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setObject", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setShort", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setTime", "*", false);
		Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher", "org.postgresql.jdbc2.AbstractJdbc2Statement", "setTimestamp", "*", false);
		
		// JPA
		Rules.addIntercept("javax.persistence.EntityManager", "find", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", false);
		// EntityManager and Query are not Statements, so postProcess builds no Sql request for
		// these calls.
		Rules.addIntercept("javax.persistence.EntityManager", "flush", "()V", false);
		Rules.addIntercept("javax.persistence.EntityManager", "persist", "(Ljava/lang/Object;)V", false);
		Rules.addIntercept("javax.persistence.EntityManager", "refresh", "(Ljava/lang/Object;)V", false);
		Rules.addIntercept("javax.persistence.EntityManager", "createQuery", "(Ljava/lang/String;)Ljavax/persistence/Query;", false);
		Rules.addIntercept("javax.persistence.EntityManager", "createNamedQuery", "(Ljava/lang/String;)Ljavax/persistence/Query;", false);
		Rules.addIntercept("javax.persistence.Query", "executeUpdate", "()I", false);
		Rules.addIntercept("javax.persistence.Query", "getResultList", "()Ljava/util/List;", false);
		Rules.addIntercept("javax.persistence.Query", "getSingleResult", "()Ljava/lang/Object;", false);
		
	}

	/**
	 * Returns true only for connect on a java.sql.Driver instance; DataSource, pool and statement
	 * calls, and connect on any non-Driver object, give false.
	 */
	public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
		return CONNECT.equals(method) && (src instanceof Driver);
	}
	
	/**
	 * Returns true only for the probe query sent through Statement.executeQuery with a SQL
	 * argument; the same SQL passed to execute gives false, and wayIn is not consulted, so the
	 * check applies in both directions.
	 */
	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {

		// skip the isolation level probe query
		if ((src instanceof Statement) && (EXECUTE_QUERY.equals(method)) && (args.length > 0)) {
			// String.equals gives false for a null or non-String argument, and the match is exact,
			// so extra spaces or different case let the query through.
			if ("values current isolation".equals(args[0])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every path returns false. Category 50 goes to any Statement source or java.sql spec:
	 * "java.sql.Connection" matches, but "javax.sql.DataSource" does not, because "javax" differs
	 * from "java." at its fifth character.
	 */
	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		// give JDBC calls their own category
		if ((src instanceof Statement) || (spec.startsWith("java.sql"))) {
			frame.setCategory(50);
		}
		
		// Only execute-prefixed calls with zero or one argument are recorded, and only when
		// request/response capture is on; two-argument overloads such as execute(String, int) are
		// skipped.
		if ((src instanceof Statement) && (method.startsWith(EXECUTE)) && (method.startsWith(EXECUTE)) && (args.length < 2) && (TransactionDispatcher.isCaptureRequestResponse())) {
			// A StatementInfo is created the first time a statement is seen and stored under the
			// statement object, so later executions on the same statement reuse it and its
			// remembered SQL.
			StatementInfo si = (StatementInfo) ConnectionDispatcher.getStatements().get(src);
			if (si == null) {
				si = new StatementInfo();
				ConnectionDispatcher.getStatements().put(src, si);
			}
			// check if we can get the sql being used
			if (args.length == 1 && (args[0] instanceof String)) {
				si.setSql((String)args[0]);
			}
			// Frame arguments are set only for non-empty SQL; otherwise they are left unchanged.
			if ((si.getSql() != null) && (si.getSql().length() > 0)) {
				frame.setArguments(new Object[] { si.getSql() });
			}
			// Tries three sources in turn: the key from Statement.getConnection, then
			// ConnectionDispatcher.getConnection for the statement, then the single tracked
			// connection if exactly one exists. With two or more tracked connections and no match,
			// ci stays null.
			ConnectionInfo ci = null;
			// An SQLException from getConnection also skips the later fallbacks, leaving ci null
			// and the frame without new state.
			try {
				Connection cn = ((Statement)src).getConnection();
				ci = (ConnectionInfo) ConnectionDispatcher.getJDBCConnections().get(cn);
				if (ci == null) {
					cn = ConnectionDispatcher.getConnection((Statement)src);
					ci = (ConnectionInfo) ConnectionDispatcher.getJDBCConnections().get(cn);
				}
				if ((ci == null) && (ConnectionDispatcher.getJDBCConnections().size() == 1)) {
					ci = (ConnectionInfo) ConnectionDispatcher.getJDBCConnections().values().iterator().next();
				}
			} catch (SQLException sex) {
			}
			// State is set only when a ConnectionInfo was found; without one the frame keeps
			// whatever state it already had.
			if (ci != null) {
				StringBuffer state = new StringBuffer();
				state.append("<JDBC>");
				state.append("<Url>").append(StringUtils.toEscapedXMLString(ci.getUrl())).append("</Url>");
				state.append("<User>").append(StringUtils.toEscapedXMLString(ci.getUsername())).append("</User>");
				state.append("<Password>").append(StringUtils.toEscapedXMLString(ci.getEncryptedPassword())).append("</Password>");
				state.append("</JDBC>");
				frame.setState(state.toString());
			}
			StringBuffer request = new StringBuffer();
			request.append("<Sql>");
			// SQL and parameter values are XML escaped, like the Url, User and
			// Password in the state; a null SQL appears as "null".
			request.append("<Query>").append(StringUtils.toEscapedXMLString(String.valueOf(si.getSql()))).append("</Query>");
			// Parameters follow the map's iteration order. For SQL select * from t where id=? and
			// one parameter entry 1 mapped to 42, the request is a Sql element holding a Query
			// with that text and one Param whose Key is 1 and whose Value is 42.
			for (Iterator it = si.getParams().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				request.append("<Param>");
				request.append("<Key>").append(StringUtils.toEscapedXMLString(String.valueOf(e.getKey()))).append("</Key>");
				request.append("<Value>").append(StringUtils.toEscapedXMLString(String.valueOf(e.getValue()))).append("</Value>");
				request.append("</Param>");
			}
			request.append("</Sql>");
			frame.setRequest(request.toString());
			// An executeUpdate Integer such as 3 or an execute Boolean becomes the response text
			// "3" or "true", with an empty DataSet as accumulator; the int[] from executeBatch
			// matches neither branch, so no response or accumulator is set.
			if ((ret instanceof Integer) || (ret instanceof Boolean)) {
				frame.setResponse(ret.toString());
				DataSet accumulator = new DataSet();
				frame.setAccumulator(accumulator);
				si.setResult(accumulator);
			} else if (ret instanceof ResultSet) {
				// The ResultSet is linked back to its statement in ConnectionDispatcher before a
				// DataSet wraps it; the same DataSet object becomes both the frame's accumulator
				// and the statement's result.
				ConnectionDispatcher.setResulSetStatement((ResultSet)ret, (Statement)src);
				DataSet accumulator = new DataSet((ResultSet)ret);
				frame.setAccumulator(accumulator);
				si.setResult(accumulator);
			}
		}

		// The frame is filled in place, and the result is false whether or not anything was
		// recorded.
		return false;
	}
	
}
