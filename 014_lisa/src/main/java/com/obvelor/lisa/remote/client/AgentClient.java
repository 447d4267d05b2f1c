package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.socket.TrackingSocketImplFactory;
import com.obvelor.lisa.remote.client.socket.trackers.PortUsageTracker;
import com.obvelor.lisa.remote.client.socket.trackers.StampingSocketTracker;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.AgentConnection;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.IBrokerEventListener;
import com.obvelor.lisa.remote.plumbing.IConfigListener;
import com.obvelor.lisa.remote.plumbing.IJMSInvocationListener;
import com.obvelor.lisa.remote.plumbing.INotificationListener;
import com.obvelor.lisa.remote.plumbing.IStatsEventListener;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.resolvers.InvocationResolver;
import com.obvelor.lisa.remote.utils.FormattedNode;
import com.obvelor.lisa.remote.utils.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Entry point to LISA remote-agent access. Discovers live agents, retrieves
 * persisted agent infos, evaluates scripts on remote agents, and exposes the
 * collector subclients ({@link DiscoveryClient}, {@link TransactionsClient},
 * {@link ProfilingClient}, {@link VSEClient}, {@link TicketsClient},
 * {@link NetworkClient}, {@link UIClient}). Implements listener interfaces to
 * fan-out agent online/offline, stats and JMS-invocation events to registered
 * listeners. Singleton (use getInstance). */
public class AgentClient implements IAgentEventListener, IStatsEventListener, IJMSInvocationListener {
    
    /**
     * The instance is created eagerly while the class initializes. As a result, the constructor's
     * side effects (socket trackers, listener registration and the broker connection) take place
     * the first time AgentClient is touched.
     */
    private static volatile AgentClient s_instance = new AgentClient();
    private final DiscoveryClient m_discoveryClient = new DiscoveryClient(this);
    private final TransactionsClient m_transactionClient = new TransactionsClient(this);
    private final ProfilingClient m_profilingClient = new ProfilingClient();
    private final VSEClient m_vseClient = new VSEClient();
    private final TicketsClient m_ticketClient = new TicketsClient();
    private final NetworkClient m_networkClient = new NetworkClient();
    private final UIClient m_uiClient = new UIClient();
    private final LoggingClient m_loggingClient = new LoggingClient();
    private final DebuggingClient m_debuggingClient = new DebuggingClient(this);
    private final SqlClient m_sqlClient = new SqlClient(this);
    private final Set m_agentEventListeners = new HashSet();
    private final Set m_statsEventListeners = new HashSet();
    private final Set m_invocationListeners = new HashSet();
    private final Set m_brokerEventListeners = new HashSet();
    private volatile boolean m_directDbAccess;
    /**
     * This cache is keyed both by guid (boxed Long) and by name (String), and each info is stored
     * under both keys. Entries are only ever added, never removed. The persisted lookups read from
     * this cache first, so an info seen live or loaded earlier is returned without querying the
     * database.
     */
    private final Map m_agentInfoCache = new HashMap();

    /**
     * @return singleton AgentClient
     */
    public static AgentClient getInstance() {
        return s_instance;
    }

    /**
     * Sets the connection
     * 
     * @param url
     *            broker connection url
     * @throws URISyntaxException
     *             the uri is not valid
     */
    public static synchronized void setBrokerUrl(String url) throws URISyntaxException {
        JMSConnectionConstants.setBrokerConnection(url);
        JMSConsoleClient.terminateConnection();
        JMSConsoleClient.initConnection();
        PersistManager.resetConnection();
        TransactionsClient.resetConnection();
    }

    /**
     * Inside an agent process the constructor does nothing, so no trackers or listeners are
     * installed there. Everywhere else it marks the process as a console, installs socket trackers
     * that report connections under this process's guid, and connects to the broker URL from
     * Rules, which defaults to localhost port 2009.
     */
    private AgentClient() {
        // Nothing to set up when running inside an agent process.
        if (JMSConnectionConstants.isAgentProcess()) {
            return;
        }

        JMSConnectionConstants.setConsoleProcess();
        // The guid is captured once, and every socket-update notification made by the trackers
        // below carries it.
        final long agentId = new AgentInfo2().getGuid();
        TrackingSocketImplFactory.addTracker(new StampingSocketTracker());
        TrackingSocketImplFactory.addTracker(
                        new PortUsageTracker() {
                            protected void onBind(Socket s, InetAddress host, int port) {
                                super.onBind(s, host, port);
                                String address = normalizeIP(s.getLocalAddress()) + ":" + s.getLocalPort();
                                String remoteAddress = normalizeIP(s.getInetAddress()) + ":" + s.getPort();
                                JMSConsoleClient.notifyConnectionUpdate(agentId, address, remoteAddress, true, 0);
                            }
                            protected void onConnect(Socket s, InetAddress host, int port) {
                                super.onConnect(s, host, port);
                                String address = normalizeIP(s.getLocalAddress()) + ":" + s.getLocalPort();
                                String remoteAddress = normalizeIP(s.getInetAddress()) + ":" + s.getPort();
                                JMSConsoleClient.notifyConnectionUpdate(agentId, address, remoteAddress, true, 0);
                            }
                            protected void onClose(Socket s, InetAddress host, int port) {
                                super.onClose(s, host, port);
                                final String address = normalizeIP(s.getLocalAddress()) + ":" + s.getLocalPort();
                                final String remoteAddress = normalizeIP(s.getInetAddress()) + ":" + s.getPort();
                                // The close notification is sent from a separate thread after a
                                // one-second sleep, so onClose returns without waiting. One thread
                                // is started for each closed socket.
                                Thread delayed = new Thread() {
                                    public void run() {
                                        ThreadUtils.sleep(1000);
                                        JMSConsoleClient.notifyConnectionUpdate(agentId, address, remoteAddress, false, 0);
                                    }
                                };
                                delayed.start();
                            }
                        });
        // These registrations are made before the broker connection is opened, so events raised
        // while connecting already reach this instance.
        AgentTopology.addAgentStatusListener(this);
        AgentTopology.addStatsListener(this);
        JMSConsoleClient.addInvocationListener(this);
        try {
            JMSConnectionConstants.setBrokerConnection(Rules.getString("AGENT_BROKER_URL",
                    "tcp://localhost:2009?daemon=true"));

            // Any existing connection is terminated before init, so the broker URL just set is the
            // one actually used.
            JMSConsoleClient.terminateConnection();
            JMSConsoleClient.initConnection();
        } catch (URISyntaxException e) {
            //this is a user error... something is wrong with the broker url, which we are fetching from rules
            throw new IllegalArgumentException("invalid broker url", e);
        }
    }

