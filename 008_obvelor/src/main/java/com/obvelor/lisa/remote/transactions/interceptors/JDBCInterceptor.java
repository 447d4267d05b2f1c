/*
 * Registers interception points on JDBC drivers, data sources, connections, statements, result
 * sets, LOBs and JPA entry points, and turns each intercepted statement execution into transaction
 * frame data. loadRules declares the intercepts, most of them routed to ConnectionDispatcher.
 * block drops executeQuery calls whose SQL contains a static exclude marker. preProcess tags JDBC
 * frames and, for a parentless statement frame, can register the nearest application caller as a
 * synthetic root. postProcess reads the statement and connection records held in
 * ConnectionDispatcher's shared maps and fills the frame's operation, request, state and result
 * accumulator.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.oracle.OracleConnection;
import com.obvelor.lisa.remote.transactions.wrappers.oracle.OracleStatement;
import com.obvelor.lisa.remote.transactions.wrappers.oracle.PhysicalConnection;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Interceptor for the "JDBC" feature; its callbacks are invoked with the intercepted object as src
 * and the call's arguments and return value.
 */
public class JDBCInterceptor extends AbstractInterceptor {
    /**
     * Matched in alwaysDispatch against the intercepted method name.
     */
    private static final String CONNECT = "connect";
    /**
     * Prefix test in postProcess, so execute, executeQuery, executeUpdate and executeBatch all
     * match it.
     */
    private static final String EXECUTE = "execute";
    /**
     * Only executeQuery calls are checked against the exclude markers in block.
     */
    private static final String EXECUTE_QUERY = "executeQuery";
    /**
     * Filled once in the static block. Entries must be lowercase, because block lowercases only
     * the SQL text before the substring test.
     */
    private static final Set s_excludeMarkers = new HashSet();
    /**
     * Returned by getFeature.
     */
    public static final String FEATURE = "JDBC";

    @Override
    public String getFeature() {
        return FEATURE;
    }

