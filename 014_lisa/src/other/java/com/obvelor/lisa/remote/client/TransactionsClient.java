package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.socket.TrackingSocketImplFactory;
import com.obvelor.lisa.remote.client.socket.trackers.StampingSocketTracker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.PersistUtils;
import com.obvelor.lisa.remote.plumbing.ITransactionEventListener;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.WMUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class is the client-side interface for accessing stored transactions in
 * the database or for adding new client transactions. Queries are run as raw
 * JDBC SQL over the connection obtained from {@link PersistManager}.
 * </p>
 * <p>
 * Additionally, this class provides some convenience methods for logging client
 * requests and for stamping outgoing messages so that they can be correlated
 * with server side frames.
 * </p>
 *
 * @see com.obvelor.lisa.remote.persist.PersistManager
 */
public class TransactionsClient {
    private static final ThreadLocal s_lastInstrumentedId = new ThreadLocal();

    private final Map m_recentTransactions = new HashMap();
    private final Object m_transactionsLock = new Object();
    private Statement m_currentStatement;

    private static long TX_RECENT_EXPIRY = Rules.getLong("TRANSACTION_RECENT_EXPIRY", 30000);

    private static int TX_QUERY_TIMEOUT = Rules.getInt("TRANSACTION_QUERY_TIMEOUT", 60000);

    /**
     * The logger used by this class.
     */
    private static final Log s_logger = Log.getLogger(TransactionsClient.class.getName());

    private static Connection s_lastGoodConnection;

    private static final ThreadLocal s_lastRunId = new ThreadLocal();
    private static String s_lastITRRunId;

    /**
     * Creates the TransactionsClient, starts the thread that expires unmatched
     * recent frames and registers for server side transactions.
     */
    TransactionsClient() {
        // Expires faster as the number of unmatched frames grows.
        Thread expiry = new Thread("Transaction Client Expiry") {
            public void run() {
                while (true) {
                    int size = m_recentTransactions.size();
                    long delay = (TX_RECENT_EXPIRY);
                    if (size > 10) {
                        delay = (TX_RECENT_EXPIRY / 2);
                    }
                    if (size > 100) {
                        delay = (TX_RECENT_EXPIRY / 4);
                    }
                    if (size > 1000) {
                        delay = (TX_RECENT_EXPIRY / 8);
                    }
                    ThreadUtils.sleep(delay);
                    synchronized (m_transactionsLock) {
                        size = m_recentTransactions.size();
                        double pmult = 1d;
                        if (size > 10) {
                            pmult = .5;
                        }
                        if (size > 100) {
                            pmult = .25;
                        }
                        if (size > 1000) {
                            pmult = .125;
                        }
                        Iterator i = m_recentTransactions.values().iterator();
                        while (i.hasNext()) {
                            TransactionFrame frame = (TransactionFrame) i.next();
                            long receiveTime = ((Long) frame.getTransientState()).longValue();
                            long multiplier = frame.isAsynchronous() ? 2 : 1;
                            if (receiveTime < System.currentTimeMillis() - (pmult * multiplier * TX_RECENT_EXPIRY)) {
                                // frame has expired.
                                s_logger.debug(
                                        "Expiring recent client partial transaction " + frame + " [" + frame.getFrameId() + "]");
                                i.remove();
                            }
                        }
                    }
                }
            }
        };
        expiry.setPriority(Thread.MAX_PRIORITY);
        expiry.setDaemon(true);
        expiry.start();
        JMSConsoleClient.addTransactionListener(new ITransactionEventListener() {
            public void onTransactionReceived(TransactionFrame serverFrame) {
                synchronized (m_transactionsLock) {
                    String parentId = serverFrame.getParentId();
                    if (m_recentTransactions.containsKey(parentId)) {
                        TransactionFrame clientFrame = (TransactionFrame) m_recentTransactions.remove(parentId);
                        serverFrame.setParent(clientFrame);
                        clientFrame.getChildren().add(serverFrame);
                        long addedAt = ((Long) clientFrame.getTransientState()).longValue();
                        s_logger.debug(
                                "Console: completed full transaction " + clientFrame + " -> " + serverFrame + " in " + (System.currentTimeMillis() - addedAt) + "ms");
                    } else {
                        serverFrame.setTransientState(new Long(System.currentTimeMillis()));
                        m_recentTransactions.put(parentId, serverFrame);
                    }
                }
            }
        });
    }

    /*
     * Drops the cached connection so that the next query fetches a new one.
     */
    public static void resetConnection() {
        s_lastGoodConnection = null;
    }

    /**
     * Enable XTest Recording on the selected target server
     *
     * @param info the selected agent/commnet/target server in our case
     * @throws JMSInvocationException
     */
    public void startXRecording(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava()) {
            code = "_agent.startXRecording();";
        }
        if (info.isDotNet()) {
            code = "_agent.StartXRecording();";
        }
        // invoke via commnet to our agent msg listener
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Disable XTest Recording on the selected target server
     *
     * @param info the selected agent/commnet/target server in our case
     * @throws JMSInvocationException
     */
    public void stopXRecording(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava()) {
            code = "_agent.stopXRecording();";
        }
        if (info.isDotNet()) {
            code = "_agent.StopXRecording();";
        }
        // invoke via commnet to our agent msg listener
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * <p>
     * This method installs the tracking socket implementation factory. The
     * stamp tracked on the sockets is used to identify the client side
     * transaction when it is logged.
     * </p>
     * <p>
     * This method should be called from service method wrappers prior to the
     * method that actually makes a service request. It does nothing inside an
     * agent process.
     * </p>
     *
     * @param global passed on to the tracking socket factory
     */
    public void installSocketTracker(boolean global) {
        if (JMSConnectionConstants.isAgentProcess()) {
            return;
        }
        TrackingSocketImplFactory.install(global);
    }

    /**
     * <p>
     * This method uninstalls the tracking socket implementation factory. It
     * does nothing inside an agent process.
     * </p>
     *
     * @param global passed on to the tracking socket factory
     */
    public void uninstallSocketTracker(boolean global) {
        if (JMSConnectionConstants.isAgentProcess()) {
            return;
        }
        TrackingSocketImplFactory.uninstall(global);
    }

