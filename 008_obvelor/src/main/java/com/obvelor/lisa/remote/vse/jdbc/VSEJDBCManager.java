package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.stats.AgentStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.ParamInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementParameter;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.BytecodeUtils;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.CollectionUtils;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.KeyValuePair;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ObjectUtils;
import com.obvelor.lisa.remote.utils.SQLUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.vse.VSEException;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEFrameBuilder;
import com.obvelor.lisa.remote.vse.VSEMethodHelper;
import com.obvelor.lisa.remote.vse.VSENoMatchException;
import com.obvelor.lisa.remote.vse.VSEProtocolInfo;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The config map, method helper and mode flags belong to each instance. All object-tracking maps
 * are static, so every instance and every thread sees the same tracked connections, statements and
 * result sets.
 */
public class VSEJDBCManager extends VSEProtocolManager {
    private static final Log s_log = Log.getLogger(VSEJDBCManager.class.getName());

    public static final String NAME = "JDBC";
    private static final String DRIVER_CLASS = "java.sql.Driver";
    private static final String CONNECTION_CLASS = "java.sql.Connection";
    private static final String STATEMENT_CLASS = "java.sql.Statement";
    private static final String RESULSET_CLASS = "java.sql.ResultSet";
    private static final String BLOB_CLASS = "java.sql.Blob";
    private static final String CLOB_CLASS = "java.sql.Clob";
    private static final String XADATASOURCE_CLASS = "javax.sql.XADataSource";
    private static final String XACONNECTION_CLASS = "javax.sql.XAConnection";
    private static final String XARESOURCE_CLASS = "javax.transaction.xa.XAResource";

    /**
     * Vendor-specific class names registered in fillInInfo. onHijack compares the hijacked spec
     * string against some of them to route calls that the JDBC interface checks alone would not
     * pick up.
     */
    private static final String DERBY_INTERNAL_DRIVER = "org.apache.derby.jdbc.InternalDriver";
    private static final String DERBY_XADATASOURCE_CLASS = "org.apache.derby.jdbc.EmbeddedXADataSource";
    private static final String DERBY_POOLED_CONNECTION_CLASS = "org.apache.derby.jdbc.EmbedPooledConnection";
    private static final String DERBY_XACONNECTION_CLASS = "org.apache.derby.jdbc.EmbedXAConnection";

    private static final String TERADATA_CONNECTION_BASE = "com.teradata.jdbc.jdbc_4.TDSession";
    private static final String TERADATA_STATEMENT_BASE = "com.teradata.jdbc.jdbc_4.TDStatement";
    private static final String TERADATA_PREPARED_STATEMENT_BASE = "com.teradata.jdbc.jdbc_4.TDPreparedStatement";
    private static final String TERADATA_RESULTSET_BASE = "com.teradata.jdbc.jdbc_4.TDResultSet";

    /**
     * Key of the URL filter in the properties passed to virtualize and unvirtualize; its value
     * decides whether a call adds or removes configuration at all.
     */
    private static final String URL_PATTERN = "url_pattern";
    /**
     * getCursorName on a virtual result set returns this prefix followed by the backing DataSet
     * id, e.g. id 7 gives "rs-cursor-7".
     */
    private static final String CURSOR_NAME_PREFIX = "rs-cursor-";
    /**
     * Interfaces implemented by the proxy that getMetaData returns on a connection while the
     * database is down.
     */
    private static final Class[] CONNECTION_META_DATA_INTERFACES = new Class[] { DatabaseMetaData.class };

    /**
     * Each tracking map is wrapped by Collections.synchronizedMap, so single get and put calls are
     * serialized across threads. Connections map to the Driver that created them here, which
     * getLocalDriver reads back.
     */
    private static final Map s_connections2Drivers = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Holds the ConnectionInfo of every hijackable connection. Connection, statement, execute and
     * XA handling all start from a lookup here, and a connection absent from this map is never
     * virtualized.
     */
    private static final Map s_connections2ConnectionInfos = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Holds the StatementInfo of each statement created on a tracked connection. It collects the
     * SQL, bound parameters and last MultiDataSet result across calls on that statement.
     */
    private static final Map s_statements2StatementInfos = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Maps each tracked statement to the connection that created it. Execute, getConnection and
     * isDbUp(Statement) follow this link to reach the ConnectionInfo.
     */
    private static final Map s_statements2Connections = Collections.synchronizedMap(new IdentityWeakReferenceMap(true));
    /**
     * Maps each result set generated from a DataSet back to that DataSet. onResultSetHijack serves
     * a result set only when it is found here.
     */
    private static final Map s_resultsets2Datasets = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Maps generated result sets to the statement that produced them, so ResultSet.getStatement
     * can answer without a real driver.
     */
    private static final Map s_resultsets2Statements = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Maps configured Blob or Clob instances to the BlobImpl or ClobImpl that holds their content;
     * the LOB handlers delegate through it.
     */
    private static final Map s_lobs2LobImpls = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Filled when an XAResource is constructed with a tracked connection; only XA resources found
     * here get synthetic XA answers.
     */
    private static final Map s_xaResourcesToConnectionInfos = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    /**
     * Per-URL flag of whether the real database seems reachable. The first connect to a URL stores
     * TRUE, and a failing real connect stores FALSE. No code here sets it back to TRUE, so after
     * one failure every later connect to that URL skips the real driver.
     */
    private static final Map s_dbAppearsUp = Collections.synchronizedMap(new HashMap());

    private final VSEJDBCConfigMap m_jdbcConfigMap = new VSEJDBCConfigMap();
    /**
     * Shares the config map, so default answers it resolves reflect the current virtualization
     * settings.
     */
    private final JDBCMethodHelper m_methodHelper = new JDBCMethodHelper(m_jdbcConfigMap);

    /**
     * Set by the first virtualize call that adds a filter and never cleared in this class;
     * unvirtualize only uses it to issue a warning.
     */
    private boolean m_wasInPlayback;
    /**
     * Guards virtualizeRegisteredClassNames so the registered classes are instrumented once,
     * however many URL patterns are added later.
     */
    private boolean m_wasVirtualized;

    static {
        // Runs once when the class is initialized, making the JDBC frame builder available before
        // any frame is built.
        VSEFrameBuilder.Factory.registerVSEFrameBuilder(new VSEJDBCFrameBuilder());
    }

    public String getName() {
        return NAME;
    }

    /**
     * Declares every interface and class name whose calls should be routed to onHijack. It also
     * declares the configuration entries virtualize expects, as templates that show the key and
     * value format rather than real values.
     */
    protected void fillInInfo(VSEProtocolInfo info) {
        info.addClassOrInterfaceName(DRIVER_CLASS);
        info.addClassOrInterfaceName(CONNECTION_CLASS);
        info.addClassOrInterfaceName(STATEMENT_CLASS);
        info.addClassOrInterfaceName(RESULSET_CLASS);
        info.addClassOrInterfaceName(BLOB_CLASS);
        info.addClassOrInterfaceName(CLOB_CLASS);

        info.addClassOrInterfaceName(XARESOURCE_CLASS);

        // Derby
        info.addClassOrInterfaceName(DERBY_INTERNAL_DRIVER);
        info.addClassOrInterfaceName(DERBY_XADATASOURCE_CLASS);
        info.addClassOrInterfaceName(DERBY_POOLED_CONNECTION_CLASS);

        // Teradata
        info.addClassOrInterfaceName(TERADATA_CONNECTION_BASE);
        info.addClassOrInterfaceName(TERADATA_STATEMENT_BASE);
        info.addClassOrInterfaceName(TERADATA_PREPARED_STATEMENT_BASE);
        info.addClassOrInterfaceName(TERADATA_RESULTSET_BASE);

        info.addConfigurationEntry(URL_PATTERN, "jdbc:<driver-specific-url-regex>");
        info.addConfigurationEntry("<driver-class-name>.connect", "<connection-class-name>");
        info.addConfigurationEntry("<connection-class-name>.<method-name>", "<statement-class-name>");

        VSEJDBCEmptyRS.class.getName();
        VSEJDBCStatement.class.getName();
    }

