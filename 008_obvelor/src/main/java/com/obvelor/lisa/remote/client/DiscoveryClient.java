/*
 * Answers discovery queries about remote agents. Each query builds a short code string, picks the
 * Java or .NET form from isJava() and isDotNet(), wraps it with arguments and an optional timeout
 * in a JMSMethodInvocation, sends it through JMSConsoleClient.invoke and casts the reply to the
 * expected type. Many queries return early for console agents, and several for a
 * default-constructed AgentInfo2, giving empty values or values read from this JVM instead of
 * calling out. Statistics come either from the broker over JMS or straight from the
 * LISA_STATISTICS table through PersistManager. Two per-agent caches, one of class loaders and one
 * of system property pairs, last for the client's lifetime, and the JNDI methods install the
 * cached agent class loader as the thread context loader only around their own work.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.application.WebApplication;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.utils.ClassInfo;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.JNDIUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.ThreadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingException;

import net.sf.jode.decompiler.Decompiler;

/**
 * DiscoveryClient is used to query remote agents for their environment, properties,
 * classes, resources, JNDI/JMX data and statistical information.
 */
public class DiscoveryClient extends AbstractClient {

    /**
     * Holds one AgentClassLoader per agent, keyed by IAgentInfo equality; this plain HashMap is
     * only read and written inside the synchronized getAgentClassLoader.
     */
    private final Map<IAgentInfo, AgentClassLoader> m_agentLoaders = new HashMap<IAgentInfo, AgentClassLoader>();
    /**
     * Caches the two-map result of getSystemProperties per agent. This class never removes
     * entries, so later changes on the agent are not seen, and every caller receives the cached
     * array itself.
     */
    private final Map<IAgentInfo, Map<String, String>[]> m_sysPropsCache = Collections.synchronizedMap(new HashMap<IAgentInfo, Map<String, String>[]>());

    /**
     * Package-private; the AgentClient goes to AbstractClient, and getStatistics reads it back as
     * the inherited m_agentClient.
     */
    DiscoveryClient(AgentClient ac) {
        super(ac);
    }