    /**
     * @return true if connection ok
     */
    public boolean initConnection() {
        return JMSConsoleClient.initConnection();
    }

    /**
     * @return DiscoveryClient
     */
    public DiscoveryClient getDiscoveryClient() {
        return m_discoveryClient;
    }

    /**
     * @return TransactionClient
     */
    public TransactionsClient getTransactionClient() {
        return m_transactionClient;
    }

    /**
     * @return ProfilingClient
     */
    public ProfilingClient getProfilingClient() {
        return m_profilingClient;
    }

    /**
     * @return VSEClient
     */
    public VSEClient getVSEClient() {
        return m_vseClient;
    }

    /**
     * @return TicketClient
     */
    public TicketsClient getTicketClient() {
        return m_ticketClient;
    }

    /**
     * @return NetworkClient
     */
    public NetworkClient getNetworkClient() {
        return m_networkClient;
    }

    /**
     * @return UIClient
     */
    public UIClient getUIClient() {
        return m_uiClient;
    }

    /**
     * @return LoggingClient
     */
    public LoggingClient getLoggingClient() {
        return m_loggingClient;
    }

    /**
     * @return the debugging client
     */
    public DebuggingClient getDebuggingClient() {
        return m_debuggingClient;
    }

    /**
     * @return the SQL client
     */
    public SqlClient getSqlClient() {
        return m_sqlClient;
    }

    /**
     * Retrieves the path to the JAR containing this class on disk
     * 
     * @return path to the client JAR
     */
    public String getClientJar() {
        // The class resource URL for a jar looks like file:/dir/x.jar!/com/..., so the path is
        // taken from after "file:" up to the '!'. A class loaded from a directory has no '!' and
        // yields null, as does a jar path that does not exist on disk.
        String classFile = "/" + getClass().getName().replace('.', '/') + ".class";
        URL fileURL = getClass().getResource(classFile);
        String jarUrl = fileURL.getFile();
        if (jarUrl.length() > "file:".length() && jarUrl.indexOf('!') != -1) {
            String jarPath = jarUrl.substring("file:".length(), jarUrl.indexOf('!'));
            // An encoded colon written as %3a is turned back into ':' so that paths with drive
            // letters resolve. Only the lowercase form is replaced.
            if (jarPath != null && jarPath.indexOf("%3a") != -1) {
                jarPath = jarPath.replaceAll("%3a", ":");
            }
            File jarFile = new File(jarPath);
            if (jarFile.exists()) {
                return jarFile.getAbsolutePath();
            }
        }
        return null;
    }

    /** Returns the set of remotely discovered agents, annotating each with the
     * matching token from the supplied tokens map (keyed by guid or name). */
    public Set<IAgentInfo> getRemoteAgentInfos(Map tokens) {
        Set infos = AgentTopology.getLiveAgents();
        if (tokens == null) {
            tokens = new HashMap();
        }
        for (Iterator it = infos.iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            // The key must be a Long to match the map's boxed guid keys. An Integer key with the
            // same value would not be found.
            String token = (String) tokens.get(new Long(info.getGuid()));
            if (token == null) {
                token = (String) tokens.get(info.getName());
            }
            info.setToken(token);
            m_agentInfoCache.put(info.getGuid(), info);
            m_agentInfoCache.put(info.getName(), info);
        }
        return infos;
    }

    /**
     * @param agentId
     *            agent guid
     * @return the remote agent
     */
    public IAgentInfo getRemoteAgentInfo(long agentId) {
        for (Iterator it = AgentTopology.getLiveAgents().iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            if (info.getGuid() == agentId) {
                m_agentInfoCache.put(info.getGuid(), info);
                m_agentInfoCache.put(info.getName(), info);
                return info;
            }
        }
        return null;
    }

