package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Runs one SQL statement over JDBC. A query's rows become the step's response as a
 * {@link JDBCResultSetCache}; an update's response is its row count. On a SQL error the test goes
 * to the step named by onSQLError.
 */
public class JDBCNode extends TestNode {
	@NonNls
	public static final String DRIVER = "driver";
	@NonNls
	public static final String CONNECT = "connect";
	@NonNls
	public static final String USER = "user";
	@NonNls
	public static final String PASSWORD = "password";
	@NonNls
	public static final String SQL = "sql";
	@NonNls
	public static final String ON_SQL_ERROR = "onSQLError";
	@NonNls
	public static final String USE_POOL = "usePool";
	@NonNls
	public static final String RESULT_SET = "resultSet";

	private static final Map<String, Connection> pool = new HashMap<String, Connection>();

	private String driver;
	private String connect;
	private String user;
	private String password;
	private String sql;
	private String onSQLError = "fail";
	private boolean useConnectionPool;
	private boolean resultSet = true;

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setConnect(String connect) {
		this.connect = connect;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setOnSQLError(String onSQLError) {
		this.onSQLError = onSQLError;
	}

	public void setUseConnectionPool(boolean useConnectionPool) {
		this.useConnectionPool = useConnectionPool;
	}

	public void setResultSet(boolean resultSet) {
		this.resultSet = resultSet;
	}

	public String getTypeName() {
		return ModuleLegacy.resources.get("test.jdbcn.typeNameMsg");
	}

	@Override
	protected void execute(TestExec ts) throws TestRunException {
		String url = ts.parseInState(connect);
		String u = ts.parseInState(user);
		String stmtText = ts.parseInState(sql);
		Connection conn = null;
		try {
			if (!StrUtil.isEmpty(driver)) {
				Class.forName(ts.parseInState(driver));
			}
			ts.raiseEvent(TestEvent.EVENT_REQUEST, name, stmtText, false);
			long start = System.currentTimeMillis();
			conn = getConnection(url, u, ts.parseInState(password));
			Object res;
			Statement stmt = conn.createStatement();
			try {
				if (resultSet) {
					res = new JDBCResultSetCache(stmt.executeQuery(stmtText), stmt.getWarnings());
				} else {
					res = String.valueOf(stmt.executeUpdate(stmtText));
				}
			} finally {
				stmt.close();
			}
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(System.currentTimeMillis() - start), false, quiet);
			ts.setLastResponse(res);
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res.toString(), false);
		} catch (Exception ex) {
			ts.setLastResponse(null);
			raiseNodeFailedEvent(ts, onSQLError, name,
					LisaException.exceptionToString(stmtText, name, ex.getMessage(), ex, true), null);
		} finally {
			if (!useConnectionPool && conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					// closing a connection that failed is of no interest
				}
			}
		}
	}

	private Connection getConnection(String url, String u, String pwd) throws SQLException {
		if (!useConnectionPool) {
			return DriverManager.getConnection(url, u, pwd);
		}
		synchronized (pool) {
			String key = url + '\n' + u;
			Connection conn = pool.get(key);
			if (conn == null || conn.isClosed()) {
				conn = DriverManager.getConnection(url, u, pwd);
				pool.put(key, conn);
			}
			return conn;
		}
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		driver = XMLUtils.findChildGetItsText(node, DRIVER);
		connect = XMLUtils.findChildGetItsText(node, CONNECT);
		user = XMLUtils.findChildGetItsText(node, USER);
		password = XMLUtils.findChildGetItsText(node, PASSWORD);
		sql = XMLUtils.findChildGetItsText(node, SQL);
		if (connect == null || sql == null) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.jdbcn.needconnectsql"), null);
		}
		String s = XMLUtils.findChildGetItsText(node, ON_SQL_ERROR);
		onSQLError = StrUtil.isEmpty(s) ? "fail" : s;
		useConnectionPool = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, USE_POOL), false);
		resultSet = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, RESULT_SET), true);
	}

	@Override
	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, DRIVER, StrUtil.safeString(driver));
		XMLUtils.streamTagAndChild(pw, CONNECT, StrUtil.safeString(connect));
		XMLUtils.streamTagAndChild(pw, USER, StrUtil.safeString(user));
		XMLUtils.streamTagAndChild(pw, PASSWORD, StrUtil.safeString(password));
		XMLUtils.streamTagAndChild(pw, SQL, StrUtil.safeString(sql));
		XMLUtils.streamTagAndChild(pw, ON_SQL_ERROR, StrUtil.safeString(onSQLError));
		XMLUtils.streamTagAndChild(pw, USE_POOL, String.valueOf(useConnectionPool));
		XMLUtils.streamTagAndChild(pw, RESULT_SET, String.valueOf(resultSet));
	}
}