    /**
     * A url_pattern that is already a filter makes the whole call a no-op, so repeating virtualize
     * with the same properties changes nothing. Otherwise the properties are merged into the
     * config map before instrumentation and adoption run, because both depend on the new filter.
     */
    public synchronized void virtualize(Map properties) {
        String urlPattern = (String) properties.get(URL_PATTERN);
        if( !m_jdbcConfigMap.containsFilter(urlPattern) ) {
            m_jdbcConfigMap.fill(properties);
            synchronized(m_jdbcConfigMap) {
                if( !m_wasVirtualized ) {
                    m_wasVirtualized = true;
                    virtualizeRegisteredClassNames();
                }
            }
            m_wasInPlayback = true;
            // Adopts connections and statements opened before virtualization, so objects the
            // application already holds become hijackable without reconnecting.
            passthrough2Playback();
            s_log.info("Virtualized JDBC with: "+properties.get(URL_PATTERN));
        }
    }

    /**
     * Only acts when the pattern is a current filter. A temporary config map is filled from the
     * same properties so that exactly the entries virtualize added are removed again.
     */
    public synchronized void unvirtualize(Map properties) {
        String urlPattern = (String) properties.get(URL_PATTERN);
        if( m_jdbcConfigMap.containsFilter(urlPattern) ) {
            VSEJDBCConfigMap removeThese = new VSEJDBCConfigMap();
            removeThese.fill(properties);
            m_jdbcConfigMap.remove(removeThese);

            // Warns through the log and an agent notification whenever playback was ever active,
            // even if this pattern was never used in playback.
            if( m_wasInPlayback ) {
                s_log.warn("JDBC Virtualization Playback -> Passthrough is experimental. Application errors may follow...");
                JMSAgentClient.sendNotification(new Notification(4, "JDBC Virtualization does not support Passthrough mode after Playback mode. Application errors may follow..."));
            }
            playback2Passthrough();
            s_log.info("Unvirtualizing JDBC with: "+properties.get(URL_PATTERN));
        }
    }

    /**
     * Dispatches a hijacked call to the handler for the JDBC type it targets.
     *
     * @param src the object the call was made on
     * @param spec the hijacked type spec
     * @param clazz the class name of the called object
     * @param method the method name
     * @param signature the method signature
     * @param args the method arguments
     * @return the handler's result, or <code>Rules.PROCEED</code> when no handler applies
     */
    public Object onHijack(VSEFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args) throws Exception {
        Object ret = Rules.PROCEED;
        try {
            // Branches are tried in order and the first match wins, so an object implementing
            // several of these interfaces is handled as the earliest one listed. A spec naming the
            // vendor pooled-connection class is refused with NO_HIJACK, and anything unmatched
            // keeps the initial Rules.PROCEED.
            if( DRIVER_CLASS.equals(spec) ||
                DERBY_INTERNAL_DRIVER.equals(spec) ||
                src instanceof Driver) {
                ret = onDriverHijack(frame, (Driver) src, clazz, method, signature, args);
            }
            else if( CONNECTION_CLASS.equals(spec) ||
                     src instanceof Connection) {
                ret = onConnectionHijack(frame, (Connection) src, clazz, method, signature, args);
            }
            else if( STATEMENT_CLASS.equals(spec) ||
                     src instanceof Statement) {
                ret = onStatementHijack(frame, (Statement) src, clazz, method, signature, args);
            }
            else if( RESULSET_CLASS.equals(spec) ||
                     src instanceof ResultSet) {
                ret = onResultSetHijack(frame, (ResultSet) src, clazz, method, signature, args);
            }
            else if( BLOB_CLASS.equals(spec) ||
                     src instanceof Blob) {
                ret = onBlobHijack(frame, (Blob) src, clazz, method, signature, args);
            }
            else if( CLOB_CLASS.equals(spec) ||
                     src instanceof Clob) {
                ret = onClobHijack(frame, (Clob) src, clazz, method, signature, args);
            }
            else if( XADATASOURCE_CLASS.equals(spec) ||
                     DERBY_XADATASOURCE_CLASS.equals(spec) ||
                     src instanceof XADataSource) {
                ret = onXADataSourceHijack(frame, (XADataSource) src, clazz, method, signature, args);
            }
            else if( XACONNECTION_CLASS.equals(spec) ||
                     DERBY_XACONNECTION_CLASS.equals(spec) ||
                     src instanceof XAConnection) {
                ret = onXAConnectionHijack(frame, (XAConnection) src, clazz, method, signature, args);
            }
            else if( XARESOURCE_CLASS.equals(spec) ||
                     src instanceof XAResource) {
                ret = onXAResourceHijack(frame, (XAResource) src, clazz, method, signature, args);
            }
            else if( DERBY_POOLED_CONNECTION_CLASS.equals(spec) ) {
                ret = Rules.NO_HIJACK;
            }

            // Formats the result as proceed, no_hijack, null or a safe string of the object, so a
            // dev log never calls toString on an unknown value.
            if( s_log.isDevEnabled() ) {
                s_log.dev("JDBC Hijack: ["+clazz+"."+method+"]"+StringUtils.toSafeString(src)+" -> "+(ret == Rules.PROCEED ? "proceed" : ret == Rules.NO_HIJACK ? "no_hijack" : (ret != null ? StringUtils.toSafeString(ret) : "null")));
            }

            return ret;
        }
        catch( RuntimeException e ) {
            s_log.error("VSEJDBCManager.onHijack "+clazz+"."+method, e);
            throw e;
        }
    }