    /**
     * Declares every method this interceptor wants to see. Signatures are JVM method descriptors,
     * for example (I)Z takes an int and returns a boolean. Entries given "*" carry no descriptor.
     */
    @Override
    protected void loadRules() {
        // Held as a plain string rather than taken from the imported ConnectionDispatcher class,
        // so renaming or moving that class requires editing this literal too.
        String dispatcher = "com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher";

        // Connection tracking
        addIntercept(dispatcher, "java.sql.Driver", CONNECT, "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", false);
        // The data source and pooled connection entries cover the other ways an application
        // obtains a connection besides Driver.connect.
        addIntercept(dispatcher, "javax.sql.DataSource", "getConnection", "*", false);
        addIntercept(dispatcher, "javax.sql.ConnectionPoolDataSource", "getPooledConnection", "*", false);
        addIntercept(dispatcher, "javax.sql.XADataSource", "getXAConnection", "*", false);
        addIntercept(dispatcher, "javax.sql.PooledConnection", "getConnection", "()Ljava/sql/Connection;", false);

        // "<init>" is the JVM name for a constructor, so this hooks construction of that concrete
        // client connection class instead of an interface method.
        addIntercept(dispatcher, "org.apache.derby.client.am.Connection", "<init>", "*", false);

        // Statement creation calls go through the dispatcher. postProcess later asks
        // ConnectionDispatcher.getConnection for a statement's connection and calls
        // Statement.getConnection itself when that lookup returns null.
        addIntercept(dispatcher, "java.sql.Connection", "createStatement", "*", false);
        addIntercept(dispatcher, "java.sql.Connection", "prepareCall", "*", false);
        addIntercept(dispatcher, "java.sql.Connection", "prepareStatement", "*", false);
        // The remaining statement calls (getResultSet, getMoreResults, addBatch, close) are also
        // routed to the dispatcher rather than handled in this class.
        addIntercept(dispatcher, "java.sql.Statement", "getResultSet", "()Ljava/sql/ResultSet;", false);
        addIntercept(dispatcher, "java.sql.Statement", "getMoreResults", "()Z", false);
        addIntercept(dispatcher, "java.sql.Statement", "getMoreResults", "(I)Z", false);
        addIntercept(dispatcher, "java.sql.Statement", "addBatch", "(Ljava/lang/String;)V", false);
        addIntercept(dispatcher, "java.sql.Statement", "close", "()V", false);
        // Each ResultSet getter is listed twice, once for the column-index overload (I) and once
        // for the column-label overload (Ljava/lang/String;), because each descriptor names
        // exactly one overload.
        addIntercept(dispatcher, "java.sql.ResultSet", "next", "()Z", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "close", "()V", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getAsciiStream", "(I)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getAsciiStream", "(Ljava/lang/String;)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBigDecimal", "(I)Ljava/math/BigDecimal;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBigDecimal", "(Ljava/lang/String;)Ljava/math/BigDecimal;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBoolean", "(I)Z", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBoolean", "(Ljava/lang/String;)Z", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getByte", "(I)B", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getByte", "(Ljava/lang/String;)B", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBinaryStream", "(I)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBinaryStream", "(Ljava/lang/String;)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBlob", "(I)Ljava/sql/Blob;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBlob", "(Ljava/lang/String;)Ljava/sql/Blob;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBytes", "(I)[B", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getBytes", "(Ljava/lang/String;)[B", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getCharacterStream", "(I)Ljava/io/Reader;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getCharacterStream", "(Ljava/lang/String;)Ljava/io/Reader;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getClob", "(I)Ljava/sql/Clob;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getClob", "(Ljava/lang/String;)Ljava/sql/Clob;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getDate", "(I)Ljava/sql/Date;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getDate", "(Ljava/lang/String;)Ljava/sql/Date;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getDouble", "(I)D", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getDouble", "(Ljava/lang/String;)D", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getFloat", "(I)F", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getFloat", "(Ljava/lang/String;)F", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getInt", "(I)I", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getInt", "(Ljava/lang/String;)I", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getLong", "(I)J", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getLong", "(Ljava/lang/String;)J", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getObject", "(I)Ljava/lang/Object;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getObject", "(Ljava/lang/String;)Ljava/lang/Object;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getShort", "(I)S", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getShort", "(Ljava/lang/String;)S", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getSQLXML", "(I)Ljava/sql/SQLXML;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getSQLXML", "(Ljava/lang/String;)Ljava/sql/SQLXML;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getString", "(I)Ljava/lang/String;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getString", "(Ljava/lang/String;)Ljava/lang/String;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getTime", "(I)Ljava/sql/Time;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getTime", "(Ljava/lang/String;)Ljava/sql/Time;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getTimestamp", "(I)Ljava/sql/Timestamp;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getTimestamp", "(Ljava/lang/String;)Ljava/sql/Timestamp;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getUnicodeStream", "(I)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getUnicodeStream", "(Ljava/lang/String;)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getURL", "(I)Ljava/net/URL;", false);
        addIntercept(dispatcher, "java.sql.ResultSet", "getURL", "(Ljava/lang/String;)Ljava/net/URL;", false);

        // getting stuff out of Blob/Clob/SQLXML
        addIntercept(dispatcher, "java.sql.Blob", "getBinaryStream", "()Ljava/io/InputStream;", false);
        // The LOB reads use positional overloads such as (JJ), a long position and a long length,
        // listed beside the no-argument forms.
        addIntercept(dispatcher, "java.sql.Blob", "getBinaryStream", "(JJ)Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.Blob", "getBytes", "(JI)[B", false);
        addIntercept(dispatcher, "java.sql.Clob", "getAsciiStream", "()Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.Clob", "getCharacterStream", "()Ljava/io/Reader;", false);
        addIntercept(dispatcher, "java.sql.Clob", "getCharacterStream", "(JJ)Ljava/io/Reader;", false);
        addIntercept(dispatcher, "java.sql.Clob", "getSubString", "(JI)Ljava/lang/String;", false);
        addIntercept(dispatcher, "java.sql.SQLXML", "getBinaryStream", "()Ljava/io/InputStream;", false);
        addIntercept(dispatcher, "java.sql.SQLXML", "getCharacterStream", "()Ljava/io/Reader;", false);

        // The parameter setters and PreparedStatement.addBatch reach the dispatcher, so parameter
        // values are handled there and not in postProcess.
        addIntercept(dispatcher, "java.sql.PreparedStatement", "addBatch", "()V", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setArray", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setAsciiStream", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setBigDecimal", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setBinaryStream", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setBlob", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setBoolean", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setByte", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setBytes", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setCharacterStream", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setClob", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setDate", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setDouble", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setFloat", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setInt", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setLong", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setNull", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setObject", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setShort", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setString", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setTime", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setTimestamp", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setUnicodeStream", "*", false);
        addIntercept(dispatcher, "java.sql.PreparedStatement", "setURL", "*", false);

        // CallableStatement output getters and setters are routed the same way; wasNull is the
        // only entry in this group with a fixed descriptor.
        addIntercept(dispatcher, "java.sql.CallableStatement", "getArray", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getBigDecimal", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getBlob", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getBoolean", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getByte", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getBytes", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getClob", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getDouble", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getFloat", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getInt", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getLong", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getObject", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getRef", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getShort", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getString", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getTime", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getTimestamp", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "getURL", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "wasNull", "()Z", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setAsciiStream", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setBigDecimal", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setBinaryStream", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setBoolean", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setByte", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setBytes", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setCharacterStream", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setClob", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setDate", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setDouble", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setFloat", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setInt", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setLong", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setNull", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setObject", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setShort", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setString", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setTime", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setTimestamp", "*", false);
        addIntercept(dispatcher, "java.sql.CallableStatement", "setURL", "*", false);

        // These calls use the overload that takes no dispatcher name.
        addIntercept("java.sql.Connection", "commit", "()V", false);
        addIntercept("java.sql.Connection", "rollback", "()V", false);
        addIntercept("java.sql.Connection", "rollback", "(Ljava/sql/Savepoint;)V", false);

        // query action
        addIntercept("java.sql.Statement", "execute", "*", false);
        // These execute entries are the calls postProcess acts on. For example, executeBatch() has
        // no arguments and returns an int[] that becomes a MultiDataSet. execute(String, int) has
        // two arguments and fails postProcess's args.length < 2 test.
        addIntercept("java.sql.Statement", "executeBatch", "()[I", false);
        addIntercept("java.sql.Statement", "executeQuery", "*", false);
        addIntercept("java.sql.Statement", "executeUpdate", "*", false);
        addIntercept("java.sql.PreparedStatement", "execute", "()Z", false);
        // The no-argument PreparedStatement forms carry no SQL argument, so postProcess relies on
        // SQL already held in the StatementInfo or on the OracleStatement fallback.
        addIntercept("java.sql.PreparedStatement", "executeQuery", "()Ljava/sql/ResultSet;", false);
        addIntercept("java.sql.PreparedStatement", "executeUpdate", "()I", false);

        // oracle specific extensions
        addIntercept(dispatcher, "oracle.jdbc.OracleCallableStatement", "getCursor", "*", false);

        Rules.addTrack("javax.sql.DataSource");

        // JPA
        addIntercept("javax.persistence.EntityManager", "find", "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", false);
        // JPA calls use the overload without a dispatcher. preProcess sets CATEGORY_JDBC only when
        // src is a Statement or spec starts with "java.sql", and a "javax.persistence" spec does
        // not.
        addIntercept("javax.persistence.EntityManager", "flush", "()V", false);
        addIntercept("javax.persistence.EntityManager", "persist", "(Ljava/lang/Object;)V", false);
        addIntercept("javax.persistence.EntityManager", "refresh", "(Ljava/lang/Object;)V", false);
        addIntercept("javax.persistence.EntityManager", "createQuery", "(Ljava/lang/String;)Ljavax/persistence/Query;", false);
        addIntercept("javax.persistence.EntityManager", "createNamedQuery", "(Ljava/lang/String;)Ljavax/persistence/Query;", false);

        addIntercept("javax.persistence.Query", "executeUpdate", "()I", false);
        addIntercept("javax.persistence.Query", "getResultList", "()Ljava/util/List;", false);
        addIntercept("javax.persistence.Query", "getSingleResult", "()Ljava/lang/Object;", false);
    }

    @Override
    public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
        // True only for connect invoked on a java.sql.Driver instance. Every other intercepted
        // method, including connect on other types, returns false.
        return CONNECT.equals(method) && (src instanceof Driver);
    }

    @Override
    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // Only executeQuery on a Statement with a String first argument is tested.
        // PreparedStatement.executeQuery() has no arguments and is never blocked here.
        if ((src instanceof Statement) && EXECUTE_QUERY.equals(method) && args.length > 0 && (args[0] instanceof String)) {
            Iterator i = s_excludeMarkers.iterator();
            while (i.hasNext()) {
                String exclude = (String) i.next();
                // Plain substring match on the lowercased SQL. For example "SHOW VARIABLES LIKE
                // 'x'" becomes "show variables like 'x'", which contains a marker, so the call is
                // blocked. A marker appearing anywhere in the text, even inside a literal, has the
                // same effect.
                if (((String) args[0]).toLowerCase().indexOf(exclude) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by preProcess and postProcess; postProcess logs connection lookup details through
     * dev.
     */
    private static final com.obvelor.lisa.remote.utils.Log s_logger = com.obvelor.lisa.remote.utils.Log.getLogger(JDBCInterceptor.class.getName());

    @Override
    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // Non-statement java.sql calls such as commit or rollback on a Connection are also
        // categorised as JDBC through the spec prefix.
        if ((src instanceof Statement) || (spec.startsWith("java.sql"))) {
            frame.setCategory(TransactionFrame.CATEGORY_JDBC);
        }

        if (src instanceof Statement) {
            // Only for a statement frame with no parent, and only while the rule flag is on.
            // Frames that already have a parent never trigger the stack walk.
            if (frame.getParent() == null && Rules.transaction_jdbc_attach_synthetic_parent.get()) {
                // The stack is scanned from the innermost frame outward. The entry for
                // getStackTrace itself belongs to a java.lang class and is dropped by the "java"
                // filter below.
                StackTraceElement[] stackItems = Thread.currentThread().getStackTrace();
                for (int i = 0; i < stackItems.length; i++) {

                    // skip agent, JDK and JDBC frames and methods returning ResultSets
                    if (stackItems[i].getClassName().startsWith("com.obvelor")) // exclude agent classes
                        continue;

                    // Prefix "java" covers java. and javax. packages, and any other class name
                    // beginning with those four letters.
                    if (stackItems[i].getClassName().startsWith("java")) // exclude java and javax classes
                        continue;

                    // Driver statement classes outside the java packages are skipped when
                    // Wrapper.is matches their class against java.sql.Statement.
                    if (Wrapper.is(Agent.getInstance().findClass(stackItems[i].getClassName()), "java.sql.Statement")) {
                        // exclude JDBC statement classes
                        continue;
                    }

                    // Application methods that hand back a ResultSet are skipped, so the chosen
                    // root is a caller further out.
                    if (doesMethodReturnResultSet(stackItems[i].getClassName(), stackItems[i].getMethodName())) {
                        continue;
                    }

                    // The first frame that survives every filter is taken: an intercept with
                    // signature "*" is added for its class and method, and it is recorded as a
                    // synthetic root frame.
                    String classNameToAddToRecorder = stackItems[i].getClassName();
                    String methodNameToAddToRecorder = stackItems[i].getMethodName();
                    super.intercept(classNameToAddToRecorder, methodNameToAddToRecorder, "*");
                    s_logger.info("adding entry to SyntheticRootFrameInterceptor class='" + classNameToAddToRecorder + "' method='" + methodNameToAddToRecorder + "' signature='*'");
                    SyntheticRootFrameInterceptor.addSyntheticRootFrame(classNameToAddToRecorder, methodNameToAddToRecorder);

                    // Stops after one registration, so only the innermost qualifying caller
                    // becomes a root. If no frame qualifies, nothing is registered.
                    break;
                }
            }
        }
        // preProcess returns false on every path.
        return false;
    }

    /**
     * Matches by method name only, over the methods declared directly on the class. Any overload
     * of that name returning a ResultSet-compatible type gives true, while inherited methods are
     * not examined.
     */
    private boolean doesMethodReturnResultSet(String className, String methodName) {
        try {
            Class classObj = Agent.getInstance().findClass(className);
            Method[] methods = classObj.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    if (Wrapper.is(methods[i].getReturnType(), "java.sql.ResultSet")) {
                        return true;
                    }
                }
            }
            return false;

        } catch (Exception e) {
            // Any failure during lookup or reflection gives false, which leaves the frame eligible
            // to become the synthetic root.
            return false;
        }
    }

    @Override
    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // Handles only Statement calls whose name starts with "execute" and which take zero or one
        // argument, such as executeQuery(String) or PreparedStatement.execute().
        if (src instanceof Statement && method.startsWith(EXECUTE) && method.startsWith(EXECUTE) && args.length < 2) {
            // Statement records live in a map shared through ConnectionDispatcher and keyed by the
            // statement object. A statement not seen before gets a record with only its class
            // name, and that record is stored so later executions reuse it.
            StatementInfo si = (StatementInfo) ConnectionDispatcher.getStatements().get(src);
            if (si == null) {
                si = new StatementInfo(src.getClass().getName(), null, null);
                ConnectionDispatcher.getStatements().put(src, si);
            }
            // A single String argument replaces the stored SQL. Without one, the SQL recorded
            // earlier, for instance at prepare time, is kept.
            if (args.length == 1 && (args[0] instanceof String)) {
                si.setSql(args[0].toString());
            }

            // When no SQL is known and the statement is recognised by OracleStatement, its
            // original SQL is read through that wrapper.
            if ((si.getSql() == null || si.getSql().length() == 0) && OracleStatement.is(src))
                si.setSql(new OracleStatement(src).getOriginalSql());

            // The operation and display stay null or empty when no SQL could be found at all.
            frame.setOperation(si.getSql());
            frame.setDisplay(frame.getOperation());

            // Payload capture runs only when payloads are enabled and the frame is not a VSE
            // playback. A playback frame takes the else branch and receives only the request.
            if (capturePayloads() && !frame.isVSEPlayback()) {
                if (src instanceof PreparedStatement) {
                    // Parameter metadata is cached before the request XML is built below.
                    si.cacheParameterMetaData((PreparedStatement) src);
                }

                // The SQL becomes the frame's only argument, replacing the raw call arguments. It
                // is skipped when the SQL is empty.
                if (si.getSql() != null && si.getSql().length() > 0) {
                    frame.setArguments(new Object[] {si.getSql()});
                }

                ConnectionInfo ci = null;
                Connection cn = ConnectionDispatcher.getConnection((Statement) src);
                if (cn == null) {
                    // Fallback when ConnectionDispatcher has no link for this statement. A failure
                    // is logged at dev level and leaves cn null, so no connection state is
                    // attached.
                    try {
                        cn = ((Statement) src).getConnection();
                        s_logger.dev("Got connection from statement " + (cn == null ? "null" : cn.getClass().getName()));
                    } catch (Exception ex) {
                        s_logger.dev("JDBCInterceptor Statement.getConnection: " + ex);
                    }
                }
                // The label lets a match found inside the scan exit both the loop and the
                // enclosing ifs in one step.
                COMP_BLOCK: {
                    if (cn != null) {
                        s_logger.dev("Got connection from ConnectionDispatcher cn = " + cn.getClass().getName());
                        // Connection records are held in a shared map keyed by connection object.
                        // A hit records the concrete class of this connection.
                        ci = (ConnectionInfo) ConnectionDispatcher.getJDBCConnections().get(cn);
                        if (ci != null) {
                            ci.setConnectionClass(cn.getClass().getName());
                            s_logger.dev("Got connection info " + ci);
                        }
                        if (ci == null && OracleConnection.is(cn)) {
                            // the Oracle statement may refer to the wrapper of a tracked
                            // PhysicalConnection rather than the tracked connection itself
                            Map conns = ConnectionDispatcher.getJDBCConnections();
                            // The copy is taken while holding the map's monitor. The scan then
                            // runs over the copy, so the lock is not held during the wrapper
                            // calls.
                            Map clone = null;
                            synchronized (conns) {
                                clone = new HashMap(conns);
                            }

                            for (Iterator i = clone.entrySet().iterator(); i.hasNext();) {
                                Map.Entry e = (Map.Entry) i.next();
                                Connection cnc = (Connection) e.getKey();
                                // Only tracked entries recognised by PhysicalConnection are
                                // compared. All others cannot be the wrapped connection.
                                if (!PhysicalConnection.is(cnc))
                                    continue;

                                // A match takes the tracked physical connection's record, and its
                                // class name, not the class of cn, becomes the connection class.
                                if (cn.equals(new PhysicalConnection(cnc).getWrapper())) {
                                    ci = (ConnectionInfo) e.getValue();
                                    ci.setConnectionClass(cnc.getClass().getName());
                                    break COMP_BLOCK;
                                }
                            }
                        }
                    }
                }

                if (ci != null) {
                    // Connection details go into the frame state only when a record was found.
                    // Otherwise the state is left unset.
                    frame.setState(ci.toXML());
                }

                // Built after the SQL and parameter metadata updates above, so the request
                // reflects both.
                frame.setRequest(si.toXML());

                // The accumulator depends on the return type. execute gives a Boolean and an empty
                // MultiDataSet; executeUpdate returning 3 gives MultiDataSet(3); executeBatch
                // returning {1,1,0} gives MultiDataSet of that array; a ResultSet is wrapped after
                // being linked back to its statement. A null or other return value leaves no
                // accumulator.
                MultiDataSet accumulator = null;
                if (ret instanceof Boolean) {
                    accumulator = new MultiDataSet();
                } else if (ret instanceof Integer) {
                    accumulator = new MultiDataSet(((Integer) ret).intValue());
                } else if (ret instanceof int[]) {
                    accumulator = new MultiDataSet((int[]) ret);
                } else if (ret instanceof ResultSet) {
                    ConnectionDispatcher.setResulSetStatement((ResultSet) ret, (Statement) src);
                    accumulator = new MultiDataSet((ResultSet) ret);
                }

                if (accumulator != null) {
                    // The frame and the accumulator reference each other, and the statement record
                    // keeps the same accumulator as its result.
                    frame.setAccumulator(accumulator);
                    accumulator.setFrame(frame);
                    si.setResult(accumulator);
                }
            } else if (frame.isVSEPlayback()) {
                // during a VSE playback only the request is added
                frame.setRequest(si.toXML());
            }
        }
        // postProcess returns false on every path.
        return false;
    }

    static {
        // driver-internal queries that are not recorded
        s_excludeMarkers.add("values current isolation");
        // Matched as lowercase substrings by block. For example "select
        // @@session.auto_increment_increment" lowercased still contains its marker and is not
        // recorded.
        s_excludeMarkers.add("show variables");
        s_excludeMarkers.add("show collation");
        s_excludeMarkers.add("select @@session.auto_increment_increment");
    }
}