    /**
     * Stamps an outgoing message (a header map, a JMS message or an IData)
     * with a new frame id, the root flag and the local IP.
     */
    public void onMessageSent(Object message) {
        if (JMSConnectionConstants.isAgentProcess()) {
            return;
        }
        String frameId = UUID.newUUID();
        s_lastInstrumentedId.set(frameId);
        if (message instanceof Map) {
            Map headers = (Map) message;
            headers.put("lisaFrameID", frameId);
            headers.put("lisaFrameRoot", Boolean.toString(true));
            headers.put("lisaFrameRemoteIP", (new AgentInfo2()).getIp());
        } else if (Message.is(message)) {
            Message jmsMessage = new Message(message);
            try {
                jmsMessage.setStringProperty("lisaFrameID", frameId);
                jmsMessage.setBooleanProperty("lisaFrameRoot", true);
                jmsMessage.setStringProperty("lisaFrameRemoteIP", (new AgentInfo2()).getIp());
            } catch (Exception e) {
                s_logger.warn("Unable to instrument JMS message: " + e.getMessage());
            }
        } else if (WMUtils.isIData(message)) {
            WMUtils.addKey(message, "lisaFrameID", frameId);
            WMUtils.addKey(message, "lisaFrameRoot", Boolean.TRUE);
            WMUtils.addKey(message, "lisaFrameRemoteIP", (new AgentInfo2()).getIp());
        }
    }

    /**
     * Called when a JMS message is received. If the message carries a frame
     * id, a receiving frame is built and sent on.
     */
    public void onMessageReceived(Object message) {
        if (Message.is(message)) {
            Message jmsMessage = new Message(message);
            try {
                String parentId = jmsMessage.getStringProperty("lisaFrameID");
                String remoteIP = jmsMessage.getStringProperty("lisaFrameRemoteIP");
                if (parentId != null) {
                    boolean globalRoot = jmsMessage.propertyExists("lisaFrameRoot")
                            && jmsMessage.getBooleanProperty("lisaFrameRoot");
                    TransactionFrame frame = new TransactionFrame();
                    frame.setAgentGuid((new AgentInfo2()).getGuid());
                    frame.setParentId(parentId);
                    frame.setCategory(60);
                    frame.setIncoming(true);
                    frame.setInstrumented(true);
                    frame.setClassName("LISA");
                    frame.setMethod("receive");
                    frame.setTime(System.currentTimeMillis());
                    frame.setArguments(new Object[] {message});
                    frame.setLocalIP((new AgentInfo2()).getIp());
                    frame.setRemoteIP(remoteIP);
                    frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
                    if (globalRoot) {
                        frame.setGlobalRoot(globalRoot);
                    }
                    frame.setState("<JmsMessage name=\"LISA\"/>");
                    try {
                        if (JMSConnectionConstants.isAgentProcess()) {
                            JMSAgentClient.sendTransaction(frame);
                        } else {
                            JMSConsoleClient.sendClientTransaction(frame);
                        }
                    } catch (JMSInvocationException e) {
                        s_logger.error("Unable to notify broker of completed message", e);
                    }
                }
            } catch (Exception e) {
                s_logger.error("Unable to decode JMS message", e);
            }
        }
    }

    /**
     * <p>
     * This method adds a client transaction and sends it to the console. The
     * frame is later correlated with server-side frames that name it as their
     * parent.
     * </p>
     *
     * @param stamp The stamp for the conversation, used as the method name of
     *            the frame
     * @param stepInfo The name of the step running the transaction, used as
     *            the class name of the frame
     * @param args The arguments the service was called with. Can be null.
     * @param result The return value of the service method. Can be null.
     * @param duration The clock time in milliseconds the service took to
     *            return an answer.
     * @return TransactionFrame The built and logged frame, or null if no
     *         socket stamp or instrumented id was available.
     * @throws JMSInvocationException is thrown if logging to the server via
     *             {@link JMSConsoleClient}.sendClientTransaction() fails.
     */
    public TransactionFrame addClientTransaction(String stamp, String stepInfo, Object[] args, Object result, long duration)
            throws JMSInvocationException {
        return addClientTransaction(null, null, stamp, stepInfo, args, result, duration);
    }

