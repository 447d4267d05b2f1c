package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.TimerUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

public class ConnectionDispatcher {

    private static final Log s_callLogger = Log.getLogger(ConnectionDispatcher.class.getName());

    private static final String JCA_CONNECTION = "javax.resource.cci.Connection";
    private static final String JCA_RESULTSET = "javax.resource.cci.ResultSet";
    private static final String JCA_CONNECTION_MANAGER = "javax.resource.spi.ConnectionManager";
    private static final String JCA_MANAGED_CONNECTION = "javax.resource.spi.ManagedConnection";

    private static final String CONNECT = "connect";
    private static final String GET_CONNECTION = "getConnection";
    private static final String ALLOCATE_CONNECTION = "allocateConnection";

    private static final String CREATE = "create";
    private static final String PREPARE = "prepare";
    private static final String GET_RESULT_SET = "getResultSet";
    private static final String CLOSE = "close";
    private static final String NEXT = "next";

    private static final Map s_jdbcConnections = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    private static final Map s_jcaConnections = Collections.synchronizedMap(new IdentityWeakReferenceMap(true));
    private static final Map s_statements = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    private static final Map s_statements2Connections = Collections.synchronizedMap(new IdentityWeakReferenceMap(true));
    private static final Map s_resultsets2Statements = Collections.synchronizedMap(new IdentityWeakReferenceMap(true));
    private static final Map s_resultsets2Datasets = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    private static boolean s_initialized = false;
    private static boolean s_disabled = false;
    private static boolean s_computeOverhead = false;
    private static long s_preInvocations = 0;
    private static long s_totalPreTime = 0;
    private static long s_postInvocations = 0;
    private static long s_totalPostTime = 0;

    private static Driver s_simJDBCDriver = null;
    private static Method s_createConnection = null;
    private static Method s_getInitialState = null;

    private static Constructor s_simPooledConnection = null;
    private static Constructor s_simXAConnection = null;

    private static final ThreadLocal s_hijackingDriver = new ThreadLocal();
    private static final ThreadLocal s_hijackingDS = new ThreadLocal();
    private static final ThreadLocal s_realConnection = new ThreadLocal();

    private static final ThreadLocal s_lastUrl = new ThreadLocal();
    private static final ThreadLocal s_lastProps = new ThreadLocal();

    private static final Map s_dsConnections = Collections.synchronizedMap(new WeakHashMap());

    private static boolean s_jdbcSimEnabled = Rules.getBoolean("VIRTUALIZE_JDBC_ENABLED", true);
    private static final String s_jdbcSimPort = Rules.getString("VIRTUALIZE_JDBC_PORT", "2999");
    private static final int s_jdbcStartupState = Rules.getInt("VIRTUALIZE_JDBC_STARTUP_STATE", 1);
    private static final boolean s_jdbcRequireRemote = Rules.getBoolean("VIRTUALIZE_JDBC_REQUIRE_REMOTE", false);
    private static final Pattern s_driverMatches = Pattern.compile(Rules.getString("VIRTUALIZE_JDBC_DRIVER_MATCHES", ".*"));
    private static final Pattern s_urlMatches = Pattern.compile(Rules.getString("VIRTUALIZE_JDBC_URL_MATCHES", ".*"));