    /**
     * Returns a set of remote twin agents of the one with the passed agentId.
     * Twins are agents that have same GUID. This means that they run on the
     * same machine for example 2 processes of the same agent,or a .Net agent
     * with a Java Agent on the same computer.
     * 
     * @param agentId
     *            agent guid
     * @return the agents that are online and have same guid as this
     */
    public Set getRemoteTwinAgentInfos(long agentId) {
        Set infos = new HashSet();
        for (Iterator it = AgentTopology.getLiveAgents().iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            if (info.getGuid() == agentId) {
                m_agentInfoCache.put(info.getGuid(), info);
                m_agentInfoCache.put(info.getName(), info);
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Retrieves the IAgentInfo of a remote agent on-line
     * 
     * @param agentId
     *            agent guid
     * @param timeout
     *            time to wait in ms
     * @return info or null if no such agent is online
     */
    public IAgentInfo waitForRemoteAgentInfo(long agentId, long timeout) {
        // This busy-polls the live agent set with no sleep between attempts. The lookup runs at
        // least once even when timeout is zero or negative, and null comes back once the elapsed
        // time reaches the timeout.
        long start = System.currentTimeMillis();
        do {
            IAgentInfo info = getRemoteAgentInfo(agentId);
            if (info != null) {
                return info;
            }
        } while (System.currentTimeMillis() - start < timeout);
        return null;
    }

    /**
     * @param agentName
     *            agent name
     * @return the remote agent
     */
    public IAgentInfo getRemoteAgentInfo(String agentName) {
        for (Iterator it = AgentTopology.getLiveAgents().iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            // agentName must not be null, because equals is called on it.
            if (agentName.equals(info.getName())) {
                m_agentInfoCache.put(info.getGuid(), info);
                m_agentInfoCache.put(info.getName(), info);
                return info;
            }
        }
        return null;
    }

    /**
     * Returns a set of remote twin agents of the one with the passed agentName.
     * Twins are agents that have same GUID. This means that they run on the
     * same machine for example 2 processes of the same agent,or a .Net agent
     * with a Java Agent on the same computer.
     * 
     * @param agentName
     *            name of agent (set in the Administration console)
     * @return a Set containing the twins of the agents with the passed name.
     *         Note that this set will contain the agent with name agentName if
     *         it exists.
     */
    public Set getRemoteTwinAgentInfos(String agentName) {
        Set infos = new HashSet();
        for (Iterator it = AgentTopology.getLiveAgents().iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            if (agentName.equals(info.getName())) {
                m_agentInfoCache.put(info.getGuid(), info);
                m_agentInfoCache.put(info.getName(), info);
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Retrieves the IAgentInfo of a remote agent on-line
     * 
     * @param agentName
     *            name of agent (set in the Administration console)
     * @param timeout
     *            time to wait in ms
     * @return info or null if no such agent is online
     */
    public IAgentInfo waitForRemoteAgentInfo(String agentName, long timeout) {
        // This is the same polling loop, keyed by name. It runs at least once, with no pause
        // between polls.
        long start = System.currentTimeMillis();
        do {
            IAgentInfo info = getRemoteAgentInfo(agentName);
            if (info != null) {
                return info;
            }
        } while (System.currentTimeMillis() - start < timeout);
        return null;
    }

    /**
     * Returns a set of remote twin agents for supplied info.
     * 
     * @param info
     *            the "anchor"
     * @return remote agent infos
     */
    public Set getTwinInfos(IAgentInfo info) {
        // Twins are found by guid, so the result also contains info itself when it is live.
        return getRemoteTwinAgentInfos(info.getGuid());
    }

    /**
     * Retrieves the IAgentInfo of a persisted agent from the database
     * 
     * @param agentId
     *            id of the agent
     * @return info or null if no such agent is saved
     * @throws SQLException
     *             any db error
     */
    public IAgentInfo getPersistedAgentInfo(long agentId) throws SQLException {
        // The cache lookup comes first, so an entry put here by a live-agent query is returned
        // instead of the stored row. When no row exists, nothing is cached and null is returned,
        // which means the next call will query again.
        if (m_agentInfoCache.containsKey(agentId)) {
            return (IAgentInfo) m_agentInfoCache.get(agentId);
        }
        // Only the connection is closed in finally; the statement and result set are not closed
        // explicitly here.
        Connection conn = PersistManager.getSafeConnection();
        try {
            IAgentInfo info = null;
            PreparedStatement stmt = conn.prepareStatement("select * from lisa_agent where AGENT_ID = ?");
            stmt.setLong(1, agentId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                m_agentInfoCache.put(agentId, info = loadAgentInfoFromResultSet(rs));
            }
            return info;
        } finally {
            conn.close();
        }
    }

    /**
     * Retrieves the IAgentInfo of a persisted agent from the database
     * 
     * @param agentName
     *            name of the agent (set in the Administration console)
     * @return info or null if no such agent is saved
     * @throws SQLException
     *             any db error
     */
    public IAgentInfo getPersistedAgentInfo(String agentName) throws SQLException {
        // This lookup shares the cache with the guid lookup. A name key stored by a live query
        // takes precedence over the database row.
        if (m_agentInfoCache.containsKey(agentName)) {
            return (IAgentInfo) m_agentInfoCache.get(agentName);
        }
        Connection conn = PersistManager.getSafeConnection();
        try {
            IAgentInfo info = null;
            PreparedStatement stmt = conn.prepareStatement("select * from lisa_agent where AGENT_NAME = ?");
            stmt.setString(1, agentName);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                m_agentInfoCache.put(agentName, info = loadAgentInfoFromResultSet(rs));
            }
            return info;
        } finally {
            conn.close();
        }
    }

    /**
     * Retrieves persisted agent infos
     * 
     * @param tokens
     *            map of tokens to use for agent names
     * @return HashMap of infos keyed by guid (Long)
     * @throws SQLException
     *             any db error
     */
    public Map<Long, IAgentInfo> getPersistedAgentInfos(Map tokens) throws SQLException {
        if (tokens == null) {
            tokens = new HashMap(0);
        }
        Map infos = new HashMap();
        Connection c = PersistManager.getSafeConnection();
        try {
            PreparedStatement ps = c.prepareStatement("select * from lisa_agent");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                AgentInfo2 info = loadAgentInfoFromResultSet(rs);
                String token = (String) tokens.get(new Long(info.getGuid()));
                if (token == null) {
                    token = (String) tokens.get(info.getName());
                }
                info.setToken(token);
                infos.put(new Long(info.getGuid()), info);
                m_agentInfoCache.put(info.getGuid(), info);
                m_agentInfoCache.put(info.getName(), info);
            }
            rs.close();
            ps.close();
        } finally {
            c.close();
        }
        return infos;
    }

    /**
     * Columns are read by name, so the lisa_agent table has to provide every column listed here.
     * The token is not set at this point.
     */
    private AgentInfo2 loadAgentInfoFromResultSet(ResultSet rs) throws SQLException {
        AgentInfo2 info = new AgentInfo2();
        info.setGuid(rs.getLong("AGENT_ID"));
        info.setName(rs.getString("AGENT_NAME"));
        info.setMachine(rs.getString("MACHINE"));
        info.setIp(rs.getString("IP"));
        info.setWorkingDir(rs.getString("WORKINGDIR"));
        info.setClasspath(rs.getString("CLASSPATH"));
        info.setLibpath(rs.getString("LIBPATH"));
        info.setMainClass(rs.getString("MAINCLASS"));
        info.setVersion(rs.getString("VERSION"));
        info.setFlags(rs.getInt("FLAGS"));
        return info;
    }

    /**
     * The agents and consoles known to the database, with the live ones in place of their stored
     * records.
     * 
     * @param tokens
     *            map of tokens to use for agent guids or names
     * @throws SQLException
     *             any db error
     */
    public Set<IAgentInfo> getAllAgentInfos(Map tokens) throws SQLException {
        Map all = getPersistedAgentInfos(tokens);
        for (Iterator it = getRemoteAgentInfos(tokens).iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            all.put(new Long(info.getGuid()), info);
        }
        return new HashSet<IAgentInfo>(all.values());
    }

    /**
     * Retrieves remote connection objects
     * 
     * @return Set of AgentConnection objects
     * @throws JMSInvocationException
     *             any invocation error
     */
    public Set getRemoteConnections() throws JMSInvocationException {
        // The script runs through the console connection rather than on a chosen agent, and its
        // result is cast to Set.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return AgentTopology.getLiveConnections();");
        return (Set) JMSConsoleClient.invoke(jmi);
    }

    /**
     * Register a IAgentEventListener
     * 
     * @param listener
     *            event listener to be notified of agent events
     */
    public void addListener(IAgentEventListener listener) {
        m_agentEventListeners.add(listener);
    }

    public void addConfigListener(final IConfigListener listener) {
        JMSConsoleClient.addNotificationListener(new INotificationListener() {
            public void onNotificationReceived(Notification notification) {
                if (notification.getType() == 20 || notification.getType() == 25) {
                    listener.onConfigChange(notification);
                }
            }
        });
    }

    public Set<String> getAvailableBrokers() {
        return JMSConsoleClient.getAvailableBrokers();
    }

    /**
     * Register a IBrokerEventListener
     * 
     * @param listener
     *            listener to be notified when the broker disconnects this console
     */
    public void addBrokerListener(IBrokerEventListener listener) {
        m_brokerEventListeners.add(listener);
    }

    /**
     * The broker is disconnecting this console
     * 
     * @param reason
     *            reason given by the broker
     */
    public void onBrokerForceDisconnect(String reason) {
        for (Iterator it = m_brokerEventListeners.iterator(); it.hasNext();) {
            IBrokerEventListener listener = (IBrokerEventListener) it.next();
            listener.onBrokerForceDisconnect(reason);
        }
    }

    /**
     * @return true if this console reads the database itself instead of asking the broker
     */
    public boolean isDirectDbAccess() {
        return m_directDbAccess;
    }

    public void setDirectDbAccess(boolean directDbAccess) {
        m_directDbAccess = directDbAccess;
    }

    /**
     * Unregister a IAgentEventListener
     * 
     * @param listener
     *            event listener to be notified of agent events
     */
    public void removeListener(IAgentEventListener listener) {
        m_agentEventListeners.remove(listener);
    }

    /**
     * Register an IStatsEventListener
     * 
     * @param listener
     *            event listener to be notified of stats events
     */
    public void addStatsListener(IStatsEventListener listener) {
        m_statsEventListeners.add(listener);
    }

    /**
     * Unregister an IStatsEventListener
     * 
     * @param listener
     *            event listener to be notified of stats events
     */
    public void removeStatsListener(IStatsEventListener listener) {
        m_statsEventListeners.remove(listener);
    }

    /**
     * Register an IJMSInvocationListener
     * 
     * @param listener
     *            event listener to be notified of invocation events
     */
    public void addInvocationListener(IJMSInvocationListener listener) {
        m_invocationListeners.add(listener);
    }

    /**
     * Unregister a IJMSInvocationListener
     * 
     * @param listener
     *            event listener to be notified of invocation events
     */
    public void removeInvocationListener(IJMSInvocationListener listener) {
        m_invocationListeners.remove(listener);
    }

    /**
     * Implementation of the IAgentEventListener interface
     * 
     * @param info
     *            info of the agent
     */
    public void onAgentOnline(IAgentInfo info) {
        // Events are forwarded in HashSet order, which is unspecified. A listener that adds or
        // removes listeners during the callback will break this iteration.
        for (Iterator it = m_agentEventListeners.iterator(); it.hasNext();) {
            IAgentEventListener listener = (IAgentEventListener) it.next();
            listener.onAgentOnline(info);
        }
    }

    /**
     * Implementation of the IAgentEventListener interface
     * 
     * @param info
     *            info of the agent
     */
    public void onAgentOffline(IAgentInfo info) {
        for (Iterator it = m_agentEventListeners.iterator(); it.hasNext();) {
            IAgentEventListener listener = (IAgentEventListener) it.next();
            listener.onAgentOffline(info);
        }
    }

    /**
     * Implementation of the IAgentEventListener interface
     * 
     * @param info
     *            info of the agent
     * @param oldStatus
     *            old agent flags
     * @param newStatus
     *            current agent flags
     */
    public void onAgentStatusChanged(IAgentInfo info, long oldStatus, long newStatus) {
        for (Iterator it = m_agentEventListeners.iterator(); it.hasNext();) {
            IAgentEventListener listener = (IAgentEventListener) it.next();
            listener.onAgentStatusChanged(info, oldStatus, newStatus);
        }
    }

    /**
     * Implementation of the IStatsListener interface
     * 
     * @param statFrame
     *            frame of stat data
     */
    public void onStatFrameReceived(StatsFrame statFrame) {
        for (Iterator it = m_statsEventListeners.iterator(); it.hasNext();) {
            IStatsEventListener listener = (IStatsEventListener) it.next();
            listener.onStatFrameReceived(statFrame);
        }
    }

    /**
     * Implementation of the IStatsEventListener interface
     */
    public void onInternalStatFrameReceived(InternalStatsFrame frame) {
        for (Iterator it = m_statsEventListeners.iterator(); it.hasNext();) {
            IStatsEventListener listener = (IStatsEventListener) it.next();
            listener.onInternalStatFrameReceived(frame);
        }
    }

    /**
     * Implementation of the IJMSInvocationListener interface
     */
    public void onBrokerConnectionEstablished() {
        for (Iterator it = m_invocationListeners.iterator(); it.hasNext();) {
            IJMSInvocationListener listener = (IJMSInvocationListener) it.next();
            listener.onBrokerConnectionEstablished();
        }
    }

    /**
     * Implementation of the IJMSInvocationListener interface
     */
    public void onBrokerConnectionDropped() {
        for (Iterator it = m_invocationListeners.iterator(); it.hasNext();) {
            IJMSInvocationListener listener = (IJMSInvocationListener) it.next();
            listener.onBrokerConnectionDropped();
        }
    }

    /** JMSMethodInvocation starting trigger */
    public void onBeginInvoke(IAgentInfo info, JMSMethodInvocation jmi) {
        for (Iterator it = m_invocationListeners.iterator(); it.hasNext();) {
            IJMSInvocationListener listener = (IJMSInvocationListener) it.next();
            listener.onBeginInvoke(info, jmi);
        }
    }

    /** JMSMethodInvocation finished trigger */
    public void onEndInvoke(IAgentInfo info, JMSMethodInvocation jmi) {
        for (Iterator it = m_invocationListeners.iterator(); it.hasNext();) {
            IJMSInvocationListener listener = (IJMSInvocationListener) it.next();
            listener.onEndInvoke(info, jmi);
        }
    }

    /**
     * Evaluates a given code on the local agent
     * 
     * @param script
     *            script to evaluate
     * @return result of evaluation
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public Object eval(String script) throws JMSInvocationException {
        return eval(script, false);
    }

    public Object eval(String script, boolean inspect) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation(script);
        jmi.setInspect(inspect);
        return JMSConsoleClient.invoke(jmi);
    }

    /**
     * Evaluates a given code on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param script
     *            script to evaluate No variables can be passed to the script.
     * @return result of evaluation
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public Object eval(IAgentInfo info, String script) throws JMSInvocationException {
        return eval(info, script, false);
    }

    /**
     * Evaluates a given code on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param script
     *            script to evaluate No variables can be passed to the script.
     * @param inspect
     *            inspect bit
     * @return result of evaluation
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public Object eval(IAgentInfo info, String script, boolean inspect) throws JMSInvocationException {
        return eval(info, script, inspect, null);
    }
    
    public Object eval(IAgentInfo info, String script, boolean inspect, String useLoaderForClass) throws JMSInvocationException {
        // This overload sets a 30-second timeout (30 * 1000 ms) and passes an empty argument
        // array. The two-argument local eval uses the invocation's default constructor instead.
        JMSMethodInvocation jmi = new JMSMethodInvocation(script, new Serializable[] {}, 30 * 1000);
        jmi.setInspect(inspect);
        jmi.setUseLoaderForClass(useLoaderForClass);
        return JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Evaluates a given code on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param script
     *            script to evaluate
     * @param args
     *            as arguments in the script
     * @return result of evaluation
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public Object eval(IAgentInfo info, String script, Serializable[] args) throws JMSInvocationException {
        return eval(info, script, args, null);
    }
    
    public Object eval(IAgentInfo info, String script, Serializable[] args, String useLoaderForClass) throws JMSInvocationException {
        // Unlike the inspect overload, no explicit timeout is passed here, so the invocation's
        // default applies.
        JMSMethodInvocation jmi = new JMSMethodInvocation(script, args);
        jmi.setUseLoaderForClass(useLoaderForClass);
        return JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Executes a command on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param cmd
     *            command to execute
     * @return a path to a file with the output of the command
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public String exec(IAgentInfo info, String cmd) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.exec($1);", new Serializable[] { cmd }, 30 * 1000);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Executes a command on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param cmd
     *            command to execute
     * @param dir
     *            working directory
     * @return a path to a file with the output of the command
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public String exec(IAgentInfo info, String cmd, String dir) throws JMSInvocationException {
        // The script arguments go in the order dir, cmd, so $1 is the working directory and $2 is
        // the command.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.exec($1, $2);", new Serializable[] { dir, cmd }, 30 * 1000);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Executes a command on a remote agent asynchronously
     * 
     * @param info
     *            info of the remote agent
     * @param cmd
     *            command to execute
     * @param async
     *            if true, this method returns,false, it blocks till the process
     *            is over.
     * @return null
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public String exec(IAgentInfo info, String[] cmd, boolean async) throws JMSInvocationException {
        // $2 is the async flag, boxed as a Boolean so that it can be serialized.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.exec($1, $2);", new Serializable[] { cmd, Boolean.valueOf(async) }, 30 * 1000);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieves the last part of the console log for an agent
     * 
     * @param info
     *            info of the remote agent
     * @return log segment from agent
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public String getAgentLog(IAgentInfo info) throws JMSInvocationException {
        return (String) eval(info, "return _agent.getLog();");
    }

    /**
     * Retrieves the last lines of the log of a Java or .Net agent.
     * 
     * @param info
     *            info of the remote agent
     * @param lines
     *            number of lines to get
     * @return log segment from agent
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public String getAgentLog(IAgentInfo info, int lines) throws JMSInvocationException {
        // When the agent is neither Java nor .Net, code stays null and that null is passed on to
        // eval.
        String code = null;
        if (info.isJava()) {
            code = "return _agent.getLog(" + lines + ");";
        }
        if (info.isDotNet()) {
            code = "return _agent.ReadLog(" + lines + ");";
        }
        return (String) eval(info, code);
    }

    /**
     * Upload extension
     * 
     * @param extensionJar
     *            (ext) extension path
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     * @throws IOException
     *             if any error trying to read the file
     */
    public void uploadExtension(String extensionJar) throws JMSInvocationException, IOException {

        File file = new File(extensionJar);
        if (file.exists()) {
            String name = file.getName();
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(extensionJar));
            try {
            // The buffer is sized by available() and filled with a single read. The upload is sent
            // only if that read returned more than zero bytes, so an empty file is skipped
            // silently. A missing file is also skipped without any error.
            byte[] data = new byte[bis.available()];
            if (bis.read(data) > 0) {
                JMSMethodInvocation jmi = new JMSMethodInvocation(
                        "TransactionAssemblerUtils.uploadExtension($1, $2); return true;", new Serializable[] {
                                name, data }, 30 * 1000);
                JMSConsoleClient.invoke(jmi);
            }
            } finally {
            // This close is in a finally block, so an invocation failure does not leave the stream
            // open.
            bis.close();
            }
        }
    }

    /**
     * Upload extension
     * 
     * @param info
     *            info of the remote agent
     * @param extensionJar
     *            (ext) extension path
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     * @throws IOException  if any error trying to read the file
     */
    public void uploadExtension(IAgentInfo info, String extensionJar) throws JMSInvocationException, IOException {

        File file = new File(extensionJar);
        if (file.exists()) {
            String name = file.getName();
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(extensionJar));
            try {
            byte[] data = new byte[bis.available()];
            if (bis.read(data) > 0) {
                JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.upload($1, $2); return true;", new Serializable[] {
                        name, data }, 30 * 1000);
                JMSConsoleClient.invoke(info, jmi);
            }
            } finally {
            bis.close();
            }
        }
    }