    /**
     * Handles the public API call to any <code>Driver</code> method.
     * 
     * @param driver the jdbc driver
     * @param clazz the jdbc driver class name
     * @param method the method name
     * @param signature the method signature
     * @param args the method arguments
     * @return the result of the call, a tracked <code>Connection</code> for
     *         "connect", or <code>Rules.NO_HIJACK</code>
     */
    private Object onDriverHijack(VSEFrame frame, Driver driver, String clazz, String method, String signature, Object[] args) {
        // Always asks the real driver, turning an SQLException into FALSE so URL probing never
        // fails through the hijack.
        if( "acceptsURL".equals(method) ) {
            Boolean accepted = Boolean.FALSE;
            try {
                accepted = driver.acceptsURL((String) args[0]);
            }
            catch( SQLException ignore ) {
            }
            return accepted;
        }
        else if( method.equals("connect") && args.length > 1 ) {
            String url = args[0] instanceof String ? (String) args[0] : null;
            Properties props = args[1] instanceof Properties ? (Properties) args[1] : null;
            String user = props == null ? null : props.getProperty("user");
            // URLs or users outside every filter are not virtualized at all, so the real connect
            // runs untouched.
            if( !m_jdbcConfigMap.matches(url, user) ) {
                s_log.dev("Driver connect: "+m_jdbcConfigMap.getFilters()+" != "+url+";user="+user);
                return Rules.NO_HIJACK;
            }
            boolean accept = false;
            try {
                accept = driver.acceptsURL(url);
            }
            catch( SQLException ignore ) {
            }
            // Per the JDBC Driver contract, connect returns null when the driver does not handle
            // the URL, so the driver manager can try another driver.
            if( !accept ) {
                return null;
            }

            String connClass = m_jdbcConfigMap.getClass(driver.getClass().getName(), method);
            if( connClass == null ) {
                throw new VSEException("VSE JDBC Config Map does not contain an entry for "+driver.getClass().getName()+"."+method);
            }

            Boolean up = (Boolean) s_dbAppearsUp.get(url);
            if( up == null ) {
                s_dbAppearsUp.put(url, up = Boolean.TRUE);
            }

            Connection connection = null;
            try {
                // The real connect is tried only while the URL still looks up. Any exception marks
                // the URL down for good and falls back to the configured class. Example: database
                // offline, invoke throws, the flag becomes FALSE and connClass is instantiated;
                // later connects to that URL go straight to connClass.
                connection = up == Boolean.TRUE ? (Connection) invoke(driver, clazz, method, signature, args) : null;
            }
            catch( Exception e ) {
                s_dbAppearsUp.put(url, up = Boolean.FALSE);
            }
            if( connection == null ) {
                connection = (Connection) ClassUtils.newInstance(connClass);
            }
            ConnectionInfo ci = new ConnectionInfo(driver.getClass().getName(), method, connClass, url, props);

            s_connections2Drivers.put(connection, driver);
            s_connections2ConnectionInfos.put(connection, ci);

            return connection;
        }
        else if( signature.endsWith("Connection;") ) {
            return Rules.NO_HIJACK;
        }
        else {
            // Remaining driver methods run on the real driver; constructors are not hijacked after
            // running. If the real call fails, the method helper's default answer is used when it
            // has one.
            try {
                Object ret = invoke(driver, clazz, method, signature, args);
                return method.equals("<init>") ? Rules.NO_HIJACK : ret;
            }
            catch( Exception e ) {
                Object ret = m_methodHelper.resolve(Driver.class, method, signature);
                if( ret != VSEMethodHelper.NO_METHOD_RESOLUTION ) {
                    return ret;
                }
                else {
                    return Rules.NO_HIJACK;
                }
            }
        }
    }

    /**
     * Handles the public API call to any <code>Connection</code> method.
     * 
     * @param connection the jdbc connection
     * @param clazz the jdbc connection class name
     * @param method the method name
     * @param signature the method signature
     * @param args the method arguments
     * @return the virtualized result, a tracked <code>Statement</code> for
     *         statement creation, or <code>Rules.NO_HIJACK</code>
     */
    private Object onConnectionHijack(VSEFrame frame, Connection connection, String clazz, String method, String signature, Object[] args) {
        // A connection not created by a matching connect, or whose URL/user no longer matches a
        // filter after unvirtualize, is left entirely to the real implementation.
        ConnectionInfo ci = (ConnectionInfo) s_connections2ConnectionInfos.get(connection);
        if( ci == null ) {
            if( s_log.isDevEnabled() ) {
                s_log.dev("Connection "+method+": no connection info for "+StringUtils.toSafeString(connection));
            }
            return Rules.NO_HIJACK;
        }
        else if( !m_jdbcConfigMap.matches(ci.getUrl(), ci.getUsername()) ){
            if( s_log.isDevEnabled() ) {
                s_log.dev("Connection "+method+": "+m_jdbcConfigMap.getFilters()+" != "+ci.getUrl()+";user="+ci.getUsername());
            }
            return Rules.NO_HIJACK;
        }

        // While the URL is up, nearly every branch returns NO_HIJACK and the real connection
        // answers; synthetic values are produced only when the database is down. Statement
        // creation is the exception, since statements must be tracked in either case.
        boolean dbUp = isDbUp(connection);
        Object result = m_methodHelper.resolve(Connection.class, method, signature);
        if( result != VSEMethodHelper.NO_METHOD_RESOLUTION ) {
            if( s_log.isDevEnabled() ) {
                s_log.dev("Connection "+method+": no method resolution");
            }
            return dbUp ? Rules.NO_HIJACK : result;
        }
        else if( "hashCode".equals(method) ) {
            return dbUp ? Rules.NO_HIJACK : new Integer(System.identityHashCode(connection));
        }
        else if( "getTypeMap".equals(method) ) {
            return dbUp ? Rules.NO_HIJACK : new HashMap();
        }
        else if( "getClientInfo".equals(method) ) {
            return dbUp ? Rules.NO_HIJACK : args.length == 0 ? new HashMap() : null;
        }
        else if( "isValid".equals(method) ) {
            // With the database down, a connection counts as valid while it is not marked closed
            // and the agent is connected to its broker.
            return dbUp ? Rules.NO_HIJACK : ((!ci.isClosed()) && JMSAgentClient.isConnected() ? Boolean.TRUE : Boolean.FALSE);
        }
        else if( "getMetaData".equals(method) ) {
            if( dbUp ) {
                return Rules.NO_HIJACK;
            }
            else {
                // The metadata proxy is created in the connection's class loader so the
                // application sees a DatabaseMetaData type it can load.
                ClassLoader loader = connection.getClass().getClassLoader();
                VSEJDBCDBMD handler = new VSEJDBCDBMD(connection, ci, m_methodHelper);
                return Proxy.newProxyInstance(loader, CONNECTION_META_DATA_INTERFACES, handler);
            }
        }
        else if( "isClosed".equals(method) ) {
            return dbUp ? Rules.NO_HIJACK : (ci.isClosed() ? Boolean.TRUE : Boolean.FALSE);
        }
        else if( "close".equals(method) ) {
            // Closed state is recorded before the dbUp check, so it is kept whether or not the
            // real close runs.
            ci.setClosed(true);
            return dbUp ? Rules.NO_HIJACK : null;
        }
        else if( "getVersionNumber".equals(method) ) {
            return dbUp ? Rules.NO_HIJACK : new Short((short) 11000);
        }
        else if( "getLocalDriver".equals(method) ) {
            return dbUp ? Rules.NO_HIJACK : s_connections2Drivers.get(connection);
        }
        else if( method.equals("createStatement") || method.equals("prepareStatement") || method.equals("prepareCall") ) {
            String connectionClass = connection.getClass().getName();
            String statementClass = m_jdbcConfigMap.getClass(connectionClass, method);

            if( statementClass == null ) {
                s_log.warn("VSE JDBC Config Map does not contain an entry for "+connectionClass+"."+method+". Falling back on built-in Statement.");
                statementClass = VSEJDBCStatement.class.getName();
            }

            Statement ret = null;
            try {
                ret = dbUp ? (Statement) invoke(connection, clazz, method, signature, args) : null;
            }
            catch( Exception e ) {
            }
            if( ret == null ) {
                ret = (Statement) ClassUtils.newInstance(statementClass);
            }

            StatementInfo si = new StatementInfo(ret.getClass().getName(), connectionClass, method);
            // SQL is captured here for prepared and callable statements; plain statements get
            // their SQL from the execute argument instead.
            if( method.equals("prepareStatement") ||
                (method.equals("prepareCall") && (args.length > 0 && args[0] != null)) ) {
                si.setSql(args[0].toString());
            }

            // Both maps must be filled: onStatementHijack needs the StatementInfo, and execute and
            // isDbUp need the connection link.
            s_statements2StatementInfos.put(ret, si);
            s_statements2Connections.put(ret, connection);

            return ret;
        }
        else {
            if( s_log.isDevEnabled() ) {
                s_log.dev("Connection "+method+": default handling");
            }
            return Rules.NO_HIJACK;
        }
    }