    /**
     * <p>
     * This method adds a client transaction and sends it to the console. The
     * frame is later correlated with server-side frames that name it as their
     * parent. This method also logs the meta data for the run that produced
     * the transaction.
     * </p>
     *
     * @param runId The identifier of the run in which this transaction
     *            occurred
     * @param runInfo The meta data for the test run producing the transaction
     *            as a map of key value pairs
     * @param stamp The stamp for the conversation, used as the method name of
     *            the frame
     * @param stepInfo The name of the step running the transaction, used as
     *            the class name of the frame
     * @param args The arguments the service was called with. Can be null.
     * @param result The return value of the service method. Can be null.
     * @param duration The clock time in milliseconds the service took to
     *            return an answer.
     * @return TransactionFrame The built and logged frame, or null if no
     *         socket stamp or instrumented id was available.
     * @throws JMSInvocationException is thrown if logging to the server via
     *             {@link JMSConsoleClient}.sendClientTransaction() fails.
     */
    public TransactionFrame addClientTransaction(String runId, Map runInfo, String stamp, String stepInfo, Object[] args,
            Object result, long duration) throws JMSInvocationException {
        // check for instrumented call.
        String instId = ((String) s_lastInstrumentedId.get());
        String rootId = (instId != null) ? instId : StampingSocketTracker.sendHash();
        if (rootId == null) {
            s_logger.debug(
                    "TransactionsClient.installSocketTracker() must be called prior to adding synchronous client transactions. This may be expected if the step did not perform network calls.");
            return null;
        }
        String localIP = "";
        int localPort = 0;
        String remoteIP = "";
        int remotePort = 0;
        long lastSendTime = System.currentTimeMillis(); // not correct but best
                                                        // thing we got
        if (StampingSocketTracker.isSendActive()) {
            localIP = StampingSocketTracker
                    .normalizeIP(StampingSocketTracker.getLastSendSocket().getLocalAddress());
            localPort = StampingSocketTracker.getLastSendSocket().getLocalPort();
            remoteIP = StampingSocketTracker
                    .normalizeIP(StampingSocketTracker.getLastSendSocket().getInetAddress());
            remotePort = StampingSocketTracker.getLastSendSocket().getPort();
        } else {
            if (instId == null) {
                // non instrumented and none previous.
                s_logger.error(
                        "TransactionsClient.onMessageSent() must be called prior to adding asynchronous client transactions",
                        new IllegalStateException());
                return null;
            }
        }

        long now = System.currentTimeMillis();
        TransactionFrame frame = new TransactionFrame(true);
        frame.setFrameId(rootId);
        frame.setTransactionId(rootId);
        frame.setCategory(90);
        frame.setAgentGuid((new AgentInfo2()).getGuid());
        frame.setSessionId(runId);
        frame.setLocalIP(localIP);
        frame.setLocalPort(localPort);
        frame.setRemoteIP(remoteIP);
        frame.setRemotePort(remotePort);
        frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
        frame.setClassName(StringUtils.toEscapedXMLString(stepInfo));
        frame.setMethod(stamp);
        frame.setSignature("");
        frame.setSource("LISA");
        frame.setArguments(args);
        frame.setResult(result);
        frame.setTime(lastSendTime);
        frame.setClockDuration(duration);
        frame.setOutgoing(true);
        frame.setInstrumented(instId != null ? true : false);
        frame.setAsynchronous(instId != null ? true : false);
        frame.setTransientState(new Long(now));
        if (runInfo != null) {
            StringBuffer state = new StringBuffer();
            state.append("<TestExec>");
            Iterator i = runInfo.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                state.append("<").append(e.getKey()).append(">");
                state.append(e.getValue());
                state.append("</").append(e.getKey()).append(">");
            }
            state.append("</TestExec>");
            frame.setState(state.toString());

        }
        JMSConsoleClient.sendClientTransaction(frame);
        synchronized (m_transactionsLock) {
            String frameId = frame.getFrameId();
            if (m_recentTransactions.containsKey(frameId)) { // done
                TransactionFrame serverFrame = (TransactionFrame) m_recentTransactions.remove(frameId);
                serverFrame.setParent(frame);
                frame.getChildren().add(serverFrame);
                s_logger.debug(
                        "Console: completed full transaction " + frame + " -> " + serverFrame + " in " + (System.currentTimeMillis() - now) + "ms");
            } else {
                m_recentTransactions.put(frameId, frame);
            }
        }
        /*
         * Remember the run id so that getLastRunId() can report it.
         */
        if (Thread.currentThread().getName().startsWith("ProcDlgThreadCallbk")) {
            s_lastITRRunId = runId;
        } else {
            s_lastRunId.set(runId);
        }
        s_lastInstrumentedId.set(null);
        return frame;
    }

    /**
     * This method returns a copy of the recent frames that have not yet been
     * matched with their counterpart.
     *
     * @param excludeIncomplete true if incomplete frames should be excluded
     *            from this set
     * @return A copy of the list of recent unmatched frames
     */
    public List getRecentTransactions(boolean excludeIncomplete) {
        synchronized (m_transactionsLock) {
            if (excludeIncomplete == false) {
                return new ArrayList(m_recentTransactions.values());
            }
            List complete = new ArrayList();
            Iterator i = m_recentTransactions.values().iterator();
            while (i.hasNext()) {
                TransactionFrame frame = (TransactionFrame) i.next();
                if (frame.isIncomplete() == false) {
                    complete.add(frame);
                }
            }
            return complete;
        }
    }

    /**
     * Remove all listed recent transactions from the in memory list.
     */
    public void clearRecentTransactions() {
        synchronized (m_transactionsLock) {
            m_recentTransactions.clear();
        }
    }

    /**
     * Allows for the retrieval of the Run Id from the last client transaction
     * added by the calling thread.
     *
     * @return the last Run ID this thread produced or null. Threads whose
     *         name starts with "ProcDlgThreadCallbk" share one value.
     */
    public String getLastRunId() {
        if (Thread.currentThread().getName().startsWith("ProcDlgThreadCallbk")) {
            return s_lastITRRunId;
        } else {
            return ((String) s_lastRunId.get());
        }
    }

    /**
     * Tells the server to flush any pending transactions (usually buffered in
     * the jdbc transactions inserter buffer).
     * 
     * @throws JMSInvocationException
     */
    public void flushServerTransactions() throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("TransactionArchival.flushTransactionBuffer();");
        JMSConsoleClient.invoke(jmi);
    }

    /**
     * Tells the server to clear all transactions in the server's persistence
     * store.
     *
     * @throws JMSInvocationException
     */
    public void clearServerTransactions() throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("PersistManager.clearTransactions(0);");
        JMSConsoleClient.invoke(jmi);
    }

    /**
     * Tells the server to clear the transactions of the given agent in the
     * server's persistence store.
     * 
     * @throws JMSInvocationException
     */
    public void clearServerTransactions(long agentId) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("PersistManager.clearTransactions(" + agentId + ");");
        JMSConsoleClient.invoke(jmi);
    }

    /**
     * Invokes PersistManager.clearTransactions().
     *
     * @param info agent to clear remote calls for. Can be null for all agents.
     */
    public void clearTransactions(IAgentInfo info) {
        PersistManager.clearTransactions((info != null) ? info.getGuid() : 0);
    }

    /**
     * Fetches all observed transaction values for a given "field". For example,
     * getting all DISTINCT values from the "ip" field in the transactions
     * table.
     *
     * @param field A field name. Use TransactionFrame FIELD_XXX constants to
     *            avoid typos.
     * @return Set populated with all DISTINCT unique values observed for the
     *         named field in the transactions table.
     */
    public Set getObservedTransactionValues(String field) throws SQLException {
        if ("AGENT_ID".equals(field) == false
                && "CATEGORY".equals(field) == false
                && "LOCAL_PORT".equals(field) == false
                && "REMOTE_PORT".equals(field) == false
                && "CLASSNAME".equals(field) == false
                && "METHOD".equals(field) == false
                && "LOCAL_IP".equals(field) == false
                && "REMOTE_IP".equals(field) == false) {
            throw new IllegalArgumentException(
                    field + " is not a valid field on LISA_TRANSACTION_FRAME. Please use one of TransactionFrame.FIELD_XXX.");
        }
        Set ret = new HashSet();
        Connection c = getSafeConnection();
        String query = MessageFormat.format("select distinct {0} from LISA_TRANSACTION_FRAME", field);
        Statement s = c.createStatement();
        setQueryTimeout(s);
        ResultSet rs = null;
        m_currentStatement = s;
        try {
            rs = s.executeQuery(query);
            while (rs.next()) {
                ret.add(rs.getObject(1));
            }
            rs.close();
        } finally {
            m_currentStatement = null;
            s.close();
        }
        return ret;
    }

    /**
     * Runs the given SQL and loads the resulting frames, at most 10000 rows.
     *
     * @param sql is the SQL the user types to search the transaction DB
     */
    public List getCustomTransactions(String sql) throws SQLException {
        Connection c = getSafeConnection();
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            ps.setMaxRows(10000);
            setQueryTimeout(ps);
            return loadFrames(ps, null, false);
        } finally {
            ps.close();
        }
    }

    /**
     * Fetches transaction ids based on one or more of the constraints listed.
     * Passing null or 0 will cause that value to be ignored. The ids from
     * offset up to offset + limit are added to resultList.
     *
     * @param minDuration The minimum duration of transaction
     * @param clazz The classname used in the transaction
     * @param method Is the transaction test method of the transaction
     * @param sessionId The session identifier of transaction
     * @param transactionId The id of the transaction
     * @param localIP The local client IP address
     * @param remoteIP The remote webservice IP address
     * @param sortAscending Asending sort on time field
     * @param maxRowRead Maximum rows read from the db
     * @return the total number of ids found
     */
    public int getTransactionIds(List resultList, int offset, int limit, Date from, Date to, long agentId, int category, String clazz,
            String method, String sessionId, int minDuration, String transactionId, String localIP, String remoteIP,
            boolean sortAscending, int maxRowRead) throws SQLException {
        try {
            flushServerTransactions();
        } catch (JMSInvocationException e) {
            s_logger.warn("getTransactions flush failed. Transaction data may be a bit stale: " + e.getMessage());
        }
        ArrayList tempList = new ArrayList();
        int totalCount = 0;
        Connection conn = getSafeConnection();
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            String andFrom = (from != null) ? "and LISA_TRANSACTION_FRAME.TIME >= ? " : "";
            String andTo = (to != null) ? "and LISA_TRANSACTION_FRAME.TIME < ? " : "";
            String andAgentId = (agentId != 0) ? "and LISA_TRANSACTION_FRAME.AGENT_ID = ? " : "";
            String andCategory = (category > 0) ? "and LISA_TRANSACTION_FRAME.CATEGORY = ? " : "";
            String andClazz = (clazz != null && clazz.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.CLASSNAME "
                            + ((clazz.indexOf('%') != -1) ? "LIKE" : "=") + " ? "
                    : "";
            String andMethod = (method != null && method.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.METHOD "
                            + ((method.indexOf('%') != -1) ? "LIKE" : "=") + " ? "
                    : "";
            String andSessionId = (sessionId != null && sessionId.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.SESSION_ID = ? "
                    : "";
            String andTransactionId = (transactionId != null && transactionId.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.TRANSACTION_ID = ?"
                    : "";
            String andLocalIP = (localIP != null && localIP.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.LOCAL_IP = ? "
                    : "";
            String andRemoteIP = (remoteIP != null && remoteIP.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.REMOTE_IP = ? "
                    : "";
            String query = "select min(LISA_TRANSACTION_FRAME.time) as execTime, LISA_TRANSACTION_FRAME.transaction_id ";
            query += "from LISA_TRANSACTION_FRAME ";
            query += "where LISA_TRANSACTION_FRAME.CLOCK_DURATION >= ? ";
            query += andFrom + andTo + andAgentId + andCategory + andClazz + andMethod + andSessionId + andTransactionId
                    + andLocalIP + andRemoteIP;
            query += "group by LISA_TRANSACTION_FRAME.transaction_id ";
            if (sortAscending) {
                query += "order by execTime asc ";
            } else {
                query += "order by execTime desc ";
            }

            stmt = conn.prepareStatement(query);
            setQueryTimeout(stmt);

            if (maxRowRead > 0) {
                stmt.setMaxRows(maxRowRead);
            }

            int cnt = 1;
            stmt.setInt(cnt++, minDuration);
            if (from != null) {
                stmt.setLong(cnt++, from.getTime());
            }
            if (to != null) {
                stmt.setLong(cnt++, to.getTime());
            }
            if (agentId != 0) {
                stmt.setLong(cnt++, agentId);
            }
            if (category > 0) {
                stmt.setInt(cnt++, category);
            }
            if (clazz != null && clazz.length() > 0) {
                stmt.setString(cnt++, clazz);
            }
            if (method != null && method.length() > 0) {
                stmt.setString(cnt++, method);
            }
            if (sessionId != null && sessionId.length() > 0) {
                stmt.setString(cnt++, sessionId);
            }
            if (transactionId != null && transactionId.length() > 0) {
                stmt.setString(cnt++, transactionId);
            }
            if (localIP != null && localIP.length() > 0) {
                stmt.setString(cnt++, localIP);
            }
            if (remoteIP != null && remoteIP.length() > 0) {
                stmt.setString(cnt++, remoteIP);
            }

            m_currentStatement = stmt;
            try {
                rset = stmt.executeQuery();
            } finally {
                m_currentStatement = null;
            }

            while (rset.next()) {
                tempList.add(rset.getString("transaction_id"));
            }

            totalCount = tempList.size();
            int lastIndex = tempList.size();
            if (limit > 0) {
                lastIndex = Math.min(lastIndex, offset + limit);
            }

            resultList.addAll(tempList.subList(Math.min(offset, lastIndex), lastIndex));
        } catch (SQLException e) {
            s_lastGoodConnection = null;
            e.printStackTrace();
            throw e;
        } finally {
            if (rset != null) {
                rset.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }

        return totalCount;
    }

    /**
     * These methods fetch transactions based on one or more of the constraints
     * listed. Passing null or 0 will cause that value to be ignored.
     *
     * @param offset The startIndex for the returned records
     * @param limit The maximum returned records
     * @param minDuration The minimum duration of transaction
     * @param clazz The classname used in the transaction
     * @param method Is the transaction test method of the transaction
     * @param sessionId The session identifier of transaction
     * @param frameId Is the filter in the transaction framid
     * @param wantFilledRequestResponse Wanted fill of request and response
     */
    public List getTransactions(int offset, int limit, Date from, Date to, long agentId, int category, String clazz,
            String method, String sessionId, String[] frameId, int minDuration, String localIP, int localPort, String remoteIP,
            int remotePort, boolean wantFilledRequestResponse) throws SQLException {
        return getTransactions(offset, limit, from, to, agentId, category, clazz, method, sessionId, frameId, minDuration,
                localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, false);
    }

    public List getTransactions(int offset, int limit, Date from, Date to, long agentId, int category, String clazz,
            String method, String sessionId, String[] frameId, int minDuration, String localIP, int localPort, String remoteIP,
            int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly) throws SQLException {
        return getTransactions(offset, limit, from, to, (agentId != 0) ? new long[] { agentId } : null, category, clazz,
                method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly);
    }

    public List getTransactions(int offset, int limit, Date from, Date to, long[] agentIds, int category, String clazz,
            String method, String sessionId, String[] frameId, int minDuration, String localIP, int localPort, String remoteIP,
            int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly) throws SQLException {
        return getTransactions(offset, limit, from, to, agentIds, category, clazz, method, sessionId, frameId, minDuration,
                localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly, null);
    }

    public List getTransactions(int offset, int limit, Date from, Date to, long[] agentIds, int category, String clazz,
            String method, String sessionId, String[] frameId, int minDuration, String localIP, int localPort, String remoteIP,
            int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly, QueryCallback callback) throws SQLException {
        try {
            flushServerTransactions();
        } catch (JMSInvocationException e) {
            s_logger.warn("getTransactions flush failed. Transaction data may be a bit stale: " + e.getMessage());
        }

        Connection c = getSafeConnection();
        PreparedStatement ps = null;
        try {
            if (frameId == null) {
                frameId = new String[] {};
            }
            if (agentIds == null) {
                agentIds = new long[] {};
            }
            String andFrom = (from != null) ? "and LISA_TRANSACTION_FRAME.TIME >= ? " : "";
            String andTo = (to != null) ? "and LISA_TRANSACTION_FRAME.TIME < ? " : "";
            String andAgentIds = (agentIds.length > 0) ? "and LISA_TRANSACTION_FRAME.AGENT_ID in " : "";
            for (int i = 0; i < agentIds.length; i++) {
                andAgentIds += ((i == 0) ? "(" : "");
                andAgentIds += agentIds[i];
                andAgentIds += ((i == (agentIds.length - 1)) ? ") " : ",");
            }
            String andCategory = (category > 0) ? "and LISA_TRANSACTION_FRAME.CATEGORY = ? " : "";
            String andClazz = (clazz != null && clazz.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.CLASSNAME "
                            + ((clazz.indexOf('%') != -1) ? "LIKE" : "=") + " ? "
                    : "";
            String andMethod = (method != null && method.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.METHOD "
                            + ((method.indexOf('%') != -1) ? "LIKE" : "=") + " ? "
                    : "";
            String andSessionId = (sessionId != null && sessionId.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.SESSION_ID = ? "
                    : "";
            String andLocalIP = (localIP != null && localIP.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.LOCAL_IP = ? "
                    : "";
            String andLocalPort = (localPort != 0) ? "and LISA_TRANSACTION_FRAME.LOCAL_PORT = ? " : "";
            String andRemoteIP = (remoteIP != null && remoteIP.length() > 0)
                    ? "and LISA_TRANSACTION_FRAME.REMOTE_IP = ? "
                    : "";
            String andRemotePort = (remotePort != 0) ? "and LISA_TRANSACTION_FRAME.REMOTE_PORT = ? " : "";
            String andRootsOnly = "";
            if (rootsOnly) {
                // Derby has no bitwise AND, so the flag bit is tested with MOD
                andRootsOnly = !PersistManager.isDerby()
                        ? "and LISA_TRANSACTION_FRAME.FLAGS & 4 = 4 "
                        : "and MOD(LISA_TRANSACTION_FRAME.FLAGS, 8) > 3 ";
            }
            String andStamps = (frameId.length > 0) ? "and LISA_TRANSACTION_FRAME.FRAME_ID in " : "";
            for (int i = 0; i < frameId.length; i++) {
                andStamps += ((i == 0) ? "(" : "");
                andStamps += "'" + escapeSql(frameId[i]) + "'";
                andStamps += ((i == (frameId.length - 1)) ? ")" : ",");
            }
            // Postgres and mysql support limit+offset
            boolean doLimit = PersistManager.isPostgres() || PersistManager.isMysql();
            boolean doOffset = doLimit;
            String limitBit = (doLimit) ? "limit ? " : "";
            String offsetBit = (doLimit) ? "offset ?" : "";

            // SQLServer supports the TOP operator
            boolean doTop = PersistManager.isSQLServer();
            String topBit = (doTop) ? ("top " + ((limit > 0) ? limit : Integer.MAX_VALUE)) : "";

            // Oracle supports the special ROWNUM attribute
            boolean doRowNum = PersistManager.isOracle();
            String rowNum = (doRowNum) ? " and ROWNUM <= ? " : "";
            if (doRowNum) {
                // Note that Oracle has no offset equivalent -- it only allows a
                // limit
                doLimit = true;
                doOffset = false;
            }

            String query = "select " + topBit + "LISA_TRANSACTION_FRAME.*, ";
            if (wantFilledRequestResponse) {
                query += "LISA_FRAME_DATA.STATE, " + "LISA_FRAME_DATA.REQUEST, " + "LISA_FRAME_DATA.RESPONSE ";
            } else if (PersistManager.isDerby()) {
                query += "(CAST ('' as CLOB)) as STATE, " + "(CAST ('' as CLOB)) as REQUEST, "
                        + "(CAST ('' as CLOB)) as RESPONSE ";
            } else {
                query += "'' as STATE, " + "'' as REQUEST, " + "'' as RESPONSE ";
            }
            query += "from LISA_TRANSACTION_FRAME ";
            if (wantFilledRequestResponse) {
                query += "left outer join LISA_FRAME_DATA on LISA_TRANSACTION_FRAME.FRAME_ID = LISA_FRAME_DATA.FRAME_ID ";
            }
            query += "where LISA_TRANSACTION_FRAME.CLOCK_DURATION >= ? ";
            query += andFrom + andTo + andAgentIds + andCategory + andRootsOnly + andClazz + andMethod + andSessionId
                    + andLocalIP + andLocalPort + andRemoteIP + andRemotePort + andStamps + rowNum;
            query += " order by LISA_TRANSACTION_FRAME.TIME desc, LISA_TRANSACTION_FRAME.ORDINAL desc ";
            query += limitBit + offsetBit;
            s_logger.dev(query);
            ps = c.prepareStatement(query);
            setQueryTimeout(ps);
            ps.setMaxRows((limit > 0) ? limit : Integer.MAX_VALUE);

            // now walk all the potential paramters and set them if they were
            // included in the query.
            int cnt = 1;
            ps.setInt(cnt++, minDuration);
            if (!"".equals(andFrom)) {
                ps.setLong(cnt++, from.getTime());
            }
            if (!"".equals(andTo)) {
                ps.setLong(cnt++, to.getTime());
            }
            if (!"".equals(andCategory)) {
                ps.setInt(cnt++, category);
            }
            if (!"".equals(andClazz)) {
                ps.setString(cnt++, clazz);
            }
            if (!"".equals(andMethod)) {
                ps.setString(cnt++, method);
            }
            if (!"".equals(andSessionId)) {
                ps.setString(cnt++, sessionId);
            }
            if (!"".equals(andLocalIP)) {
                ps.setString(cnt++, localIP);
            }
            if (!"".equals(andLocalPort)) {
                ps.setInt(cnt++, localPort);
            }
            if (!"".equals(andRemoteIP)) {
                ps.setString(cnt++, remoteIP);
            }
            if (!"".equals(andRemotePort)) {
                ps.setInt(cnt++, remotePort);
            }

            if (doLimit) {
                ps.setInt(cnt++, (limit > 0) ? limit : Integer.MAX_VALUE);
            }
            if (doLimit && doOffset) {
                ps.setInt(cnt, offset);
            }

            return loadFrames(ps, callback, rootsOnly);

        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * This method finds all root transactions that contain the optionally
     * specified session id. It then loads all existing frames for those root
     * transactions and passes back the constructed trees.
     *
     * @param sessionId The "session id" of the conversation of interest. Pass
     *            null to ignore this value.
     */
    public List getConversationTrees(String sessionId) throws SQLException {
        List framesIds = new ArrayList();
        List roots = getTransactions(0, 0, null, null, 0, 0, null, null, sessionId, null, 0, null, 0, null, 0, false);
        Iterator i = roots.iterator();
        while (i.hasNext()) {
            TransactionFrame root = (TransactionFrame) i.next();
            if (root.getCategory() != 90 && root.isGlobalRoot() == false) {
                continue;
            }
            framesIds.add(root.getFrameId());
        }
        return this.getTransactionsTree((String[]) framesIds.toArray(new String[framesIds.size()]), false);
    }

    /**
     * This method is identical to getTransactionsTree but fetches a single
     * transaction tree from the DB.
     *
     * @param rootFrameId transaction frame id
     */
    public TransactionFrame getTransactionTree(String rootFrameId) throws SQLException {
        List frames = getTransactionsTree(new String[] { rootFrameId });
        return (frames.size() > 0) ? (TransactionFrame) frames.get(0) : null;
    }

    /**
     * This method gors off, finds transactions for the root frame ids listed
     * and creates a tree structure of the transactions. These are then returned
     * in a list.
     *
     * @see {@link #getTransactionsTree(String[], boolean)}
     * @param rootFrameIds An array of frame ids of the roots of conversations
     *            desired.
     * @return java.util.List of Top level TransactionFrames representing tree
     *         roots.
     */
    public List getTransactionsTree(String[] rootFrameIds) throws SQLException {
        return getTransactionsTree(rootFrameIds, true);
    }

    /**
     * This method gors off, finds transactions for the root frame ids listed
     * and creates a tree structure of the transactions. These are then returned
     * in a list. The caller may specify whether or not the requests and
     * responses for the step should be included in the query.
     *
     * @param rootFrameIds An array of frame ids of the roots of conversations
     *            desired.
     * @param wantFilled whether to fill the request and response or not
     * @return java.util.List of Top level TransactionFrames representing tree
     *         roots.
     */
    public List getTransactionsTree(String[] rootFrameIds, boolean wantFilled) throws SQLException {
        List ret = new ArrayList();
        if (ret.size() == rootFrameIds.length) {
            return ret;
        }
        synchronized (m_transactionsLock) {
            ret.addAll(getTransactionsTreeFromDB(rootFrameIds, wantFilled));
        }
        return ret;
    }

    /**
     * Gets the first frame without a parent walking up from the specified
     * frame. If that is not a client request frame, the tree is loaded from
     * the DB by transaction id.
     *
     * @param sframe starting frame to find root of
     * @return root frame
     */
    public TransactionFrame getRootFrame(TransactionFrame sframe) throws SQLException {
        TransactionFrame rframe = sframe;
        while (rframe.getParent() != null) {
            rframe = rframe.getParent();
        }
        if (rframe.getCategory() == 90) {
            return rframe;
        }
        return getRootFrameWithChildren(sframe.getTransactionId());
    }

    /**
     * Gets the root frame with children
     *
     * @param transactionId of the frame to find
     * @return TransactionFrame having the transactionId and having children
     */
    public TransactionFrame getRootFrameWithChildren(String transactionId) throws SQLException {
        Connection c = getSafeConnection();
        try {
            String query = "select LISA_TRANSACTION_FRAME.*, " + "LISA_FRAME_DATA.STATE, "
                    + "LISA_FRAME_DATA.REQUEST, " + "LISA_FRAME_DATA.RESPONSE ";
            query += "from LISA_TRANSACTION_FRAME ";
            query += "left outer join LISA_FRAME_DATA on LISA_TRANSACTION_FRAME.FRAME_ID = LISA_FRAME_DATA.FRAME_ID ";
            query += "where LISA_TRANSACTION_FRAME.TRANSACTION_ID = ?";
            PreparedStatement ps = c.prepareStatement(query);
            setQueryTimeout(ps);
            ps.setString(1, transactionId);
            List ret;
            try {
                ret = loadFrames(ps, null, false);
            } finally {
                ps.close();
            }
            ret = connectFrames(ret);
            return ret.size() > 0 ? (TransactionFrame) ret.get(0) : null;
        } finally {
        }
    }

    /**
     * Gets the filled in frame object given the id of one frame in that
     * transaction. This is not guaranteed to give the root frame.
     *
     * @param frameId of the frame to find
     * @return TransactionFrame having the frameId
     */
    public TransactionFrame getSingleTransaction(String frameId) throws SQLException {
        List t = getTransaction(frameId);
        return t.size() > 0 ? (TransactionFrame) t.get(0) : null;
    }

    /**
     * Whereas the rest of the methods on this page do batch fetches, this one
     * does a filled in fetch of the row associated with the given frameId.
     * 
     * @param frameId Frame ID
     * @return list of the matching transaction frames, empty if frameId is
     *         null or empty
     */
    public List getTransaction(String frameId) throws SQLException {
        if (frameId == null || "".equals(frameId)) {
            return new ArrayList();
        }
        String query = "select ltf.*, lfd.STATE, lfd.REQUEST, lfd.RESPONSE ";
        query += "from LISA_TRANSACTION_FRAME ltf ";
        query += "left outer join LISA_FRAME_DATA lfd on ltf.FRAME_ID = lfd.FRAME_ID ";
        query += "where ltf.FRAME_ID = '" + escapeSql(frameId) + "'";
        return getTransactionsFromDB(query);
    }

    /**
     * Fetches from the DB the whole transaction tree that contains the given
     * frame.
     *
     * @param frameId a frame in the transaction you want
     */
    public TransactionFrame getTransactionTree2(String frameId) throws SQLException {
        if (frameId == null || frameId.equals("")) {
            return null;
        }
        String query = "select ltf.*, lfd.STATE, lfd.REQUEST, lfd.RESPONSE ";
        query += "from LISA_TRANSACTION_FRAME ltf ";
        query += "inner join LISA_TRANSACTION_FRAME ltf2 on ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";
        query += "left outer join LISA_FRAME_DATA lfd on ltf.FRAME_ID = lfd.FRAME_ID ";
        query += "where ltf2.FRAME_ID = '" + escapeSql(frameId) + "'";
        List frames = getTransactionsFromDB(query);
        List one = connectFrames(frames);
        return one.isEmpty() ? null : (TransactionFrame) one.get(0);
    }

    /**
     * This method runs the given query and returns the loaded frames,
     * unconnected.
     *
     * @param query Query passed to the dbServer.
     */
    private List getTransactionsFromDB(String query) throws SQLException {
        List ret = new ArrayList();
        Connection c = getSafeConnection();
        PreparedStatement ps = null;
        try {
            ps = c.prepareStatement(query);
            setQueryTimeout(ps);
            ret = loadFrames(ps, null, false);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return ret;
    }

    private List getTransactionsTreeFromDB(String[] rootFrameIds, boolean wantFilled) throws SQLException {
        if (rootFrameIds == null || rootFrameIds.length == 0) {
            return new ArrayList();
        }
        // Caller want us to fetch all frames belonging to the same transaction.
        // The frame(s) it asked
        // for may not be the root frames.
        String andFrameIds = "";
        for (int i = 0; i < rootFrameIds.length; i++) {
            andFrameIds += ((i == 0) ? "(" : "");
            andFrameIds += "'" + escapeSql(rootFrameIds[i]) + "'";
            andFrameIds += ((i == (rootFrameIds.length - 1)) ? ")" : ",");
        }
        String distinct = (PersistManager.isDerby()) ? "" : "distinct";
        String query = null;
        if (wantFilled) {
            query = "select " + distinct + " ltf.*, lfd.STATE, lfd.REQUEST, lfd.RESPONSE ";
            query += "from LISA_TRANSACTION_FRAME ltf ";
            query += "inner join LISA_TRANSACTION_FRAME ltf2 on ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";
            query += "left outer join LISA_FRAME_DATA lfd on ltf.FRAME_ID = lfd.FRAME_ID ";
            query += "where ltf2.FRAME_ID in " + andFrameIds;
            query += " order by ltf.TIME, ltf.ORDINAL";
        } else {
            if (PersistManager.isDerby()) {
                query = "select " + distinct
                        + " ltf.*, (CAST ('' as CLOB)) as STATE, (CAST ('' as CLOB)) as REQUEST, (CAST ('' as CLOB)) as RESPONSE ";
            } else {
                query = "select " + distinct + " ltf.*, '' as STATE, '' as REQUEST, '' as RESPONSE ";
            }
            query += "from LISA_TRANSACTION_FRAME ltf ";
            query += "inner join LISA_TRANSACTION_FRAME ltf2 on ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";
            query += "where ltf2.FRAME_ID in " + andFrameIds;
            query += " order by ltf.TIME, ltf.ORDINAL";
        }
        return connectFrames(getTransactionsFromDB(query));
    }

    private List loadFrames(PreparedStatement ps, QueryCallback callback, boolean rootsOnly) throws SQLException {
        List ret = new ArrayList();
        ResultSet rs = null;
        m_currentStatement = ps;
        try {
            rs = ps.executeQuery();
        } finally {
            m_currentStatement = null;
        }

        ResultSetMetaData rsmd = rs.getMetaData();
        boolean isFilled = false;
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String label = rsmd.getColumnLabel(i).toLowerCase();
            if ("state".equals(label) || "request".equals(label) || "response".equals(label)) {
                isFilled = true;
                break;
            }
        }

        try {
            int index = 0;
            while (rs.next()) {
                TransactionFrame frame = new TransactionFrame(true);
                frame.setFrameId(rs.getString("FRAME_ID"));
                frame.setParentId(rs.getString("PARENT_ID"));
                frame.setTransactionId(rs.getString("TRANSACTION_ID"));
                frame.setAgentGuid(rs.getLong("AGENT_ID"));
                frame.setThreadName(rs.getString("THREAD_NAME"));
                frame.setClassName(rs.getString("CLASSNAME"));
                frame.setMethod(rs.getString("METHOD"));
                frame.setSignature(rs.getString("SIGNATURE"));
                frame.setModifiers(rs.getLong("MODIFIERS"));
                frame.setClientSource(rs.getString("SOURCE"));
                frame.setArguments(rs.getString("ARGS") != null
                        ? rs.getString("ARGS").split(", ")
                        : null);
                frame.setResult(rs.getString("RESULT"));
                frame.setSessionId(rs.getString("SESSION_ID"));
                frame.setTime(rs.getLong("TIME"));
                frame.setOrdinal(rs.getLong("ORDINAL"));
                frame.setClockDuration(rs.getLong("CLOCK_DURATION"));
                frame.setCpuDuration(rs.getLong("CPU_DURATION"));
                if (isFilled) {
                    frame.setState(PersistUtils.getClobContent(rs, "STATE"));
                }
                frame.setCategory(rs.getInt("CATEGORY"));
                frame.setLocalIP(rs.getString("LOCAL_IP"));
                frame.setLocalPort(rs.getInt("LOCAL_PORT"));
                frame.setRemoteIP(rs.getString("REMOTE_IP"));
                frame.setRemotePort(rs.getInt("REMOTE_PORT"));
                frame.setFlags(rs.getLong("FLAGS"));
                frame.setComplexity(rs.getLong("COMPLEXITY"));
                if (isFilled) {
                    frame.setRequest(PersistUtils.getClobContent(rs, "REQUEST"));
                }
                if (isFilled) {
                    frame.setResponse(PersistUtils.getClobContent(rs, "RESPONSE"));
                }
                boolean add = !rootsOnly;
                add |= frame.isGlobalRoot();
                add |= frame.isLocalRoot() && frame.isIncomplete();
                if (callback != null) {
                    index++;
                    int next = callback.execute(ret, frame, index);
                    if (next > 0 && add) {
                        ret.add(frame);
                    }
                    if (next < 0) {
                        break;
                    }
                } else if (add) {
                    ret.add(frame);
                }
            }
        } finally {
            rs.close();
        }
        return ret;
    }

    /*
     * Does the junk stitching frames together. Returns the list of root
     * frames. Re-order the sub-frames in correct time order along the way
     */
    private List connectFrames(List frames) {
        List ret = new ArrayList(); // TFs whose parentID not found among the
                                    // results.
        Map framesById = new HashMap();
        Map parentsById = new HashMap();
        Iterator i = frames.iterator();
        while (i.hasNext()) {
            TransactionFrame frame = (TransactionFrame) i.next();
            parentsById.put(frame.getFrameId(), frame.getParentId());
            framesById.put(frame.getFrameId(), frame);
        }

        /*
         * Used to order frames correctly after they have been reconstructed
         */
        Comparator fc = new Comparator() {
            public int compare(Object o1, Object o2) {
                TransactionFrame f1 = (TransactionFrame) o1;
                TransactionFrame f2 = (TransactionFrame) o2;
                int timeDiff = (int) (f1.getTime() - f2.getTime());
                return (timeDiff != 0) ? timeDiff : (int) (f1.getOrdinal() - f2.getOrdinal());
            }
        };
        Iterator i2 = framesById.entrySet().iterator();
        while (i2.hasNext()) {
            Map.Entry e = (Map.Entry) i2.next();
            String frameId = (String) e.getKey();
            String parentId = (String) parentsById.get(frameId);
            TransactionFrame frame = (TransactionFrame) e.getValue();
            TransactionFrame parent = (parentId != null) ? (TransactionFrame) framesById.get(parentId) : null;
            if (parent != null) {
                frame.setParent(parent);
                parent.getChildren().add(frame);
                Collections.sort(parent.getChildren(), fc);
            }
            if (parent == null) {
                ret.add(frame);
            }
        }
        return ret;
    }

    /**
     * This method writes flags into the frames of a transaction through
     * {@link PersistManager}.
     *
     * @param transactionId The TransactionId of the frames to mark.
     * @param flags a bitwise OR'd set of flags to write into the frames.
     * @param add set to true to OR the new bits onto any existing bits, false
     *            to replace the existing flags.
     */
    public void updateTransaction(String transactionId, long flags, boolean add) {
        PersistManager.updateTransaction(transactionId, flags, add);
    }

    public List getAllObservedStartingIps(java.sql.Date from, java.sql.Date to) {
        List list = new ArrayList();
        String sql = "select distinct(local_ip) from lisa_transaction_frame";
        if (PersistManager.isDerby()) {
            sql += " where mod(flags, 128) > 63";
        } else {
            sql += " where flags & 64 = 64";
        }
        if (from != null) {
            sql += " and time >= ?";
        }
        if (to != null) {
            sql += " and time <= ?";
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            conn = getSafeConnection();
            ps = conn.prepareStatement(sql);
            setQueryTimeout(ps);
            int cnt = 1;
            if (from != null) {
                ps.setLong(cnt++, from.getTime());
            }
            if (to != null) {
                ps.setLong(cnt++, to.getTime());
            }
            m_currentStatement = ps;
            try {
                rset = ps.executeQuery();
            } finally {
                m_currentStatement = null;
            }
            while (rset.next()) {
                list.add(rset.getString(1));
            }
        } catch (Exception e) {
            s_lastGoodConnection = null;
            e.printStackTrace();
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (SQLException e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
        return list;
    }

    public List getAllObservedServiceIPs(java.sql.Date from, java.sql.Date to) {
        List list = new ArrayList();
        String sql = "select distinct(remote_ip) from lisa_transaction_frame";
        if (PersistManager.isDerby()) {
            sql += " where mod(flags, 64) > 31";
        } else {
            sql += " where flags & 32 = 32";
        }
        if (from != null) {
            sql += " and time >= ?";
        }
        if (to != null) {
            sql += " and time <= ?";
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            conn = getSafeConnection();
            ps = conn.prepareStatement(sql);
            setQueryTimeout(ps);
            int cnt = 1;
            if (from != null) {
                ps.setLong(cnt++, from.getTime());
            }
            if (to != null) {
                ps.setLong(cnt++, to.getTime());
            }
            m_currentStatement = ps;
            try {
                rset = ps.executeQuery();
            } finally {
                m_currentStatement = null;
            }
            while (rset.next()) {
                list.add(rset.getString(1));
            }
        } catch (Exception e) {
            s_lastGoodConnection = null;
            e.printStackTrace();
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (SQLException e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
        return list;
    }

    public List getAllObservedValuesForColumn(java.sql.Date from, java.sql.Date to, String column, String columnLikeClause,
            String[] moreWhereClauses) {
        List list = new ArrayList();
        try {
            Connection c = getSafeConnection();
            try {
                StringBuffer query = new StringBuffer(256);
                query.append("select distinct( ").append(column).append(" ) from LISA_TRANSACTION_FRAME ");
                query.append("where ").append(column).append(" IS NOT NULL ");
                query.append(" and time >= ").append(from.getTime()).append(" and time <= ").append(to.getTime());
                if (columnLikeClause != null) {
                    query.append(" and ").append(column).append(" like '%").append(escapeSql(columnLikeClause)).append("%'");
                }
                if (moreWhereClauses != null && moreWhereClauses.length > 0) {
                    for (int i = 0; i < moreWhereClauses.length; i++) {
                        query.append(" and ").append(moreWhereClauses[i]);
                    }
                }
                PreparedStatement ps = c.prepareStatement(query.toString());
                setQueryTimeout(ps);
                ResultSet rs = null;
                m_currentStatement = ps;
                try {
                    rs = ps.executeQuery();
                } finally {
                    m_currentStatement = null;
                }
                try {
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                } finally {
                    rs.close();
                    ps.close();
                }
            } finally {
            }
        } catch (Exception e) {
            s_lastGoodConnection = null;
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Cancel the most recent query made by this client.
     */
    public void cancelCurrentQuery() {
        if (m_currentStatement != null) {
            try {
                m_currentStatement.cancel();
            } catch (SQLException e) {
            }
        }
    }

    private void setQueryTimeout(Statement s) {
        try {
            s.setQueryTimeout(TX_QUERY_TIMEOUT / 1000);
        } catch (SQLException e) {
        }
    }

    private static Connection getSafeConnection() throws SQLException {
        return (s_lastGoodConnection != null) ? s_lastGoodConnection
                : (s_lastGoodConnection = PersistManager.getSafeConnection());
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal.
     * Null stays null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Enables or disables the transaction cleaner on the server.
     *
     * @param enabled true to enable the cleaner
     * @throws JMSInvocationException
     */
    public void enableCleaner(boolean enabled) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("TransactionCleaner.setEnabled(" + enabled + ");");
        JMSConsoleClient.invoke(jmi);
    }

    public interface QueryCallback {
        /**
         * Whenever a new transaction is loaded, this callback method is
         * notified with the list of transactions loaded so far.
         * 
         * @param inspectedTransactions transactions loaded so far
         * @param nextTransaction next transaction retrieved
         * @param nextTxIndex index of the next transaction
         * @return >0 if the transaction should be included. <0 if the
         *         transaction should not be included and the query should be
         *         stopped. 0 if the transaction should not be included.
         */
        public int execute(List inspectedTransactions, TransactionFrame nextTransaction, int nextTxIndex);
    }

}