    /** Uploads the patch jar at patchJar to the agent described by info. */
    public void uploadPatch(IAgentInfo info, String patchJar) throws JMSInvocationException, IOException {

        File file = new File(patchJar);
        if (file.exists()) {
            String name = file.getName();
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(patchJar));
            try {
            // create a unique name here
            byte[] data = new byte[bis.available()];
            // The name is cut at the first dot, and a timestamp down to seconds is appended so
            // that repeated uploads get distinct names. For example, patch.v2.jar becomes
            // patch03_14_09_26_53.jar. Two uploads of the same base name within the same second
            // would produce the same name.
            int dot = name.indexOf('.');
            String baseName = dot >= 0 ? name.substring(0, dot) : name;
            String gname = baseName + new SimpleDateFormat("MM_dd_HH_mm_ss").format(new Date()) + ".jar";
            if (bis.read(data) > 0) {
                // $1 is the generated name, not the original file name. The same name is used both
                // to upload the file and to locate it in the agent directory for the reload.
                JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.upload($1, $2); LivePatcher.reload(FileUtils.getAgentDir() + File.separator + $1); return true;", new Serializable[] { gname, data }, 30 * 1000);
                JMSConsoleClient.invoke(info, jmi);
            }
            } finally {
            bis.close();
            }
        }
    }

    /** Patches the agent described by info with the bytecode of one class. */
    public void uploadPatch(IAgentInfo info, byte[] classData) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("LivePatcher.reload($1); return true;", new Serializable[] { classData }, 30 * 1000);
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Patches the agent described by info with the bytecode of one class compiled from source (the
     * source stays with the console).
     */
    public void uploadPatch(IAgentInfo info, String source, byte[] classData) throws JMSInvocationException {
        uploadPatch(info, classData);
    }

    /**
     * Bounces a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param updatedJar
     *            path to updated jar
     * @param commandLine
     *            command line to execute
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     * @throws IOException  if any error trying to read the file
     */
    public void bounce(IAgentInfo info, String updatedJar, String commandLine) throws JMSInvocationException, IOException {
        // data stays null when no jar path is given, and the bounce is still sent with a null
        // payload.
        byte[] data = null;
        if (updatedJar != null && !"".equals(updatedJar)) {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(updatedJar));
            try {
                data = new byte[bis.available()];
                if (bis.read(data) > 0) {
                }
            } finally {
                bis.close();
            }
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.bounce($1, $2);", new Serializable[] { data, commandLine }, 30 * 1000);
        // there is no need to return here
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Replays a recorded frame on a remote agent and returns the XML of its result
     */
    public String invoke(IAgentInfo info, TransactionFrame frame, InvocationResolver resolver) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return com.obvelor.lisa.remote.transactions.TransactionDispatcher.toXML($1, $1.invoke($2));",
                new Serializable[] { resolver.compact(frame), resolver }, 30 * 1000);
        jmi.setUseLoaderForClass(frame.getClassName());
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Garbage Collects a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public void gc(IAgentInfo info) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.gc();");
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Dumps heap of remote agent
     * 
     * @param info
     *            info of the remote agent
     * @return name of file to save to
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public String dumpHeap(IAgentInfo info) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.dumpHeap($1);", new Serializable[] { Boolean.TRUE }, 30 * 1000);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Tracks a class on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param clazz
     *            name of class
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public void track(IAgentInfo info, String clazz) throws JMSInvocationException {
        // Calls on a console info return immediately, without contacting any agent.
        if (info.isConsole()) {
            // not working in console
            return;
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.getHotSwapper().track($1);", new Serializable[] { clazz });
        // The call goes to every live agent that shares info's guid, not just to info itself.
        JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
    }

    /**
     * Intercepts a single method on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param clazz
     *            name of class
     * @param method
     *            name of method
     * @param signature
     *            method signature
     * @param depth
     *            stack depth to track
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public void intercept(IAgentInfo info, String clazz, String method, String signature, int depth) throws JMSInvocationException {
        if (info.isConsole()) {
            // not working in console
            return;
        }

        // When the agent is neither Java nor .Net, code stays null and the invocation is built
        // with it anyway.
        String code = null;
        if (info.isJava()) {
            code = "_agent.getHotSwapper().intercept($1, $2, $3, $4);";
        }
        if (info.isDotNet()) {
            code = "_agent.Intercept($1, $2, $3, $4);";
        }
        // depth is boxed as an Integer so that it can go into the Serializable argument array.
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { clazz, method, signature, new Integer(depth) });
        JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
    }

    /**
     * Hot resets a single class on a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @param clazz
     *            name of class
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public void hotReset(IAgentInfo info, String clazz) throws JMSInvocationException {
        if (info.isConsole()) {
            // not working in console
            return;
        }
        // As with intercept, only the Java and .Net forms exist, and the call is sent to all
        // twins.
        String code = null;
        if (info.isJava()) {
            code = "_agent.getHotSwapper().hotReset($1);";
        }
        if (info.isDotNet()) {
            code = "_agent.Reset($1);";
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { clazz });
        JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
    }

    /**
     * Hot resets the class of a method on a remote agent: the agent resets classes as a whole, so
     * every interception and virtualization of that class goes.
     */
    public void hotReset(IAgentInfo info, String clazz, String method, String signature) throws JMSInvocationException {
        hotReset(info, clazz);
    }

    /**
     * Turns off stats for a single agent in a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public void fastTrack(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) {
            // not working in console
            return;
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.fastTrack();");
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Resets hot swaps in a single agent in a remote agent
     * 
     * @param info
     *            info of the remote agent
     * @throws JMSInvocationException
     *             if any error trying to evaluate the code.
     */
    public void fastReset(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) {
            // not working in console
            return;
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.fastReset();");
        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * 
     * @param vertices Set of formatted nodes
     * @param edges Set of Object[] { source node, target node, target port }
     * @throws JMSInvocationException if any error trying to evaluate the code.
     */
    public void buildTopology(Set vertices, Set edges) throws JMSInvocationException {
        // A fresh AgentInfo2 stands for this process, and equals is used to keep this process out
        // of the vertices.
        IAgentInfo thisInfo = new AgentInfo2();
        Set agents = AgentClient.getInstance().getRemoteAgentInfos((Map)null);
        Set connections = AgentClient.getInstance().getRemoteConnections();
        Map agentsById = new HashMap(agents.size());
        for (Iterator it = agents.iterator(); it.hasNext();) {
            IAgentInfo info = (IAgentInfo) it.next();
            agentsById.put(new Long(info.getGuid()), info);
            if (!thisInfo.equals(info)) {
                FormattedNode finfo = new FormattedNode(info);
                vertices.add(finfo);
            }
        }
        Map visitedClients = new HashMap();
        FormattedNode sinfo;
        FormattedNode tinfo;
        for (Iterator it = connections.iterator(); it.hasNext();) {
            AgentConnection c = (AgentConnection) it.next();
            IAgentInfo source = (IAgentInfo) agentsById.get(new Long(c.getSourceAgentID()));
            IAgentInfo target = (IAgentInfo) agentsById.get(new Long(c.getTargetAgentID()));
            // The node references are cleared for each connection, so an endpoint that matches no
            // rule stays null in the edge.
            sinfo = tinfo = null;
            if (source != null) {
                sinfo = new FormattedNode(source);
            } else if (!"0.0.0.0".equals(c.getSourceIP()) && c.getSourcePort() != 0) {
                // client
                // compact clients to 1 node per target
                sinfo = (FormattedNode) visitedClients.get(c.getTargetIP() + ":" + c.getTargetPort());
                // another client connection to add
                if (sinfo != null) {
                    sinfo.getClientList().add(c.getSourceIP() + ":" + c.getSourcePort());
                    // A merged client adds no edge, because the edge was already recorded when the
                    // first client for this target was seen.
                    continue;
                }
                // create the first client
                sinfo = new FormattedNode(c.getSourceIP(), c.getSourcePort(), c.getHint(), true);
                sinfo.getClientList().add(c.getSourceIP() + ":" + c.getSourcePort());
                visitedClients.put(c.getTargetIP() + ":" + c.getTargetPort(), sinfo);
                vertices.add(sinfo);
            }
            if (target != null) {
                tinfo = new FormattedNode(target);
            } else if (!"0.0.0.0".equals(c.getTargetIP()) && c.getTargetPort() != 0) {
                tinfo = new FormattedNode(c.getTargetIP(), c.getTargetPort(), c.getHint(), false);

                vertices.add(tinfo);
            }
            // Each edge is the array {source, target, target port}, and either end can be null.
            edges.add(new Object[] { sinfo, tinfo, new Integer(c.getTargetPort()) });

        }
    }

    /**
     * Evaluate a script to a remote agent using the agent's name.
     * 
     * @param agentName
     *            agent to invoke method on
     * @param script
     *            script to invoke the method with
     * @param scriptArgs
     *            args of script (null allowed)
     * @param timeout
     *            timeout on invokation
     * @return the result
     * @throws JMSInvocationException
     *             if any problem with the invokation.
     * @see JMSMethodInvocation
     */
    public Object easyEval(String agentName, String script, Serializable[] scriptArgs, long timeout) throws JMSInvocationException {
        // Only live agents are searched, and the first one with a matching name is used. The
        // caller supplies the timeout, unlike the fixed 30-second overloads.
        IAgentInfo info = getRemoteAgentInfo(agentName);
        if (info == null) {
            throw new JMSInvocationException("No agent named " + agentName + " could be found currently online");
        }
        return JMSConsoleClient.invoke(info, new JMSMethodInvocation(script, scriptArgs, timeout));
    }

    /**
     * @param args
     *            Ignored
     * @throws Exception
     *             Ignored
     */
    public static void main(String[] args) throws Exception {
    }
}