    /**
     * Handles the public API call to any <code>Statement</code> method.
     *
     * @param statement the invoked statement
     * @param clazz the statement class name <i>(currently ignored)</i>
     * @param method the method name
     * @param signature the method signature
     * @param args the method arguments
     * @return the virtualized result of the call, or <code>Rules.NO_HIJACK</code>
     */
    private Object onStatementHijack(VSEFrame frame, Statement statement, String clazz, String method, String signature, Object[] args) throws SQLException {
        // Setter calls with an index and a value are recorded in the StatementInfo whether or not
        // the database is up. Only when it is up does the real setter also run; when it is down,
        // the call continues into the dispatch below.
        StatementInfo si = (StatementInfo) s_statements2StatementInfos.get(statement);
        if( si == null ) {
            if( s_log.isDevEnabled() ) {
                s_log.dev("Statement "+method+": no statement info for "+StringUtils.toSafeString(statement));
            }
            return Rules.NO_HIJACK;
        }
        else if( method.startsWith("set") && args.length > 1 ) {
            if( method.equals("setNull") ) {
                // setNull carries an SQL type code, so a default value and Java type name for that
                // code are recorded in place of the missing value.
                int sqlType = ((Integer) args[1]).intValue();
                si.addParam(new ParamInfo(args[0], Integer.class.getName(), SQLUtils.getDefaultValue(sqlType), SQLUtils.getJavaType(sqlType).getName()));
            }
            else if( (method.equals("setCharacterStream") || method.equals("setClob")) && args[1] instanceof StringReader ) {
                si.addParam(args[0], StringUtils.read((StringReader) args[1]));
            }
            else if( method.equals("setInternal") || method.equals("setValue") || method.equals("setInput") ) {
                // do nothing
            }
            else {
                si.addParam(args[0], args[1]);
            }
            if( isDbUp(statement) ) {
                return Rules.NO_HIJACK;
            }
        }

        // Resolving against CallableStatement covers methods of every statement subtype, since it
        // extends PreparedStatement and Statement. Unlike the connection path, a resolved default
        // is returned even while the database is up.
        Object result = m_methodHelper.resolve(CallableStatement.class, method, signature);
        if( result != VSEMethodHelper.NO_METHOD_RESOLUTION ) {
            return result;
        }
        else if( "wasNull".equals(method) ) {
            // isStatementVirtualized re-checks the whole statement, connection, info and filter
            // chain, because unvirtualize may have removed the filter after the statement was
            // tracked.
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            // Reports the flag set by the CallableStatement getter branch; with no execute result
            // yet it reports false.
            return si.getResult() != null ? (si.getResult().isWasNull() ? Boolean.TRUE : Boolean.FALSE) : Boolean.FALSE;
        }
        else if( "hashCode".equals(method) ) {
            return new Integer(System.identityHashCode(statement));
        }
        else if( "getConnection".equals(method) ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            return isDbUp(statement) ? Rules.NO_HIJACK : s_statements2Connections.get(statement);
        }
        else if( "getParameterMetaData".equals(method) ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            // Parameter descriptions are loaded lazily from XML stored under the normalized SQL
            // text. A parse failure is ignored and leaves the data null, so the next call tries
            // again.
            if( si.getParameterData() == null ) {
                String sql = (new SQL(si.getSql())).getSQL();
                String xml = (String) m_jdbcConfigMap.get(sql);
                if( !StringUtils.isEmpty(xml) ) {
                    try {
                        StatementParameter params[] = (StatementParameter[]) XStreamFactory.newJDBCStream().fromXML(xml);
                        si.setParameterData(params);
                    }
                    catch( Exception ignore ) {
                    }
                }
            }
            return isDbUp(statement) ? Rules.NO_HIJACK : (Object) si.getParameterMetaData(statement.getClass().getClassLoader());
        }
        else if( method.equals("execute") || method.equals("executeQuery") || method.equals("executeUpdate") || method.equals("executeBatch") ) {
            // Execute requires a tracked connection and its ConnectionInfo and throws otherwise; a
            // URL/user that no longer matches a filter lets the real execute run.
            Connection connection = (Connection) s_statements2Connections.get(statement);
            if( connection == null ) {
                throw new VSEException("Connection object could not be located for "+statement);
            }
            ConnectionInfo ci = (ConnectionInfo) s_connections2ConnectionInfos.get(connection);
            if( ci == null ) {
                throw new VSEException("Connection info could not be located for "+connection);
            }
            else if( !m_jdbcConfigMap.matches(ci.getUrl(), ci.getUsername()) ){
                if( s_log.isDevEnabled() ) {
                    s_log.dev("Statement "+method+": "+m_jdbcConfigMap.getFilters()+" != "+ci.getUrl()+";user="+ci.getUsername());
                }
                return Rules.NO_HIJACK;
            }

            // A String first argument means SQL was passed to execute, overriding any SQL
            // recorded at prepare time.
            if( args.length >= 1 && args[0] instanceof String ) {
                si.setSql(args[0].toString());
            }
            
            // The frame's operation and arguments must be set before callVSModel sends it, since
            // they describe the query to the model.
            SQL sql = adjustFrameForCall(frame, ci, si);
            
            // Non-MultiDataSet answers are returned as they are, including NO_HIJACK, which lets
            // the real execute run, and plain values from generated code.
            Object ret = callVSModel(statement, frame, sql, ci, si);
            if( ret instanceof MultiDataSet ) {
                MultiDataSet mds = (MultiDataSet) ret;
                si.setResult(mds);
                // The signature picks the shape: boolean for execute, int for executeUpdate, int[]
                // for executeBatch, otherwise a result set. Example: update counts with values 1
                // and 3 give the array {1, 3}, in the count map's iteration order.
                if( isBoolean(signature) ) {
                    return (mds.getCurrentDataSet() == null ? Boolean.FALSE : Boolean.TRUE);
                }
                else if( isInt(signature) ) {
                    return new Integer(mds.getCurrentUpdateCount());
                }
                else if( isIntArray(signature) ) {
                    Collection counts = mds.getUpdateCounts().values();
                    int array[] = new int[counts.size()];
                    int index = 0;
                    for( Iterator iterator = counts.iterator(); iterator.hasNext(); ) {
                        array[index++] = ((Number) iterator.next()).intValue();
                    }
                    return array;
                }
                else {
                    DataSet ds = mds.getCurrentDataSet();
                    // Registering the generated result set routes all its later calls to
                    // onResultSetHijack, backed by this DataSet, and lets getStatement return this
                    // statement.
                    ResultSet rs = ds.generateResultSet();
                    s_resultsets2Datasets.put(rs, ds);
                    s_resultsets2Statements.put(rs, statement);
                    return rs;
                }
            }
            else {
                return ret;
            }
        }
        else if( method.equals("getResultSet") ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            MultiDataSet mds = si.getResult();
            DataSet ds = mds.getCurrentDataSet();
            // No current data set means the current result is not a result set, so JDBC's null is
            // returned.
            if( ds == null ) {
                return null;
            }
            else {
                ResultSet rs = ds.generateResultSet();
                s_resultsets2Datasets.put(rs, ds);
                s_resultsets2Statements.put(rs, statement);
                return rs;
            }
        }
        else if( method.equals("getUpdateCount") ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            else {
                MultiDataSet mds = si.getResult();
                if( mds == null ) {
                    // Without an execute result this reports -1, the JDBC value for "no update
                    // count".
                    s_log.warn("getUpdateCount for "+si.getSql()+" did not have an associated dataset. Returning -1...");
                    return new Integer(-1);
                }
                else {
                    return new Integer(mds.getCurrentUpdateCount());
                }
            }
        }
        else if( method.equals("getMoreResults") ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            else {
                MultiDataSet mds = si.getResult();
                if( mds == null ) {
                    s_log.warn("getMoreResults for "+si.getSql()+" did not have an associated dataset. Returning false...");
                    return Boolean.FALSE;
                }
                else {
                    // The no-argument getMoreResults implies CLOSE_CURRENT_RESULT. An explicit
                    // argument must be one of the three Statement constants, otherwise an
                    // SQLException is thrown before any data set is touched.
                    int disposition = Statement.CLOSE_CURRENT_RESULT;
                    if( args.length == 1 && args[0] instanceof Number ) {
                        disposition = ((Number) args[0]).intValue();
                        if( disposition != Statement.CLOSE_CURRENT_RESULT &&
                            disposition != Statement.CLOSE_ALL_RESULTS &&
                            disposition != Statement.KEEP_CURRENT_RESULT ) {
                            throw new SQLException("Invalid result set disposition specified for getMoreResults()");
                        }
                    }
                    switch( disposition ) {
                    case Statement.CLOSE_CURRENT_RESULT:
                        if( mds.getCurrentDataSet() != null ) {
                            mds.getCurrentDataSet().setClosed(true);
                        }
                        break;
                    case Statement.CLOSE_ALL_RESULTS:
                        mds.closePreviousResultSets();
                        break;
                    case Statement.KEEP_CURRENT_RESULT:
                        // nothing to do
                        break;
                    }
                    // Closing happens before advancing, so with CLOSE_CURRENT_RESULT the data set
                    // being left is marked closed and the next one becomes current.
                    return (mds.nextResult() ? Boolean.TRUE : Boolean.FALSE);
                }
            }
        }
        else if( statement instanceof CallableStatement && method.startsWith("get") && args.length > 0 ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            else {
                MultiDataSet mds = si.getResult();
                mds.setWasNull(false);
                Object ret = mds.getOutParams().get(args[0]);
                if( ret instanceof DataSet ) {
                    DataSet ds = (DataSet) ret;
                    ResultSet rs = ds.generateResultSet();
                    s_resultsets2Datasets.put(rs, ds);
                    s_resultsets2Statements.put(rs, statement);
                    return rs;
                }
                else if( ret == null ) {
                    mds.setWasNull(true);
                    return ret;
                }
                else if( method.equals("getBlob") ) {
                    // A LOB class configured for "<statement-class>.getBlob" is instantiated and
                    // mapped to a BlobImpl holding the value, so onBlobHijack can serve its calls.
                    // Without such an entry the BlobImpl itself is returned.
                    String blobClass = m_jdbcConfigMap.getClass(statement.getClass().getName(), method);
                    if( blobClass != null ) {
                        Blob blob = (Blob) ClassUtils.newInstance(blobClass);
                        s_lobs2LobImpls.put(blob, new BlobImpl(ret));
                        return blob;
                    }
                    else {
                        s_log.warn("VSE JDBC Config Map does not contain an entry for "+statement.getClass().getName()+"."+method+". Falling back on built-in Blob.");
                        return new BlobImpl(ret);
                    }
                }
                else if( method.equals("getClob") ) {
                    String clobClass = m_jdbcConfigMap.getClass(statement.getClass().getName(), method);
                    if( clobClass != null ) {
                        Clob clob = (Clob) ClassUtils.newInstance(clobClass);
                        s_lobs2LobImpls.put(clob, new ClobImpl(ret));
                        return clob;
                    }
                    else {
                        s_log.warn("VSE JDBC Config Map does not contain an entry for "+statement.getClass().getName()+"."+method+". Falling back on built-in Clob.");
                        return new ClobImpl(ret);
                    }
                }
                else {
                    return ret;
                }
            }
        }
        else if( "isClosed".equals(method) ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            // Real statements answer isClosed and close while the database is up, but close still
            // records the closed state first.
            return isDbUp(statement) ? Rules.NO_HIJACK : (si.isClosed() ? Boolean.TRUE : Boolean.FALSE);
        }
        else if( "close".equals(method) ) {
            if( !isStatementVirtualized(statement) ) {
                return Rules.NO_HIJACK;
            }
            si.setClosed(true);
            return isDbUp(statement) ? Rules.NO_HIJACK : null;
        }
        else {
            if( s_log.isDevEnabled() ) {
                s_log.dev("Statement "+method+": default handling");
            }
            return Rules.NO_HIJACK;
        }
    }