    /**
     * Resolves the directory in three steps. A default AgentInfo2 means this process, so the
     * jar-based lookup at the end of the class is used. A directory already carried by the info
     * object is returned without a round trip. Otherwise the agent is asked for its own.
     */
    public String getAgentDir(IAgentInfo info) throws JMSInvocationException {
        if (info.equals(new AgentInfo2())) return getAgentDir();
        if (info.getAgentDir() != null) return info.getAgentDir();

        String code = null;
        if (info.isJava()) code = "return FileUtils.getAgentDir();";
        if (info.isDotNet()) code = "return FileUtils.AgentDir;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Synchronized so that two threads asking for the same agent never build two loaders. On first
     * use the loader is stored before a trivial "return 0;" invocation goes to the agent, and its
     * result is discarded. If that call throws, the loader stays cached and later calls skip the
     * probe. The inMemory flag is applied again on every call, so the shared loader follows the
     * most recent caller's choice.
     */
    public synchronized ClassLoader getAgentClassLoader(IAgentInfo info, boolean inMemory) throws JMSInvocationException {
        AgentClassLoader cl = m_agentLoaders.get(info);
        if (cl == null) {
            m_agentLoaders.put(info, cl = new AgentClassLoader(info, inMemory));
            JMSMethodInvocation jmi = new JMSMethodInvocation("return 0;");
            JMSConsoleClient.invoke(info, jmi);
        }
        cl.setInMemory(inMemory);
        return cl;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getVMProperties(IAgentInfo info) throws JMSInvocationException {
        // A default AgentInfo2 reads this JVM's own properties, and the TreeMap returns them
        // sorted by key.
        if (info.equals(new AgentInfo2())) return new TreeMap<String, String>((Map) System.getProperties());

        String code = null;
        if (info.isJava()) code = "return new HashMap(System.getProperties());";
        // .NET agents answer with environment variables in place of VM properties, so what the map
        // holds differs by platform.
        if (info.isDotNet()) code = "return Environment.GetEnvironmentVariables();";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        // The TreeMap copy sorts the reply by key and needs a non-null map from the agent.
        return new TreeMap<String, String>((Map) JMSConsoleClient.invoke(info, jmi));
    }

    @SuppressWarnings("unchecked")
    public Map<String, String>[] getSystemProperties(IAgentInfo agent) throws JMSInvocationException {
        // For a default AgentInfo2 the local Rules values are returned and are not cached.
        if (agent.equals(new AgentInfo2())) return Rules.getSystemProperties();
        // Once an agent's answer is cached, no further invocation is made for it.
        Map<String, String>[] result = m_sysPropsCache.get(agent);
        if (result != null) return result;

        String code = null;
        if (agent.isJava()) code = "return Rules.getSystemProperties();";
        if (agent.isDotNet()) code = "return Environment.GetEnvironmentVariables();";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        Object returned = JMSConsoleClient.invoke(agent, jmi);

        try {
            // First try as assuming the new 2 entry map array will be returned
            result = (Map[]) returned;
            // Both entries are copied into TreeMaps, so they come back sorted by key, and these
            // copies replace the elements of the array received from the agent.
            result[0] = new TreeMap<String, String>(result[0]);
            result[1] = new TreeMap<String, String>(result[1]);

        } catch (ClassCastException cce) {
            // old brokers will return a map directly
            Map<String, String> map = (Map) returned;
            // A reply that is a single map becomes the second entry, with an empty first entry, so
            // callers see the same two-entry shape from both kinds of reply.
            result = new Map[] {
                new TreeMap<String, String>(),
                map
            };

        }
        // The synchronized map makes each get and put atomic, but the lookup above and this put
        // are separate steps. Two concurrent first calls may both invoke the agent, and the later
        // put wins.
        m_sysPropsCache.put(agent, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAgentProperties(IAgentInfo info) throws JMSInvocationException {
        // A default AgentInfo2 has no agent properties, so an empty map comes back without a call.
        if (info.equals(new AgentInfo2())) return new HashMap<String, String>(0);
        String code = null;
        if (info.isJava()) code = "return _agent.getAgentProperties();";
        if (info.isDotNet()) code = "return _agent.AgentProperties;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        // The reply is returned as received, neither copied nor sorted, unlike getVMProperties.
        return (Map<String, String>) JMSConsoleClient.invoke(info, jmi);
    }

    public void setAgentProperties(IAgentInfo info, Map<String, String> props) throws JMSInvocationException {
        // Writes are dropped for a default AgentInfo2. The map is cast to Serializable, so props
        // must be a serializable Map implementation or the cast throws ClassCastException.
        if (info.equals(new AgentInfo2())) return;
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.setAgentProperties($1);", new Serializable[] {(Serializable) props});
        JMSConsoleClient.invoke(info, jmi);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getPersistedProperties(IAgentInfo agent) throws JMSInvocationException {
        if (agent.equals(new AgentInfo2())) return new HashMap<String, String>(0);
        String code = null;
        Serializable[] args = null;

        // A broker reads the broker-wide persisted set with no arguments. Any other agent is
        // looked up by its GUID, using the same code string on every platform.
        if (agent.isBroker()) {
            if (agent.isJava()) code = "return RulesHandler.getPersistedBrokerProperties();";
            else if (agent.isDotNet()) code = "return RulesHandler.PersistedBrokerProperties;";
        } else {
            code = "return RulesHandler.getPersistedAgentProperties($1);";
            args = new Serializable[] {agent.getGuid()};
        }
        // The single-argument constructor is chosen when no argument array was built.
        JMSMethodInvocation jmi = args == null ? new JMSMethodInvocation(code) : new JMSMethodInvocation(code, args);
        // Uses the invoke overload that takes no agent, unlike the per-agent queries in this
        // class.
        return (Map<String, String>) JMSConsoleClient.invoke(jmi);
    }

    public void setPersistedProperties(IAgentInfo agent, Map<String, String> settings) throws JMSInvocationException {
        if (agent.equals(new AgentInfo2())) return;
        String code;
        Serializable[] args;
        // Broker settings travel alone as $1. Other agents send their name, GUID and settings as
        // $1, $2 and $3, in that order.
        if (agent.isBroker()) {
            code = "RulesHandler.setPersistedBrokerProperties($1);";
            args = new Serializable[] {(Serializable) settings};
        } else {
            code = "RulesHandler.setPersistedAgentProperties($1, $2, $3);";
            args = new Serializable[] {agent.getName(), agent.getGuid(), (Serializable) settings};
        }
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, args);
        JMSConsoleClient.invoke(jmi);
    }

    /**
     * Get Agent statistics.
     *
     * @param info The Agent
     * @param from The earliest timestamp to fetch statistics for
     * @param to The latest timestamp to fetch statistics for
     * @return Aggregated statistical information
     */
    public List<StatsFrame> getStatistics(IAgentInfo info, Date from, Date to) {
        // Console agents have no statistics. Any other agent gets unaggregated rows (interval 1)
        // with a cap of 1000 rows.
        if (info != null && info.isConsole()) return new ArrayList<StatsFrame>(0);
        return getStatistics(info, from, to, 1, 1000);
    }

    /**
     * Query statistics into StatsFrame objects, through the broker or directly from the database.
     */
    public List<StatsFrame> getStatistics(IAgentInfo info, Date from, Date to, int interval, int limit) {
        if (info != null && info.isConsole()) return new ArrayList<StatsFrame>(0);
        List<StatsFrame> stats = new ArrayList<StatsFrame>();
        // Outside the broker process and without direct database access, the code string asks the
        // receiver's AgentClient to run this same five-argument method. Any JMSInvocationException
        // is logged, and control falls through to the direct query below.
        if (!JMSConnectionConstants.isBrokerProcess() && !m_agentClient.isDirectDbAccess()) {
            try {
                JMSMethodInvocation jmi = new JMSMethodInvocation("return AgentClient.getInstance().getDiscoveryClient().getStatistics($1, $2, $3, $4, $5);", new Serializable[] {
                    info,
                    from,
                    to,
                    Integer.valueOf(interval),
                    Integer.valueOf(limit)
                });
                return (List) JMSConsoleClient.invoke(jmi);
            } catch (JMSInvocationException e) {
                Log.getLogger().warn("Broker access failed (" + e + "). Falling back on direct DB access...");
            }
        }
        try {
            // Missing bounds widen the window: a null from becomes the epoch and a null to becomes
            // now, and both are bound as epoch milliseconds.
            if (from == null) from = new Date(0);
            if (to == null) to = new Date();
            // The inner finally closes the statement and the connection even when preparing or
            // running the query throws.
            Connection c = PersistManager.getSafeConnection();
            PreparedStatement ps = null;
            try {
            // remoteSink covers every database that is neither isDerby() nor isSQLServer(). For
            // those, the trailing integer bound below is the row cap. It fills the "limit ?" of
            // the DESC clause, or the rownum placeholder when isOracle() holds, because there
            // limitBit is empty.
            boolean remoteSink = !PersistManager.isDerby() && !PersistManager.isSQLServer();
            // This branch orders newest first before applying the limit; the other branches keep
            // ascending time order.
            String limitBit = remoteSink && !PersistManager.isOracle() ? " DESC limit ? " : "";
            // isSQLServer() puts the cap first as top (?), so it is bound before the time range.
            String topBit = PersistManager.isSQLServer() ? " top (?) " : "";
            // rownum <= ? keeps at most limit rows; for example limit 1000 yields 1000.
            String rownumBit = PersistManager.isOracle() ? " and rownum <= ?" : "";
            // A null info drops the agent filter, so rows for all agents come back.
            String andAgentId = info != null ? " and lsf.AGENT_ID = ? " : "";
            String query = "select " + topBit + "lsf.agent_id, lsf.time, lsf.cpu, lsf.heap, lsf.non_heap, lsf.io_in, lsf.io_out, lsf.gc_count, lsf.gc_time from LISA_STATISTICS lsf where lsf.TIME > ? AND lsf.TIME < ? " + andAgentId + rownumBit + " order by lsf.TIME" + limitBit;
            // An interval below 1 counts as 1, so 0 or -5 both give raw rows.
            if (interval < 1) interval = 1;
            // For a larger interval, rows are grouped by lsf.time / (1000 * interval) and the
            // measures are averaged per group. Interval 60 gives the divisor 60000, so times in
            // the same 60000-unit span share a group. MessageFormat puts that expression in place
            // of each {0}.
            if (interval != 1) {
                String aggTime = "lsf.time / " + (1000 * interval);
                query = "select " + topBit + " {0}, 0, avg(lsf.cpu), avg(lsf.heap), avg(lsf.non_heap), avg(lsf.io_in), avg(lsf.io_out), avg(lsf.gc_count), avg(lsf.gc_time) from LISA_STATISTICS lsf where lsf.TIME > ? AND lsf.TIME < ? " + andAgentId + rownumBit + " group by ({0}) order by ({0})" + limitBit;
                query = MessageFormat.format(query, new Object[] {
                    aggTime
                });
            }
            ps = c.prepareStatement(query);
            // cnt is the next placeholder index, and the set calls below must follow the order of
            // the ? marks in the query: top, from, to, agent id, then limit or rownum.
            int cnt = 1;
            // A limit of 0 or less is bound as Integer.MAX_VALUE, which lifts the cap in practice;
            // the same rule applies to the trailing bound below.
            if (!topBit.equals("")) ps.setInt(cnt++, limit > 0 ? limit : Integer.MAX_VALUE);
            ps.setLong(cnt++, from.getTime());
            ps.setLong(cnt++, to.getTime());
            // The GUID is cast to Long, so an agent whose GUID is not a Long throws
            // ClassCastException here.
            if (info != null) ps.setLong(cnt++, ((Long) info.getGuid()));
            if (remoteSink) ps.setInt(cnt, limit > 0 ? limit : Integer.MAX_VALUE);
            final ResultSet rs = ps.executeQuery();
            try {
                // Both query shapes yield nine columns in the same order, so this one reader fills
                // every StatsFrame.
                while (rs.next()) {
                    StatsFrame frame = new StatsFrame();
                    frame.setAgentId(rs.getLong(1));
                    frame.setTime(rs.getLong(2));
                    frame.setCpuUsage(rs.getLong(3));
                    frame.setHeapUsage(rs.getLong(4));
                    frame.setNonHeapUsage(rs.getLong(5));
                    frame.setIoIn(rs.getLong(6));
                    frame.setIoOut(rs.getLong(7));
                    frame.setGcCount(rs.getLong(8));
                    frame.setGcTime(rs.getLong(9));
                    stats.add(frame);
                }
            } finally {
                rs.close();
            }
            } finally {
                if (ps != null) ps.close();
                c.close();
            }
        } catch (SQLException e) {
            // A SQLException is printed, and the frames read so far are returned, possibly none.
            e.printStackTrace();
        }
        return stats;
    }

    public Map<Integer, String> getListeningPorts(IAgentInfo info) throws JMSInvocationException {
        // Console agents report no listening ports.
        if (info.isConsole()) return new HashMap<Integer, String>(0);
        String code = null;
        if (info.isJava()) code = "return SocketDispatcher.getPortCreationStacks();";
        if (info.isDotNet()) code = "return SocketInterceptor.PortCreationStacks;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        // The TreeMap sorts the reply by its Integer port keys.
        return new TreeMap<Integer, String>((Map) JMSConsoleClient.invoke(info, jmi));
    }

    @SuppressWarnings("unchecked")
    public Map getServicePoints(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) return new HashMap(0);
        String code = null;
        if (info.isJava()) code = "return _agent.getServicePoints();";
        if (info.isDotNet()) code = "return _agent.GetServicePoints();";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (Map) JMSConsoleClient.invoke(info, jmi);
    }

    public Set<MethodInfo> getExitPoints(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) return new HashSet<MethodInfo>(0);
        String code = null;
        if (info.isJava()) code = "return _agent.getExitPoints();";
        if (info.isDotNet()) code = "return _agent.GetExitPoints();";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (Set<MethodInfo>) JMSConsoleClient.invoke(info, jmi);
    }

    public String getCommandLine(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) return "";
        String code = null;
        if (info.isJava()) code = "return _agent.getCommandLine();";
        if (info.isDotNet()) code = "return _agent.CommandLine;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    public String getServerInfo(IAgentInfo info) throws JMSInvocationException {
        // A console answers with its own name. .NET agents get a fixed string from the agent.
        if (info.isConsole()) return info.getName();
        String code = null;
        if (info.isJava()) code = "return _agent.getJ2EEAgent().getServerInfo();";
        if (info.isDotNet()) code = "return \".NET/IIS\";";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    public WebApplication[] getWebApps(IAgentInfo info) throws JMSInvocationException {
        // Web applications are fetched only from Java agents. The timeout is twice
        // Rules.jms_invoke_timeout, so a base of 30 gives 60.
        if (info.isConsole()) return new WebApplication[0];
        if (info.isDotNet()) return new WebApplication[0];
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJ2EEAgent().getWebApps();", new Serializable[0], 2 * Rules.jms_invoke_timeout.get());
        return (WebApplication[]) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getJNDIRoot(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        if (info.isDotNet()) return new ClassNode();
        // JNDI and JMX tree walks get five times the base timeout.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJNDIRoot();", new Serializable[0], 5 * Rules.jms_invoke_timeout.get());
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getJMXRoot(IAgentInfo info) throws JMSInvocationException {
        if (info.isDotNet()) return new ClassNode();
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJMXRoot();", new Serializable[0], 5 * Rules.jms_invoke_timeout.get());
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public Object getJMXAttributeValue(IAgentInfo info, String mbeanServerId, String mbeanName, String attributeName) throws JMSInvocationException {
        // .NET agents get null, which looks the same as an attribute whose value is null.
        if (info.isDotNet()) return null;
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJMXAttributeValue($1, $2, $3);", new Serializable[] {
            mbeanServerId,
            mbeanName,
            attributeName
        }, 2 * Rules.jms_invoke_timeout.get());
        return JMSConsoleClient.invoke(info, jmi);
    }

    public ThreadInfo[] getThreadInfos(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava()) code = "return _agent.getThreadInfos();";
        if (info.isDotNet()) code = "return _agent.ThreadInfos;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (ThreadInfo[]) JMSConsoleClient.invoke(info, jmi);
    }

    public String[] dumpThreads(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava()) code = "return _agent.getStackTraces();";
        if (info.isDotNet()) code = "return _agent.GetStackTraces();";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        return (String[]) JMSConsoleClient.invoke(info, jmi);
    }

    public Set<URL> getClasspath(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) return new HashSet<URL>(0);
        String code = null;
        if (info.isJava()) code = "return _agent.getClasspath();";
        if (info.isDotNet()) code = "return _agent.AssemblyPath;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        Set<URL> ucp = (Set) JMSConsoleClient.invoke(info, jmi);
        if (info.isDotNet()) {
            Set<URL> tmp = new HashSet<URL>(ucp.size());
            for (Object o : ucp) {
                if (o instanceof String) {
                    try {
                        tmp.add(new URL("file://" + o));
                    } catch (MalformedURLException e) {
                        // ignore
                    }
                }
            }
            ucp = tmp;
        }
        // The TreeSet orders by URL.getFile() alone, so two URLs with the same path part count as
        // one, and the first one added is kept. For example, the same path under two protocols
        // yields a single entry.
        Set<URL> classpath = new TreeSet<URL>(
            new Comparator<URL>() {
                public int compare(URL o, URL o1) {
                    return o.getFile().compareTo(o1.getFile());
                }
            }
        );
        classpath.addAll(ucp);
        return classpath;
    }