    /**
     * Loads the virtualization driver once by reflection; s_initialized is set even after a
     * failure, so a missing or broken driver is never retried and its fields stay null, which the
     * hijack methods check.
     */
    private synchronized static void initialize() {
        if (!s_initialized && s_jdbcSimEnabled) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() {
                        try {
                            // JDBC virtualization is disabled inside LISA processes
                            if (JMSConnectionConstants.isLisaProcess()) {
                                // Setting this to false also makes every later hijack return at
                                // once.
                                s_jdbcSimEnabled = false;
                                return null;
                            }

                            // These properties are set before the driver class is loaded, so that
                            // the driver can read them as it starts up.
                            System.setProperty("lisa.jdbc.sim.port", s_jdbcSimPort);
                            System.setProperty("lisa.jdbc.sim.require.remote", String.valueOf(s_jdbcRequireRemote));
                            Class simJDBCDriverClass = Class.forName("com.obvelor.lisa.vse.jdbc.driver.Driver");
                            s_simJDBCDriver = (Driver) simJDBCDriverClass.newInstance();
                            s_createConnection = simJDBCDriverClass.getDeclaredMethod("createConnection", new Class[] { Connection.class,
                                    String.class, Properties.class, Integer.TYPE });
                            s_createConnection.setAccessible(true);
                            s_getInitialState = simJDBCDriverClass.getDeclaredMethod("getInitialState", new Class[] { String.class,
                                    String.class, Integer.TYPE });
                            s_getInitialState.setAccessible(true);
                            s_simPooledConnection = Class.forName("com.obvelor.lisa.vse.jdbc.driver.VSEPooledConnection")
                                    .getDeclaredConstructor(new Class[] { Connection.class });
                            s_simXAConnection = Class.forName("com.obvelor.lisa.vse.jdbc.driver.VSEXAConnection")
                                    .getDeclaredConstructor(new Class[] { Connection.class, XAResource.class });
                            s_simPooledConnection.setAccessible(true);
                            s_simXAConnection.setAccessible(true);
                            Log.getLogger().info("JDBC Virtualization Driver started on port " + s_jdbcSimPort);
                        } catch (ClassNotFoundException cnfe) {
                            // ignore, the virtualization driver is not available
                            return null;

                        } catch (Exception e) {
                            Log.getLogger().error("JDBC Virtualize methodHijack", e);
                        }

                        return null;
                    }

                });
            } catch (PrivilegedActionException pae) {
                Log.getLogger().error("ConnectionDispatcher.<clinit>", pae);
            }

            s_initialized = true;
        }
    }

    /**
     * Called before each instrumented JDBC or JCA method. Resources are released here on close, so
     * the maps do not keep entries for closed objects until they are collected.
     */
    public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args,
            Object ret) {
        if (Agent.DEACTIVATED || s_disabled) {
            return;
        }
        if (s_computeOverhead) {
            // These counters are plain statics with no synchronization, so counts from concurrent
            // threads may be lost; they serve only as overhead estimates.
            s_preInvocations++;
        }
        long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            initialize();

            // only handle calls while dispatching and not suspended
            if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended()
                    || TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("ConnectionDispatcher.methodEnter: " + clazz + '.' + method + signature);
            }

            if (src instanceof Driver) {
                if (CONNECT.equals(method)) {
                    // The hint is set on entry to connect and reset to 0 when it exits.
                    TransactionDispatcher.setProtocolHint(50);
                }

            } else if (src instanceof PreparedStatement) {
                // For setXxx(index, value) calls, args[0] is the parameter index or name and
                // args[1] the value; calls with one argument are skipped.
                if (JMSAgentClient.isConnected() && (method.startsWith("set")) && (args.length > 1)) {
                    // record the parameter set on the prepared statement
                    StatementInfo si = (StatementInfo) s_statements.get(src);// create it if it's not
                    if (si == null) {
                        s_statements.put(src, si = new StatementInfo());
                    }
                    si.getParams().put(args[0], args[1]);
                }
            }

            // This is a separate chain from the one above, so a PreparedStatement is checked for
            // close here as well.
            if (src instanceof Statement) {
                if (CLOSE.equals(method)) {
                    s_statements.remove(src);
                }
            } else if (JCA_CONNECTION.equals(spec)) {
                if (CLOSE.equals(method)) {
                    s_jcaConnections.remove(src);
                }
            } else if (JCA_RESULTSET.equals(spec)) {
                if (CLOSE.equals(method)) {
                    s_resultsets2Datasets.remove(src);
                }
            }
        } finally {
            s_totalPreTime += start != 0 ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    /**
     * Called after each instrumented method returns. Connections and statements are recorded
     * before the dispatching check, so they are known even if they were made before dispatching
     * began.
     */
    public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args,
            Object ret) {
        if (Agent.DEACTIVATED || s_disabled) {
            return;
        }

        if (s_computeOverhead) {
            s_postInvocations++;
        }
        long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            initialize();

            if (src instanceof Driver) {
                if (CONNECT.equals(method)) {
                    TransactionDispatcher.setProtocolHint(0);
                    final Connection cn = (Connection) ret;
                    // Driver.connect(url, info) always has two arguments; a null return means the
                    // driver rejected the url, and nothing is recorded then.
                    if (cn != null && args.length == 2) {
                        final String url = (String) args[0];
                        final Properties props = (Properties) args[1];
                        // Register the connection even when dispatching is not started, so it can be reported later
                        final ConnectionInfo ci = new ConnectionInfo(src.getClass().getName(), url, props);
                        s_jdbcConnections.put(cn, ci);
                        if (s_jdbcSimEnabled) {
                            // Read by a data source hijack on this thread to find the
                            // ConnectionInfo of the real connection opened for it.
                            s_realConnection.set(cn);
                            s_callLogger.dev("Registering connection info for " + cn.getClass().getName() + '@' + cn.hashCode() + " ("
                                    + cn + ")" + ": " + ci);
                        }
                    }
                }
            } else if (src instanceof DataSource) {
                if (GET_CONNECTION.equals(method) && args.length == 2) {
                    // Only connections already recorded by a driver connect get the credentials;
                    // getConnection() with no arguments is skipped.
                    final ConnectionInfo ci = (ConnectionInfo) s_jdbcConnections.get(ret);
                    if (ci != null) {
                        ci.setUsername((String) args[0]);
                        ci.setPassword((String) args[1]);
                    }
                }
            } else if ((JCA_CONNECTION_MANAGER.equals(spec) && (ALLOCATE_CONNECTION.equals(method)))
                    || (JCA_MANAGED_CONNECTION.equals(spec) && (GET_CONNECTION.equals(method)))) {
                // For both allocateConnection and ManagedConnection.getConnection, args[1] is the
                // ConnectionRequestInfo, which becomes the value reported by
                // getJCAConnectionInfos.
                if (ret != null && args[1] != null) {
                    // correlate the connection to its request info
                    s_jcaConnections.put(ret, args[1]);
                }
            } else if (src instanceof Connection) {
                if (method.startsWith(PREPARE)) {
                    StatementInfo si = (StatementInfo) s_statements.get(ret);// create it if it's not
                    if (si == null && ret != null) {
                        s_statements.put(ret, si = new StatementInfo());
                    }
                    // If ret is null, si stays null and this line throws a NullPointerException.
                    si.setSql(args[0].toString());
                    if (ret != null) {
                        s_statements2Connections.put(ret, src);
                    }
                }
                if (method.startsWith(CREATE)) {
                    StatementInfo si = (StatementInfo) s_statements.get(ret);// create it if it's not
                    if (si == null && ret != null) {
                        s_statements.put(ret, si = new StatementInfo());
                    }
                    if (ret != null) {
                        s_statements2Connections.put(ret, src);
                    }
                }
            }

            // only handle calls while dispatching and not suspended
            if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended()
                    || TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("ConnectionDispatcher.methodExit: " + clazz + '.' + method + signature);
            }

            if (!JMSAgentClient.isConnected()) {
                return;
            }

            if (JCA_RESULTSET.equals(spec)) {
                if (NEXT.equals(method)) {
                    Boolean hasRow = (Boolean) ret;
                    // A false result means the cursor is past the last row, so there is nothing to
                    // record.
                    if (hasRow.booleanValue()) {
                        ResultSet rs = (ResultSet) src;
                        // accumulate the row in just one DataSet
                        DataSet accumulator = (DataSet) s_resultsets2Datasets.get(rs);
                        if (accumulator != null) {
                            accumulator.addRow(rs);
                        }
                    }
                }
            } else if (src instanceof ResultSet) {
                if (NEXT.equals(method)) {
                    Boolean hasRow = (Boolean) ret;
                    if (hasRow.booleanValue()) {
                        ResultSet rs = (ResultSet) src;
                        Statement statement1 = null;
                        Statement statement2 = null;
                        // Two ways are tried to find the statement: the mapping recorded by
                        // getResultSet or a callable out parameter, and the driver's own
                        // getStatement; they may differ when the driver wraps statements.
                        statement1 = (Statement) s_resultsets2Statements.get(rs);
                        try {
                            statement2 = rs.getStatement();
                        } catch (Exception e) {
                            if (statement1 == null) {
                                Log.getLogger()
                                        .debug(clazz + '.' + method + " yielded " + e + ". JDBC ResultSet may not be available");
                            }
                        }
                        StatementInfo si1 = (StatementInfo) s_statements.get(statement1);
                        StatementInfo si2 = (StatementInfo) s_statements.get(statement2);
                        if (si1 != null) {
                            MultiDataSet ds = si1.getResult();
                            if (ds != null) {
                                DataSet rds = ds.getDataSetForResultSet(rs);
                                if (rds != null) {
                                    rds.addRow(rs);
                                }
                            }
                        }
                        // When both ways find the same StatementInfo, the row is added only once.
                        if (si2 != null && si1 != si2) {
                            MultiDataSet ds = si2.getResult();
                            if (ds != null) {
                                DataSet rds = ds.getDataSetForResultSet(rs);
                                if (rds != null) {
                                    rds.addRow(rs);
                                }
                            }
                        }

                    }
                }
            } else if (src instanceof Statement) {
                if (src instanceof CallableStatement && method.startsWith("get")) {
                    if (args.length > 0) {
                        StatementInfo si = (StatementInfo) s_statements.get(src);
                        if (si != null && si.getResult() != null) {
                            si.getResult().addOutParam(args[0], ret);
                            if (ret instanceof ResultSet) {
                                setResulSetStatement((ResultSet) ret, (Statement) src);
                            }
                        }
                    }
                }
                if (GET_RESULT_SET.equals(method)) {
                    StatementInfo si = (StatementInfo) s_statements.get(src);
                    if (si != null) {
                        MultiDataSet ds = si.getResult();
                        ResultSet rs = (ResultSet) ret;
                        // Only an empty DataSet gets the result set bound, so rows already
                        // gathered are not replaced.
                        if (rs != null && ds != null && ds.isEmpty()) {
                            ds.addResultSet(rs);
                        }
                    }
                    if (ret != null) {
                        setResulSetStatement((ResultSet) ret, (Statement) src);
                    }
                }
            }
        } finally {
            s_totalPostTime += start != 0 ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    /**
     * Returns a virtual connection to use in place of the driver's own, or null to let the
     * original connect run; returns null whenever virtualization is disabled, the virtualization
     * driver did not load, the url is not accepted, or either filter pattern rejects the call.
     */
    public static Connection methodHijack(Driver driver, String url, Properties props) throws SQLException {
        if (!s_jdbcSimEnabled) {
            return null;
        }
        s_callLogger.dev("ConnectionDispatcher.methodHijack: " + driver.getClass().getName() + '@' + url);
        initialize();
        if (!driver.acceptsURL(url)) {
            return null;
        }
        if (s_simJDBCDriver != null) {
            if (!s_driverMatches.matcher(driver.getClass().getName()).matches()) {
                return null;
            }
            if (!s_urlMatches.matcher(url).matches()) {
                return null;
            }
            // Store the url and props before the reentry check, so that a data source hijack
            // running on this thread can still read them after its nested driver connect returns.
            s_lastUrl.set(url);
            s_lastProps.set(props);

            // Either flag blocks a hijack: a data source hijack on this thread already makes its
            // own virtual connection, so a driver connect inside it must stay real.
            if (s_hijackingDriver.get() == Boolean.TRUE || s_hijackingDS.get() == Boolean.TRUE) {
                return null;
            }
            s_hijackingDriver.set(Boolean.TRUE);
            try {
                // ask the virtualization driver for the initial state
                Integer state =
                        ((Integer) s_getInitialState.invoke(s_simJDBCDriver, new Object[] { url, props.getProperty("user"),
                                new Integer(s_jdbcStartupState) }));
                // State 3 builds a connection from the virtualization driver alone, with null as
                // the wrapped connection, so the real driver is never contacted.
                if (state.intValue() == 3) {
                    // set up a VSE only connection
                    return (Connection) s_createConnection.invoke(s_simJDBCDriver, new Object[] { null, url, props, state });
                }

                // must create the actual connection so the state can be virtualized
                Connection wrapped = driver.connect(url, props);
                if (wrapped == null) {
                    // if driver can't make a connection, don't bother with a vse connection
                    return null;
                }

                return (Connection) s_createConnection.invoke(s_simJDBCDriver, new Object[] { wrapped, url, props, state });
            } catch (IllegalAccessException iae) {
                return null;

            } catch (InvocationTargetException ite) {
                // An SQLException thrown inside the virtualization driver is rethrown unwrapped,
                // so the caller sees the same exception type as from a plain driver; any other
                // failure is logged and ends in null.
                if (ite.getTargetException() instanceof SQLException) {
                    throw (SQLException) ite.getTargetException();
                }
                Log.getLogger().error("ConnectionDispatcher.methodHijack: " + driver.getClass().getName() + '@' + url, ite);
            } finally {
                // Cleared in finally so an exception cannot leave this thread marked as hijacking,
                // which would turn off virtualization for all later connects on it.
                s_hijackingDriver.set(Boolean.FALSE);
            }
        }
        return null;
    }

    /**
     * Works like the Connection hijack for pooled data sources and returns null to let the
     * original call go on; the reentry flag keeps nested data source calls on this thread
     * unwrapped.
     */
    public static PooledConnection methodHijack(ConnectionPoolDataSource ds, String username, String password) throws SQLException {
        if (!s_jdbcSimEnabled) {
            return null;
        }
        s_callLogger.dev("ConnectionDispatcher.methodHijack: " + ds.getClass().getName());
        initialize();
        if (s_simPooledConnection != null) {
            if (s_hijackingDS.get() == Boolean.TRUE) {
                return null;
            }
            s_hijackingDS.set(Boolean.TRUE);
            try {
                // Cleared first so that only a connection registered by a driver connect inside
                // the getPooledConnection call below can be taken as the real connection for this
                // call.
                s_realConnection.set(null);
                PooledConnection wrapped = null;
                try {
                    // A failure here is only logged, because state 3 below can still produce a
                    // virtual connection with no real one.
                    wrapped = ds.getPooledConnection(username, password);
                } catch (Exception e) {
                    Log.getLogger().debug("methodHijack: " + e.toString());
                }

                // These are the url and props from the last driver hijack on this thread, and may
                // be null if none has run; the data source API itself passes only the username and
                // password.
                String url = (String) s_lastUrl.get();
                Properties props = (Properties) s_lastProps.get();
                String user = (props != null) ? props.getProperty("user") : null;

                // ask the virtualization driver for the initial state
                Integer state =
                        ((Integer) s_getInitialState.invoke(s_simJDBCDriver, new Object[] { url, user, new Integer(s_jdbcStartupState) }));

                if (state.intValue() == 3) {
                    // set up a VSE only connection
                    Connection vseConnection =
                            (Connection) s_createConnection.invoke(s_simJDBCDriver, new Object[] { null, url, props, state });
                    if (wrapped != null) {
                        try {
                            wrapped.close();
                        } catch (SQLException e) {
                            Log.getLogger().debug("methodHijack: " + e.toString());
                        }
                    }
                    return (PooledConnection) s_simPooledConnection.newInstance(new Object[] { vseConnection });
                }

                if (wrapped == null) {
                    return null;
                }

                // reuse the virtual connection already created for this driver connection
                Connection intermediate = wrapped.getConnection();
                // Keyed weakly by the connection of the pooled connection, so repeated requests
                // that return the same underlying connection share one virtual wrapper, and the
                // entry is dropped once that connection is collected.
                PooledConnection pooledVseConnection = (PooledConnection) s_dsConnections.get(intermediate);
                if (pooledVseConnection == null) {
                    // look up the connection info recorded for the real or the intermediate connection
                    Connection real = (Connection) s_realConnection.get();
                    ConnectionInfo info = (ConnectionInfo) s_jdbcConnections.get(real);
                    if (info == null) {
                        info = (ConnectionInfo) s_jdbcConnections.get(intermediate);
                    }
                    if (info == null) {
                        Log.getLogger().warn(
                                "No connection info found for "
                                        + (real != null ? real.getClass().getName() + '@' + real.hashCode() + " (" + real + ')' : "null"));

                        // With nothing recorded there is no url to give the virtualization driver,
                        // so null lets the caller go on unvirtualized.
                        if (s_jdbcConnections.size() <= 0) {
                            return null;
                        }

                        // if there are any connections recorded, at least try to get to one of them
                        info = (ConnectionInfo) s_jdbcConnections.values().iterator().next();
                    }

                    // The state is asked again with the recorded url and user, because the ones
                    // from the last hijack may be null or belong to another connection.
                    state = ((Integer) s_getInitialState.invoke(s_simJDBCDriver, new Object[] { info.getUrl(), info.getUsername(),
                            new Integer(s_jdbcStartupState) }));

                    Connection vseConnection = (Connection) s_createConnection.invoke(s_simJDBCDriver, new Object[] { intermediate,
                            info.getUrl(), info.getProperties(), state });
                    s_dsConnections.put(intermediate,
                            pooledVseConnection = (PooledConnection) s_simPooledConnection.newInstance(new Object[] { vseConnection }));
                }

                return pooledVseConnection;
            } catch (IllegalAccessException e) {
                return null;

            } catch (InstantiationException e) {
                // falls through to return null
            } catch (InvocationTargetException ite) {
                if (ite.getTargetException() instanceof SQLException) {
                    throw (SQLException) ite.getTargetException();
                }
                Log.getLogger().error("ConnectionDispatcher.methodHijack: " + ds, ite);
            } finally {
                // Cleared in finally, like the flag, so a later call on this thread cannot pick up
                // a stale real connection.
                s_realConnection.set(null);
                s_hijackingDS.set(Boolean.FALSE);
            }
        }
        return null;
    }

    /**
     * Same flow as the pooled data source hijack, except that the virtual XA connection also
     * carries the XA resource of the real connection.
     */
    public static XAConnection methodHijack(XADataSource ds, String username, String password) throws SQLException {
        if (!s_jdbcSimEnabled) {
            return null;
        }

        s_callLogger.dev("ConnectionDispatcher.methodHijack: " + ds.getClass().getName());
        initialize();
        if (s_simXAConnection != null) {
            if (s_hijackingDS.get() == Boolean.TRUE) {
                return null;
            }
            s_hijackingDS.set(Boolean.TRUE);
            try {
                s_realConnection.set(null);
                XAConnection wrapped = null;
                try {
                    wrapped = ds.getXAConnection(username, password);
                } catch (Exception e) {
                    Log.getLogger().debug("methodHijack: " + e.toString());
                }

                String url = (String) s_lastUrl.get();
                Properties props = (Properties) s_lastProps.get();
                String user = props != null ? props.getProperty("user") : null;

                // ask the virtualization driver for the initial state
                Integer state =
                        ((Integer) s_getInitialState.invoke(s_simJDBCDriver, new Object[] { url, user, new Integer(s_jdbcStartupState) }));

                if (state.intValue() == 3) {
                    // set up a VSE only connection
                    Connection vseConnection =
                            (Connection) s_createConnection.invoke(s_simJDBCDriver, new Object[] { null, url, props, state });
                    if (wrapped != null) {
                        try {
                            wrapped.close();
                        } catch (SQLException e) {
                            Log.getLogger().debug("methodHijack: " + e.toString());
                        }
                    }
                    // With no real connection the XA resource is null, so a state 3 XA connection
                    // has no real resource behind it.
                    return (XAConnection) s_simXAConnection.newInstance(new Object[] { vseConnection, null });
                }

                if (wrapped == null) {
                    return null;
                }

                // reuse the virtual connection already created for this driver connection
                Connection intermediate = wrapped.getConnection();
                XAConnection xaVseConnection = (XAConnection) s_dsConnections.get(intermediate);
                if (xaVseConnection == null) {
                    // look up the connection info recorded for the real or the intermediate connection
                    Connection real = (Connection) s_realConnection.get();
                    ConnectionInfo info = (ConnectionInfo) s_jdbcConnections.get(real);
                    if (info == null) {
                        info = (ConnectionInfo) s_jdbcConnections.get(intermediate);
                    }
                    if (info == null) {
                        Log.getLogger().warn(
                                "No connection info found for "
                                        + (real != null ? real.getClass().getName() + '@' + real.hashCode() + " (" + real + ')' : "null"));

                        if (s_jdbcConnections.size() <= 0) {
                            return null;
                        }

                        // if there are any connections recorded, at least try to get to one of them
                        info = (ConnectionInfo) s_jdbcConnections.values().iterator().next();
                    }

                    state = ((Integer) s_getInitialState.invoke(s_simJDBCDriver, new Object[] { info.getUrl(), info.getUsername(),
                            new Integer(s_jdbcStartupState) }));

                    Connection vseConnection = (Connection) s_createConnection.invoke(s_simJDBCDriver, new Object[] { intermediate,
                            info.getUrl(), info.getProperties(), state });
                    s_dsConnections.put(
                            intermediate,
                            xaVseConnection = (XAConnection) s_simXAConnection.newInstance(new Object[] { vseConnection,
                                    wrapped.getXAResource() }));
                }

                return xaVseConnection;
            } catch (IllegalAccessException e) {
                return null;

            } catch (InstantiationException e) {
                // falls through to return null
            } catch (InvocationTargetException ite) {
                if (ite.getTargetException() instanceof SQLException) {
                    throw (SQLException) ite.getTargetException();
                }
                Log.getLogger().error("ConnectionDispatcher.methodHijack: " + ds, ite);
            } finally {
                s_realConnection.set(null);
                s_hijackingDS.set(Boolean.FALSE);
            }
        }
        return null;
    }

    /**
     * Returns a copy, so the caller can iterate it while other threads change the map.
     */
    public static Set getJDBCConnectionInfos() {
        return new HashSet(s_jdbcConnections.values());
    }

    public static Map getStatementsToConnections() {
        return s_statements2Connections;
    }

    public static Set getJCAConnectionInfos() {
        return new HashSet(s_jcaConnections.values());
    }

    public static void setDisabled(boolean disabled) {
        s_disabled = disabled;
    }

    public static void setComputeOverhead(boolean computeOverhead) {
        s_computeOverhead = computeOverhead;
    }

    public static long getTotalPostTime() {
        return s_totalPostTime;
    }

    public static long getPostInvocations() {
        return s_postInvocations;
    }

    public static long getTotalPreTime() {
        return s_totalPreTime;
    }

    public static long getPreInvocations() {
        return s_preInvocations;
    }

    public static void resetOverhead() {
        s_preInvocations = 0;
        s_totalPreTime = 0;
        s_postInvocations = 0;
        s_totalPostTime = 0;
    }

    public static OverheadStats getOverhead() {
        OverheadStats stat = new OverheadStats();
        stat.PreInvocationCount = s_preInvocations;
        stat.PostInvocationCount = s_postInvocations;
        // Each measured call reads the thread CPU timer twice, so twice the timer cost per call is
        // taken off. For example, 1000 calls at 50 ns per read take off 2 * 1000 * 50 = 100000 ns.
        // The max keeps the result from going below 0.
        stat.PreInvocationTime = Math.max(0, s_totalPreTime - 2 * s_preInvocations * TimerUtils.getThreadCpuTimeOverhead());
        stat.PostInvocationTime = Math.max(0, s_totalPostTime - 2 * s_postInvocations * TimerUtils.getThreadCpuTimeOverhead());
        return stat;
    }

    /**
     * Returns the live synchronized map, so callers must synchronize on it while iterating.
     */
    public static Map getJDBCConnections() {
        return s_jdbcConnections;
    }

    public static Map getJCAConnections() {
        return s_jcaConnections;
    }

    public static Map getStatements() {
        return s_statements;
    }

    public static Connection getConnection(Statement statement) {
        return (Connection) s_statements2Connections.get(statement);
    }

    public static void setResulSetStatement(ResultSet resultset, Statement statement) {
        s_resultsets2Statements.put(resultset, statement);
    }

    public static void setResulSetDataset(ResultSet resultset, DataSet ds) {
        s_resultsets2Datasets.put(resultset, ds);
    }

}