    /**
     * Hijacks all methods to the returned ResultSet
     *
     * @param rs the resultset
     * @param clazz the result set class name <i>(currently ignored)</i>
     * @return the result of the call on the backing data set
     */
    private Object onResultSetHijack(VSEFrame frame, ResultSet rs, String clazz, String method, String signature, Object[] args) throws SQLException {
        // Only result sets generated from a DataSet are hijacked. The return type derived from the
        // ResultSet signature drives both the helper's default answer and the value conversion
        // further down.
        DataSet ds = (DataSet) s_resultsets2Datasets.get(rs);
        if( ds == null ) {
            return Rules.NO_HIJACK;
        }
        else {
            Class returnType = ClassUtils.getReturnType(ResultSet.class, method, signature);
            Object result = m_methodHelper.resolve(rs.getClass(), method, returnType);
            if( result != VSEMethodHelper.NO_METHOD_RESOLUTION ) {
                return result;
            }
            else if( returnType != null && Throwable.class.isAssignableFrom(returnType) ) {
                return null; // not supported
            }
            else if( "hashCode".equals(method) ) {
                return new Integer(System.identityHashCode(rs));
            }
            else if( "getMetaData".equals(method) ) {
                return ds.getMetaData();
            }
            else if( "findColumn".equals(method) ) {
                return new Integer(ds.findColumn((String) args[0]));
            }
            else if( "getStatement".equals(method) ) {
                return s_resultsets2Statements.get(rs);
            }
            else if( "getCursorName".equals(method) ) {
                return CURSOR_NAME_PREFIX+ds.getId();
            }
            else if( "isBeforeFirst".equals(method) ) {
                return ds.isBeforeFirst();
            }
            else if( "isFirst".equals(method) ) {
                return ds.isFirst();
            }
            else if( "isAfterLast".equals(method) ) {
                return ds.isAfterLast();
            }
            else if( "isLast".equals(method) ) {
                return ds.isLast();
            }
            else if( "beforeFirst".equals(method) ) {
                // Cursor moves all map onto DataSet.absolute and relative: beforeFirst uses 0,
                // afterLast Integer.MAX_VALUE, first 1, last -1, next +1 and previous -1. The
                // DataSet's return value is passed back as the call's result.
                return ds.absolute(0);
            }
            else if( "afterLast".equals(method) ) {
                return ds.absolute(Integer.MAX_VALUE);
            }
            else if( "first".equals(method) ) {
                return ds.absolute(1);
            }
            else if( "last".equals(method) ) {
                return ds.absolute(-1);
            }
            else if( "getRow".equals(method) ) {
                return ds.getRow();
            }
            else if( "absolute".equals(method) ) {
                return ds.absolute(((Integer) args[0]).intValue());
            }
            else if( "relative".equals(method) ) {
                return ds.relative(((Integer) args[0]).intValue());
            }
            else if( "next".equals(method) ) {
                return ds.relative(1);
            }
            else if( "previous".equals(method) ) {
              return ds.relative(-1);
          }
            else if( method.startsWith("get") && args.length > 0 ) {
                Object cell = null;
                if( args[0] instanceof String ) {
                    cell = ds.get((String) args[0]);
                }
                else if( args[0] instanceof Integer ) {
                    int column = ((Integer) args[0]).intValue();
                    cell = ds.get(column);
                }
                if( returnType != null ) {
                    // need to convert
                    cell = ConversionHelper.convert(rs.getClass().getClassLoader(), cell, returnType, method);
                }
                return cell;
            }
            else if( "wasNull".equals(method) ) {
                return ds.wasNull();
            }
            else if( "isClosed".equals(method) ) {
                return ds.isClosed() ? Boolean.TRUE : Boolean.FALSE;
            }
            else if( "close".equals(method) ) {
                ds.setClosed(true);
                return null;
            }
            else if( "hashCode".equals(method) ) {
                return new Integer(System.identityHashCode(rs));
            }
            else if( "toString".equals(method) ) {
                // Includes the backing DataSet's text so a logged result set shows its content.
                return rs.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(rs))+" {"+ds.toString()+"}";
            }
            else {
                return Rules.NO_HIJACK;
            }
        }
    }

    /**
     * BlobImpl instances serve their own calls and are never hijacked; only configured Blob
     * classes mapped to a BlobImpl are served. Reads are delegated, writes and position searches
     * throw SQLFeatureNotSupportedException, other void methods do nothing and isTemporary is
     * false.
     */
    private Object onBlobHijack(VSEFrame frame, Blob blob, String clazz, String method, String signature, Object[] args) throws SQLException {
        if( blob == null || blob instanceof BlobImpl ) {
            return Rules.NO_HIJACK;
        }
        BlobImpl blobImpl = (BlobImpl) s_lobs2LobImpls.get(blob);
        if( blobImpl == null ) {
            return Rules.NO_HIJACK;
        }
        else {
            if( "free".equals(method) ) {
                blobImpl.free();
                return null;
            }
            else if( "length".equals(method) ) {
                return new Long(blobImpl.length());
            }
            else if( "getBytes".equals(method) && args.length == 2 && args[0] instanceof Long && args[1] instanceof Integer ) {
                return blobImpl.getBytes(((Long) args[0]).longValue(), ((Integer) args[1]).intValue());
            }
            else if( "getBinaryStream".equals(method) && args.length == 0 ) {
                return blobImpl.getBinaryStream();
            }
            else if( "getBinaryStream".equals(method) && args.length == 2 && args[0] instanceof Long && args[1] instanceof Integer ) {
                return blobImpl.getBinaryStream(((Long) args[0]).longValue(), ((Integer) args[1]).intValue());
            }
            else if( "position".equals(method) || "setBytes".equals(method) || "setBinaryStream".equals(method) || "truncate".equals(method) ) {
                throw new SQLFeatureNotSupportedException(method);
            }
            else if( isVoid(signature) ) {
                return null;
            }
            else if( "isTemporary".equals(method) ) {
                return Boolean.FALSE;
            }
            else {
                return Rules.NO_HIJACK;
            }
        }
    }

    /**
     * Mirrors the Blob handling for character data: reads and streams are delegated to the mapped
     * ClobImpl, and writes and position searches are rejected as unsupported.
     */
    private Object onClobHijack(VSEFrame frame, Clob clob, String clazz, String method, String signature, Object[] args) throws SQLException {
        if( clob == null || clob instanceof ClobImpl ) {
            return Rules.NO_HIJACK;
        }
        ClobImpl clobImpl = (ClobImpl) s_lobs2LobImpls.get(clob);
        if( clobImpl == null ) {
            return Rules.NO_HIJACK;
        }
        else {
            if( "free".equals(method) ) {
                clobImpl.free();
                return null;
            }
            else if( "length".equals(method) ) {
                return new Long(clobImpl.length());
            }
            else if( "getSubString".equals(method) && args.length == 2 && args[0] instanceof Long && args[1] instanceof Integer ) {
                return clobImpl.getSubString(((Long) args[0]).longValue(), ((Integer) args[1]).intValue());
            }
            else if( "getCharacterStream".equals(method) && args.length == 0 ) {
                return clobImpl.getCharacterStream();
            }
            else if( "getCharacterStream".equals(method) && args.length == 2 && args[0] instanceof Long && args[1] instanceof Integer ) {
                return clobImpl.getCharacterStream(((Long) args[0]).longValue(), ((Integer) args[1]).intValue());
            }
            else if( "getAsciiStream".equals(method) ) {
                return clobImpl.getAsciiStream();
            }
            else if( "position".equals(method) || "setString".equals(method) || "setAsciiStream".equals(method) || "setCharacterStream".equals(method) || "truncate".equals(method) ) {
                throw new SQLFeatureNotSupportedException(method);
            }
            else if( isVoid(signature) ) {
                return null;
            }
            else if( "isTemporary".equals(method) ) {
                return Boolean.FALSE;
            }
            else {
                return Rules.NO_HIJACK;
            }
        }
    }

    /**
     * Only this one method is answered with null; every other call on the data source proceeds to
     * the real implementation.
     */
    private Object onXADataSourceHijack(VSEFrame frame, XADataSource xaDataSource, String clazz, String method, String signature, Object[] args) throws XAException {
        if( method.equals("setupResourceAdapter") ) {
            return null;
        }
        else {
            return Rules.NO_HIJACK;
        }
    }

    private Object onXAConnectionHijack(VSEFrame frame, XAConnection xaConnection, String clazz, String method, String signature, Object[] args) throws XAException {
        if( method.equals("resetRealConnection") ) {
            return null;
        }
        else {
            return Rules.NO_HIJACK;
        }
    }

    /**
     * On construction, each argument is checked for a tracked Connection, or an XAConnection whose
     * "realConnection" value read through Wrapper is tracked. A match links the new resource to
     * that ConnectionInfo. Failures while reading the wrapper are ignored, and the constructor
     * itself always runs for real.
     */
    private Object onXAResourceHijack(VSEFrame frame, XAResource xaResource, String clazz, String method, String signature, Object[] args) throws XAException {
        if( "<init>".equals(method) ) {
            for( int i = 0; i < args.length; i++ ) {
                if( args[i] instanceof Connection ) {
                    ConnectionInfo ci = (ConnectionInfo) s_connections2ConnectionInfos.get(args[i]);
                    if( ci != null ) {
                        s_xaResourcesToConnectionInfos.put(xaResource, ci);
                    }
                }
                if( args[i] instanceof XAConnection ) {
                    XAConnection xaConnection = (XAConnection) args[i];
                    try {
                        Object connection = new Wrapper(xaConnection).get("realConnection");
                        if( connection != null ) {
                            ConnectionInfo ci = (ConnectionInfo) s_connections2ConnectionInfos.get(connection);
                            if( ci != null ) {
                                s_xaResourcesToConnectionInfos.put(xaResource, ci);
                            }
                        }
                    }
                    catch( Exception e ) {
                    }
                }
            }
            return Rules.NO_HIJACK;
        }
        else {
            ConnectionInfo ci = (ConnectionInfo) s_xaResourcesToConnectionInfos.get(xaResource);
            if( ci == null ) {
                return Rules.NO_HIJACK;
            }

            // For a linked resource, void methods do nothing, boolean methods report success,
            // prepare returns 0 (XAResource.XA_OK) and recover reports no pending transactions.
            if( isVoid(signature) ) {
                return null;
            }
            else if( isBoolean(signature) ) {
                return Boolean.TRUE;
            }
            else if( "getTransactionTimeout".equals(method) ) {
                // The transaction timeout is taken from the frame's lookup timeout, narrowed to
                // int.
                return new Integer((int) frame.getLookupTimeout());
            }
            else if( "prepare".equals(method) ) {
                return new Integer(0);
            }
            else if( "recover".equals(method) ) {
                return new Xid[0];
            }
            else {
                return Rules.NO_HIJACK;
            }
        }
    }

    /**
     * Builds the four frame arguments in a fixed order: the SQL-derived argument array, the bound
     * parameter values, the URL and the user name. The operation comes from the parsed SQL. A
     * frame without a session id inherits the id of the current transaction's root frame, so
     * related queries share one session.
     */
    private static SQL adjustFrameForCall(VSEFrame frame, ConnectionInfo ci, StatementInfo si) {
        SQL sql = new SQL(si.getSql());

        List args = new ArrayList();
        args.add(sql.getVSEArguments().toArray());
        args.add(si.getParamValues().toArray());
        args.add(ci.getUrl());
        args.add(ci.getUsername());

        frame.setOperation(sql.getVSEOperation());
        frame.setArguments(args.toArray());

        if( frame.getSessionId() == null ) {
            TransactionFrame tFrame = TransactionDispatcher.getCurrentFrame();
            if( tFrame != null ) {
                frame.setSessionId(tFrame.getRoot().getFrameId());
            }
        }

        return sql;
    }

    /**
     * Records the call in a transaction frame when one is attached, then answers with a synthetic
     * result or the model's reply. The finally block fills in timing, the synthetic flag and the
     * response on every exit path, including the NO_MATCH exception.
     */
    private Object callVSModel(Statement statement, VSEFrame frame, SQL sql, ConnectionInfo ci, StatementInfo si) throws SQLException {
        TransactionFrame tFrame = attachTransactionFrame(statement, frame.getClassName(), frame.getMethod(), frame.getSignature());
        if( tFrame != null ) {
            tFrame.setCategory(TransactionFrame.CATEGORY_JDBC);
            tFrame.setSpec(frame.getSpec());
            tFrame.setState(ci.toXML());
            tFrame.setRequest(si.toXML());
            tFrame.setArgumentsString(si.getSql());

            TransactionFrame tf = tFrame;
            // Walks up through consecutive JDBC parent frames and marks each as played back, so
            // enclosing JDBC frames are flagged along with this one.
            while( (tf.getParent() != null) && (tf.getParent().getCategory() == TransactionFrame.CATEGORY_JDBC) ) {
                tf = tf.getParent();
                tf.setVSEPlayback(true);
            }
        }

        boolean synthetic = false;
        Object ret = null;
        try {
            ClassLoader loader = statement.getClass().getClassLoader();

            if( !AgentStats.getInstance().isPFReady() ) {
                // not ready to query the model yet: answer with a synthetic result
                synthetic = true;
                return ret = createFakeResult(loader, frame.getSignature(), sql);
            }
            else if( sql.isSystemQuery() ) {
                // system queries get a synthetic result
                synthetic = true;
                return ret = createFakeResult(loader, frame.getSignature(), sql);
            }
            else {
                s_log.debug("JDBC VSE Calling: "+frame);
                // The reply either carries code to execute or a plain result; the sentinel replies
                // NO_HIJACK, GENERATE and NO_MATCH are handled below.
                VSEFrame rFrame = JMSAgentClient.sendVSEFrame(frame, true);
                ret = rFrame.isUseCode() ? rFrame.execute() : rFrame.getResult();
                s_log.debug("JDBC VSE Received: "+(ret == Rules.NO_MATCH ? "no_match" : ret == Rules.NO_HIJACK ? "no_hijack" : ret == Rules.GENERATE ? "generate" : rFrame.getResultXML()));
                if( ret == Rules.NO_HIJACK ) {
                    return ret;
                }
                else if( ret == Rules.GENERATE ) {
                    synthetic = true;
                    return ret = createFakeResult(loader, frame.getSignature(), sql);
                }
                else if( ret == Rules.NO_MATCH ) {
                    // With the exception option set, an unknown query fails with
                    // VSENoMatchException. The log carries a link built from the connection, the
                    // statement and result-set columns guessed from the caller's bytecode.
                    if( Rules.virtualize_jdbc_exceptions_on_no_match.get() ) {
                        // throw VSENoMatchException instead of generating a synthetic result
                        String jdbcExtLink = VSEJDBCLinkHandler.generateLink(ci, si, guessRSMetaData());
                        VSENoMatchException nme = new VSENoMatchException("The VS model does not know the query "+sql+"\nTry capturing more JDBC frames and adding them to your VS model.");
                        s_log.error("The VS model does not know the query "+sql+"\nTry capturing more JDBC frames and adding them to your VS model or generate an extension by ctrl+clicking "+jdbcExtLink, nme);
                        throw nme;
                    }
                    else {
                        // generate a synthetic result
                        synthetic = true;
                        return ret = createFakeResult(loader, frame.getSignature(), sql);
                    }
                }
                else if( ret instanceof MultiDataSet ) {
                    MultiDataSet mds = (MultiDataSet) ret;
                    // A returned MultiDataSet is reset and has its column labels adjusted to the
                    // SQL before the caller reads it.
                    mds.resetDataSets();
                    sql.fixUpColumnLabels(mds);
                }
    
                return ret;
            }
        }
        finally {
            if( tFrame != null ) {
                // Each duration field is replaced by the current clock or CPU time minus the value
                // it held.
                tFrame.setClockDuration(TimerUtils.getWallClockTime()-tFrame.getClockDuration());
                tFrame.setCpuDuration(TimerUtils.getThreadCpuTime()-tFrame.getCpuDuration());
                tFrame.setSynthetic(synthetic);
                // A NO_MATCH reply leaves the response unset, including when the exception above
                // is thrown.
                if( ret instanceof MultiDataSet ) {
                    tFrame.setResponse(((MultiDataSet) ret).toXML());
                }
                else if( ret != Rules.NO_MATCH ) {
                    tFrame.setResponse(String.valueOf(ret));
                }
            }
        }
    }

    /**
     * Picks a synthetic value by the call's return type: null for void, VSEJDBCDBMD.ONE for int,
     * {0} for int[], a VSEJDBCRS proxy built from the SQL for ResultSet, and a new MultiDataSet
     * for anything else.
     */
    private Object createFakeResult(ClassLoader loader, String signature, SQL sql) {
        if( isVoid(signature) ) {
            return null;
        }
        else if( isInt(signature) ) {
            return VSEJDBCDBMD.ONE;
        }
        else if( isIntArray(signature) ) {
            return new int[] { 0 };
        }
        else if( isResultSet(signature) ) {
            return Proxy.newProxyInstance(loader, VSEJDBCDBMD.RESULT_SET_INTERFACES, new VSEJDBCRS(m_methodHelper, sql));
        }
        else {
            return new MultiDataSet();
        }
    }

    /**
     * All four checks must pass: the statement is tracked, linked to a connection, that connection
     * has info, and its URL and user still match a filter.
     */
    private boolean isStatementVirtualized(Statement statement) {
        StatementInfo si = (StatementInfo) s_statements2StatementInfos.get(statement);
        if( si == null ) {
            return false;
        }

        Connection connection = (Connection) s_statements2Connections.get(statement);
        if( connection == null ) {
            return false;
        }

        ConnectionInfo ci = (ConnectionInfo) s_connections2ConnectionInfos.get(connection);
        if( ci == null ) {
            return false;
        }

        if( !m_jdbcConfigMap.matches(ci.getUrl(), ci.getUsername()) ) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Connections are adopted first, so the statement loop can find their ConnectionInfo.
     * Statements are adopted only when their connection is now tracked and matches a filter. Both
     * loops iterate copies made by CollectionUtils.safeCopy.
     */
    private void passthrough2Playback() {
        for( Iterator i = CollectionUtils.safeCopy(ConnectionDispatcher.getJDBCConnections()).entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            Connection cn = (Connection) e.getKey();
            ConnectionInfo ci = (ConnectionInfo) e.getValue();
            if( m_jdbcConfigMap.matches(ci.getUrl(), ci.getUsername()) ) {
                s_connections2ConnectionInfos.put(cn, ci);
            }
        }

        for( Iterator i = CollectionUtils.safeCopy(ConnectionDispatcher.getStatements()).entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            Statement stmt = (Statement) e.getKey();
            StatementInfo si = (StatementInfo) e.getValue();
            Connection cn = (Connection) ConnectionDispatcher.getStatementsToConnections().get(stmt);
            ConnectionInfo ci = cn != null ? (ConnectionInfo) s_connections2ConnectionInfos.get(cn) : null;
            if( ci != null ) {
                if( m_jdbcConfigMap.matches(ci.getUrl(), ci.getUsername()) ) {
                    s_statements2StatementInfos.put(stmt, si);
                    s_statements2Connections.put(stmt, cn);
                }
            }
        }
    }

    private void playback2Passthrough() {
    }

    /**
     * Starts at the stack frame after the Statement execute call found by ThreadUtils, skipping
     * java classes and proxies. For each caller method with the same name, result-set calls are
     * extracted from its bytecode, and the first non-empty list wins. Overloads sharing the name
     * are tried in declaration order.
     */
    static List guessRSMetaData() {
        List ret = new ArrayList();

        StackTraceElement stack[] = Thread.currentThread().getStackTrace();
        int startOffset = ThreadUtils.findStackFrameOffset(stack, "Statement", "execute");
        for( int offset = startOffset+1; offset < stack.length; offset++ ) {
            StackTraceElement stackFrame = stack[offset];
            if( stackFrame.getClassName().startsWith("java") || stackFrame.getClassName().contains("$Proxy") ) {
                continue;
            }
            CtClass cc = null;
            CtMethod candidates[] = null;
            try {
                cc = ClassPool.getDefault().get(stackFrame.getClassName());
                candidates = cc.getDeclaredMethods();
            }
            catch( Exception e ) {
                continue;
            }
            for( int i = 0; i < candidates.length; i++ ) {
                if( candidates[i].getName().equals(stackFrame.getMethodName()) ) {
                    try {
                        // Each attempt replaces ret, and a failing extraction keeps the previous,
                        // empty list, so the method returns an empty list when no caller yields
                        // any calls.
                        ret = BytecodeUtils.getRSCalls(candidates[i]);
                    }
                    catch( Exception e ) {
                    }
                    if( ret.size() > 0 ) {
                        return ret;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds a DataSet with one row, using each guessed pair's key as column name and a default
     * for its type name as the cell. Example: two pairs give two columns and a single two-cell
     * row; no pairs give an empty-column DataSet with one empty row.
     */
    static DataSet guessDataSet() {
        List md = guessRSMetaData();

        String columns[] = new String[md.size()];
        Object row[] = new Object[md.size()];
        List rows = new ArrayList();
        rows.add(row);

        for( int i = 0; i < md.size(); i++ ) {
            KeyValuePair kvp = (KeyValuePair) md.get(i);
            columns[i] = (String) kvp.getKey();
            row[i] = ObjectUtils.getDefaultValue((String) kvp.getValue());
        }

        return new DataSet(columns, rows);
    }

    /**
     * These accessors hand out the shared live maps, so callers see and affect the same tracking
     * state as the handlers.
     */
    static Map getStatements2StatementInfos() {
        return s_statements2StatementInfos;
    }

    static Map getStatements2Connections() {
        return s_statements2Connections;
    }

    static Map getConnections2ConnectionInfos() {
        return s_connections2ConnectionInfos;
    }

    public static Map getResultsets2Statements() {
        return s_resultsets2Statements;
    }

    public static Map getResultsets2Datasets() {
        return s_resultsets2Datasets;
    }

    /**
     * Matches JVM method descriptors whose return type is ResultSet, e.g.
     * "(Ljava/lang/String;)Ljava/sql/ResultSet;". A null signature is treated as no match.
     */
    private static boolean isResultSet(String signature) {
        return signature != null && signature.endsWith(")Ljava/sql/ResultSet;");
    }

    /**
     * Untracked connections count as down; a tracked connection counts as up only when its URL has
     * a TRUE flag.
     */
    private static boolean isDbUp(Connection cn) {
        ConnectionInfo connectionInfo = (ConnectionInfo) s_connections2ConnectionInfos.get(cn);
        Boolean dbUpBool = connectionInfo != null ? (Boolean) s_dbAppearsUp.get(connectionInfo.getUrl()) : Boolean.FALSE;
        return dbUpBool != null && dbUpBool.booleanValue();
    }

    /**
     * An untracked statement, or one whose connection has no info, looks up a null URL and counts
     * as up only if a flag was stored under that null key.
     */
    private static boolean isDbUp(Statement statement) {
        Connection cn = (Connection) s_statements2Connections.get(statement);
        ConnectionInfo ci = cn != null ? (ConnectionInfo) s_connections2ConnectionInfos.get(cn) : null;
        String url = ci != null ? ci.getUrl() : null;
        Boolean dbUpBool = (Boolean) s_dbAppearsUp.get(url);
        return dbUpBool != null && dbUpBool.booleanValue();
    }

}
