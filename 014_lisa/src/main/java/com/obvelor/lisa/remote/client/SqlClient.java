package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL against the broker's database, or against a database an agent is connected to (named by the
 * connection info the agent tracked). Tables and columns come in the row layout of JDBC
 * <code>getTables</code> and <code>getColumns</code>.
 */
public class SqlClient extends AbstractClient {

    private static final String BROKER = "com.obvelor.lisa.remote.client.SqlClient.";

    SqlClient(AgentClient ac) {
        super(ac);
    }

    public DataSet getSQLTables() throws JMSInvocationException {
        return (DataSet) JMSConsoleClient.invoke(new JMSMethodInvocation("return " + BROKER + "brokerTables();"));
    }

    public DataSet getSQLTables(IAgentInfo info, ConnectionInfo ci) throws JMSInvocationException {
        return (DataSet) m_agentClient.eval(info, "return " + BROKER + "tables($1.getConnection());", new Serializable[] { ci });
    }

    public DataSet getSQLColumns(String schema, String table) throws JMSInvocationException {
        return (DataSet) JMSConsoleClient.invoke(new JMSMethodInvocation("return " + BROKER + "brokerColumns($1, $2);", new Serializable[] { schema, table }));
    }

    public DataSet getSQLColumns(IAgentInfo info, ConnectionInfo ci, String schema, String table) throws JMSInvocationException {
        return (DataSet) m_agentClient.eval(info, "return " + BROKER + "columns($1.getConnection(), $2, $3);", new Serializable[] { ci, schema, table });
    }

    /** @return a DataSet for a query, an Integer update count otherwise */
    public Serializable execSQL(String query) throws JMSInvocationException {
        return (Serializable) JMSConsoleClient.invoke(new JMSMethodInvocation("return " + BROKER + "brokerExec($1);", new Serializable[] { query }));
    }

    public Serializable execSQL(IAgentInfo info, ConnectionInfo ci, String query) throws JMSInvocationException {
        return (Serializable) m_agentClient.eval(info, "return " + BROKER + "exec($1.getConnection(), $2);", new Serializable[] { ci, query });
    }

    // Run where the invocation lands (broker or agent); each closes the connection it is given.

    public static DataSet brokerTables() throws SQLException {
        return tables(PersistManager.getSafeConnection());
    }

    public static DataSet brokerColumns(String schema, String table) throws SQLException {
        return columns(PersistManager.getSafeConnection(), schema, table);
    }

    public static Serializable brokerExec(String query) throws SQLException {
        return exec(PersistManager.getSafeConnection(), query);
    }

    public static DataSet tables(Connection c) throws SQLException {
        try {
            return toDataSet(c.getMetaData().getTables(null, null, "%", null));
        } finally {
            c.close();
        }
    }

    public static DataSet columns(Connection c, String schema, String table) throws SQLException {
        try {
            DatabaseMetaData md = c.getMetaData();
            return toDataSet(md.getColumns(null, schema, table, "%"));
        } finally {
            c.close();
        }
    }

    public static Serializable exec(Connection c, String query) throws SQLException {
        try {
            Statement st = c.createStatement();
            try {
                if (st.execute(query)) {
                    return toDataSet(st.getResultSet());
                }
                return Integer.valueOf(st.getUpdateCount());
            } finally {
                st.close();
            }
        } finally {
            c.close();
        }
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        try {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnName(i + 1);
            }
            List rows = new ArrayList();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object o = rs.getObject(i + 1);
                    row[i] = o == null || o instanceof Serializable ? o : o.toString();
                }
                rows.add(row);
            }
            DataSet ds = new DataSet(names, rows);
            for (int i = 0; i < n; i++) {
                ds.getColumns()[i].setLabel(md.getColumnLabel(i + 1));
            }
            return ds;
        } finally {
            rs.close();
        }
    }
}