    public ClassNode getClassNodes(IAgentInfo info, String fromPath) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        String code = null;
        if (info.isJava()) code = "return _agent.getClassNodes($1);";
        if (info.isDotNet()) code = "return _agent.GetClassNodes();";
        // Class listing gets ten times the base timeout. The .NET code string has no $1, so
        // fromPath has no effect there.
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {fromPath}, 10 * Rules.jms_invoke_timeout.get());
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getArchiveNodes(IAgentInfo info, URL url) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        String code = null;
        if (info.isJava()) code = "return _agent.getArchiveNodes($1);";
        if (info.isDotNet()) code = "return _agent.GetArchiveNodes($1);";
        // .NET receives the URL as a string, and Java receives the URL object itself.
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {info.isDotNet() ? (Serializable) url.toString() : (Serializable) url});
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public Set getClassInfo(IAgentInfo info, String className) throws JMSInvocationException {
        if (info.isConsole()) return new HashSet(0);
        String code = null;
        if (info.isJava()) code = "return _agent.getClassInfo($1);";
        if (info.isDotNet()) code = "return _agent.GetClassInfo($1);";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new String[] {className}, 2 * Rules.jms_invoke_timeout.get());
        // The reply is copied into a TreeSet with no comparator, so its elements must be mutually
        // Comparable. The result is sorted, and entries equal by compareTo appear once.
        return new TreeSet((Set) JMSConsoleClient.invoke(info, jmi));
    }

    public String getClassSrc(IAgentInfo info, String className, boolean local) throws JMSInvocationException, IOException {
        if (info.isConsole()) return "";

        if (local) {
            final Set classAndMethods = getClassInfo(info, className);
            String url = null;
            // Each ClassInfo in the sorted set overwrites url, so the archive of the last one
            // wins, even if that archive is null.
            for (final Iterator i = classAndMethods.iterator(); i.hasNext();) {
                final Object cinfo = i.next();
                if (cinfo instanceof ClassInfo) {
                    final ClassInfo ci = (ClassInfo) cinfo;
                    url = ci.getArchive();
                }
            }
            if (url != null) {
                final File archive = getFile(info, url, null);
                return decompile(archive, className);
            }
            // Without an archive, the caller gets this message text instead of an exception.
            return className + " source could not be located";
        }
        // Otherwise the agent produces the source text, with five times the base timeout.
        String code = null;
        if (info.isJava()) code = "return _agent.getClassSrc($1);";
        if (info.isDotNet()) code = "return _agent.GetClassSrc($1);";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {className}, 5 * Rules.jms_invoke_timeout.get());
        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    public byte[] getClassBytecode(IAgentInfo info, String className) throws JMSInvocationException {
        if (info.isConsole()) return null;
        String code = null;
        if (info.isJava()) code = "return _agent.getClassBytecode($1);";
        if (info.isDotNet()) code = "return _agent.GetClassBytecode($1);";
        // Bytecode and resource fetches get five times the base timeout.
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {className}, 5 * Rules.jms_invoke_timeout.get());
        return (byte[]) JMSConsoleClient.invoke(info, jmi, true);
    }

    public byte[] getResourceBytes(IAgentInfo info, String resource) throws JMSInvocationException {
        if (info.isConsole()) return null;
        String code = null;
        if (info.isJava()) code = "return _agent.getResourceBytes($1);";
        if (info.isDotNet()) code = "return _agent.GetResourceBytes($1);";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {resource}, 5 * Rules.jms_invoke_timeout.get());
        return (byte[]) JMSConsoleClient.invoke(info, jmi, true);
    }

    public ClassNode[] getClassHierarchy(IAgentInfo info, String className) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode[0];
        String code = null;
        if (info.isJava()) code = "return _agent.getHotSwapper().getHierarchy($1);";
        if (info.isDotNet()) code = "return _agent.GetHierarchy($1);";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {className}, 2 * Rules.jms_invoke_timeout.get());
        return (ClassNode[]) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getInstancesView(IAgentInfo info, String className) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        String code = null;
        if (info.isJava()) code = "return _agent.getInstancesView($1);";
        if (info.isDotNet()) code = "return _agent.GetInstancesView($1);";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {className}, 2 * Rules.jms_invoke_timeout.get());
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getTrackedObjects(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getTrackedObjects();");
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getObjectGraph(IAgentInfo info, String clazz, int hashCode) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getObjectGraph($1, $2);", new Serializable[] {
            clazz,
            Integer.valueOf(hashCode)
        }, 2 * Rules.jms_invoke_timeout.get());
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    public ClassNode getRootPath(IAgentInfo info, String clazz, int hashCode) throws JMSInvocationException {
        if (info.isConsole()) return new ClassNode();
        // The root path search gets ten times the base timeout. Only class listing, file fetches,
        // jar building and the usage and callee searches share that multiplier.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getRootPath($1, $2);", new Serializable[] {
            clazz,
            Integer.valueOf(hashCode)
        }, 10 * Rules.jms_invoke_timeout.get());
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve the file from the agent. An already existing local file is returned as is.
     *
     * @param info The agent.
     * @param file The name of the remote file.
     * @param to If null, the file is downloaded to the java.io.tmpdir
     * @return The File object referencing the local File.
     * @throws JMSInvocationException
     * @throws IOException
     */
    public File getFile(IAgentInfo info, String file, String to) throws JMSInvocationException, IOException {
        // The local name is the remote file's base name inside java.io.tmpdir unless to is given;
        // for example, /srv/app/lib/x.jar becomes tmpdir/x.jar.
        File rf = new File(file);
        File lf = to == null ? new File(System.getProperty("java.io.tmpdir") + File.separator + rf.getName()) : new File(to);
        // A file already present is returned untouched, so local copies are matched by path only.
        // Two remote files with the same base name map to one temp copy, and the later request
        // gets the earlier file's bytes.
        if (lf.exists()) return lf;
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getFile($1);", new Serializable[] {file}, 10 * Rules.jms_invoke_timeout.get());
        // The whole file arrives as one byte array and is written in one call, and the stream is
        // closed even if the write throws.
        byte[] data = (byte[]) JMSConsoleClient.invoke(info, jmi);
        FileOutputStream fos = new FileOutputStream(lf);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        return lf;
    }

    /**
     * Make a JAR on the agent out of the class file(s) passed in and fetch it.
     *
     * @param info The agent.
     * @param classNames The class or classes to build the JAR from.
     * @param maxDepth How far down the rabbit hole to go?
     * @return The File referencing the local copy of the JAR.
     * @throws JMSInvocationException
     * @throws IOException
     */
    public File makeClassesJar(IAgentInfo info, String[] classNames, int maxDepth) throws JMSInvocationException, IOException {
        // The agent builds the jar and replies with its absolute path on the agent's side.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.makeJar($1, $2).getAbsolutePath();", new Serializable[] {
            classNames,
            Integer.valueOf(maxDepth)
        }, 10 * Rules.jms_invoke_timeout.get());
        String path = (String) JMSConsoleClient.invoke(info, jmi);
        // The UUID makes the local name new on each call, so getFile finds no existing copy in
        // practice and downloads the jar into this process's agent directory.
        return getFile(info, path, getAgentDir() + File.separator + "__" + UUID.randomUUID() + ".jar");
    }

    /**
     * Get JARs that contain the class(es) passed in.
     *
     * @param info The agent.
     * @param classNames The class names to request.
     * @param maxDepth How far down the rabbit hole to go?
     * @return A set of File objects for the local copies.
     * @throws JMSInvocationException
     * @throws IOException
     */
    public Set<File> getClassesJars(IAgentInfo info, String[] classNames, int maxDepth) throws JMSInvocationException, IOException {
        Set<File> ret = new HashSet<File>();
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.findClassesJars($1, $2);", new Serializable[] {
            classNames,
            Integer.valueOf(maxDepth)
        }, 10 * Rules.jms_invoke_timeout.get());
        // The agent replies with the paths of jars that hold the classes. Each is copied into this
        // process's agent directory under its base name, and a copy already there is reused.
        Set<String> jars = (Set) JMSConsoleClient.invoke(info, jmi);
        for (String jar : jars) ret.add(getFile(info, jar, getAgentDir() + File.separator + new File(jar).getName()));
        return ret;
    }

    /**
     * Build a local JNDI context from the agent's JNDI properties, loading classes through
     * the agent class loader. Local provider hosts are replaced by the agent's address.
     *
     * @param info The remote location to touch.
     * @param inMemory Passed on to the agent class loader.
     * @return The Context.
     * @throws JMSInvocationException
     * @throws NamingException
     */
    @SuppressWarnings("unchecked")
    public Context getLocalJNDIContext(IAgentInfo info, boolean inMemory) throws JMSInvocationException, NamingException {
        // The agent returns a set of JNDI environment maps, and only those that JNDIUtils.isValid
        // accepts are added to the context.
        JMSMethodInvocation jmi = new JMSMethodInvocation("return JNDIUtils.getJNDIProperties();", new Serializable[] {});
        Set<Map<String, String>> initCtxProps = (Set<Map<String, String>>) JMSConsoleClient.invoke(info, jmi);

        // The thread's context class loader is the agent loader while the context is built, and
        // the previous loader is restored in finally even if building throws.
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        ClassLoader next = getAgentClassLoader(info, inMemory);
        Thread.currentThread().setContextClassLoader(next);

        try {
            AgentContext context = new AgentContext(next);
            for (Map<String, String> ctxProps : initCtxProps) {
                if (JNDIUtils.isValid(ctxProps)) {
                    try {
                        URI uri = new URI(ctxProps.get(Context.PROVIDER_URL));
                        if ("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost())) {
                            String rhost = getIPForPort(info, uri.getPort());
                            ctxProps.put(Context.PROVIDER_URL, new URI(uri.getScheme(), uri.getUserInfo(), rhost, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()).toString());
                        }
                    } catch (URISyntaxException e) {
                        // ignore
                    }

                    // A provider URL that cannot be parsed leaves the map unchanged, and the map
                    // is still added.
                    context.addEnvironment(new Hashtable<Object, Object>(ctxProps));
                }
            }
            return context;

        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    public Context getRemoteJNDIContext(IAgentInfo info, boolean inMemory) throws JMSInvocationException, NamingException {
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        // The agent loader is the context class loader only for the invoke, and the previous
        // loader is restored in finally even if the invoke throws.
        Thread.currentThread().setContextClassLoader(getAgentClassLoader(info, inMemory));

        try {
            JMSMethodInvocation jmi = new JMSMethodInvocation("return $a.wrap(JNDIUtils.getJNDIContext());");
            return (Context) JMSConsoleClient.invoke(info, jmi);

        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    public Object getJNDIBinding(IAgentInfo info, boolean inMemory, String name) throws JMSInvocationException, NamingException {
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        // Same loader handling as getRemoteJNDIContext, with name sent as $1.
        Thread.currentThread().setContextClassLoader(getAgentClassLoader(info, inMemory));

        try {
            JMSMethodInvocation jmi = new JMSMethodInvocation("return $a.wrap(JNDIUtils.getJNDIBinding($1));", new Serializable[] {name});
            return JMSConsoleClient.invoke(info, jmi);

        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    public Set<ConnectionInfo> getJDBCConnections(IAgentInfo info) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return ConnectionDispatcher.getJDBCConnectionInfos();", new Serializable[] {});
        return (Set<ConnectionInfo>) JMSConsoleClient.invoke(info, jmi);
    }

    public Set<MethodInfo> findUsages(IAgentInfo info, String className, String method, String signature)
        throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.findUsages($1, $2, $3);", new Serializable[] {
            className,
            method,
            signature
        }, 10 * Rules.jms_invoke_timeout.get());
        // Copied into a TreeSet, so results are sorted by MethodInfo's natural order, and entries
        // equal by compareTo appear once; findCallees below does the same.
        return new TreeSet<MethodInfo>((Set<MethodInfo>) JMSConsoleClient.invoke(info, jmi));
    }

    public Set<MethodInfo> findCallees(IAgentInfo info, String className, String method, String signature)
        throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return ClassUtils.findCallees($1, $2, $3);", new Serializable[] {
            className,
            method,
            signature
        }, 10 * Rules.jms_invoke_timeout.get());
        return new TreeSet<MethodInfo>((Set<MethodInfo>) JMSConsoleClient.invoke(info, jmi));
    }

    /** Makes the agent load the class through the loaders that know it. */
    public void forceLoad(IAgentInfo info, String className, int flags) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.findClasses($1, true);", new Serializable[] {className});
        JMSConsoleClient.invoke(info, jmi);
    }

    public void commitRules(IAgentInfo info, String rules) throws JMSInvocationException {
        // The rules text is sent unchanged as $1, and the reply is ignored.
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.commitRules($1);", new Serializable[] {rules});
        JMSConsoleClient.invoke(info, jmi);
    }

    public boolean startService(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava()) code = "return _agent.startService();";
        if (info.isDotNet()) code = "return _agent.StartService();";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code);
        // The reply is unboxed from Boolean, so a null reply throws NullPointerException.
        return (Boolean) JMSConsoleClient.invoke(info, jmi);
    }

    public String getIPForPort(IAgentInfo info, int port) throws JMSInvocationException {
        String code = null;
        if (info.isJava()) code = "return AgentTopology.getPersistentPorts();";
        if (info.isDotNet()) code = "return AgentTopology.PersistentPorts;";
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] {});
        @SuppressWarnings("unchecked")
        final Map<String, Long> ports = (Map<String, Long>) JMSConsoleClient.invoke(info, jmi);
        // Keys are host:port strings, split at the last colon so that a host containing colons
        // stays whole; "hostA:8080" with port 8080 returns "hostA". The first match in the map's
        // iteration order wins. Each key needs a colon followed by a decimal port, or the split or
        // parse throws. With no match, the agent's own IP is returned.
        for (final String address : ports.keySet()) {
            final String ip = address.substring(0, address.lastIndexOf(':'));
            final String p = address.substring(address.lastIndexOf(':') + 1);
            if (Integer.parseInt(p) == port) return ip;
        }
        return info.getIp();
    }

    private String decompile(File archive, String className) {
        final Decompiler dc = new Decompiler();
        dc.setClassPath(new String[] {
            archive.getAbsolutePath()
        });
        dc.setOption("pretty", "yes");
        dc.setOption("verify", "no");
        final StringWriter dco = new StringWriter();
        final StringWriter dce = new StringWriter();
        dc.setErr(new PrintWriter(dce));
        boolean success;
        try {
            // A NoClassDefFoundError is logged as a warning and any other Throwable as an error;
            // both set success to false.
            dc.decompile(className, dco, null);
            success = true;
        } catch (NoClassDefFoundError e) {
            Log.getLogger().warn("Could not find " + className);
            success = false;
        } catch (Throwable t) {
            Log.getLogger().error(className, t);
            success = false;
        }
        dco.flush();
        dce.flush();
        final String out = dco.toString();
        final String err = dce.toString();
        // skip the decompiler's leading comment banner
        final int bannerEnd = out.indexOf("*/") + 2;
        return success ? out.substring(bannerEnd > 1 ? bannerEnd : 0) : err;
    }

    private String getAgentDir() {
        // This locates the jar holding this class. Loaded from a jar, the resource URL's file part
        // looks like file:/opt/app/lib/a.jar!/com/..., and the jar path is the text between
        // "file:" and "!".
        final String classFile = "/" + getClass().getName().replace('.', '/') + ".class";
        final String jarUrl = getClass().getResource(classFile).getFile();
        // A class loaded from a directory has no "!" in its URL, so there is no jar to inspect and
        // user.dir is used.
        if (jarUrl.length() > "file:".length() && jarUrl.indexOf('!') != -1) {
            String tmp = jarUrl.substring("file:".length(), jarUrl.indexOf('!'));
            // Escapes such as %20 for a space are decoded so the path names the jar on disk.
            try {
                final String path = new URI(tmp).getPath();
                if (path != null) tmp = path;
            } catch (URISyntaxException e) {
                // keep the path as it is
            }
            // Only the lower-case %3a form is turned back into a colon here.
            if (tmp != null && tmp.indexOf("%3a") != -1) tmp = tmp.replaceAll("%3a", ":");
            final File jarFile = new File(tmp);
            // The jar's parent is returned only if the jar exists on disk; /opt/app/lib/a.jar
            // gives /opt/app/lib. Otherwise the working directory from user.dir is the answer.
            if (jarFile.exists()) return jarFile.getParent();
        }
        return System.getProperty("user.dir");
    }

}
