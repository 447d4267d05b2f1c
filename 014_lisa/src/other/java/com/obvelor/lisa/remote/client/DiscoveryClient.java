package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.application.WebApplication;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.ClassInfo;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.Log;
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingException;

import net.sf.jode.decompiler.Decompiler;

/**
 * <p>
 * API used by the console to interact with an agent.
 * </p>
 * <p>
 * It can be used to:
 * </p>
 * <ul>
 * <li>Decompile class source.</li>
 * <li>Load up class information from the agent.</li>
 * <li>Read/write agent properties.</li>
 * <li>Obtain system information.</li>
 * <li>Take thread dumps.</li>
 * <li>Fetch remote files.</li>
 * </ul>
 */
public class DiscoveryClient {
    private final Map m_agentLoaders = new HashMap();

    DiscoveryClient() {

    }

    /**
     * Retrieve the agent's working directory.
     *
     * @param info the whom to talk to
     * @return the working directory absolute path
     * @throws JMSInvocationException when JMS cannot work
     */
    public String getAgentDir(IAgentInfo info) throws JMSInvocationException {
        // An info equal to a default AgentInfo2 refers to this local process, so the answer is
        // computed locally without any JMS call.
        if (info.equals(new AgentInfo2()))
            return getAgentDir();

        String code = null;
        if (info.isJava())
            code = "return FileUtils.getAgentDir();";
        if (info.isDotNet())
            code = "return FileUtils.AgentDir;";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve a (cached) class loader loaded from the agent. This helps avoid
     * duplicate loading of classes via two different class loaders.
     *
     * @param info the whom to talk to
     * @param inMemory if in memory
     * @return a class loader that should be set into the current thread context
     * @throws JMSInvocationException when JMS cannot work
     */
    public synchronized ClassLoader getAgentClassLoader(IAgentInfo info, boolean inMemory) throws JMSInvocationException {
        // Loaders are cached per agent info, so every caller for the same agent shares one loader
        // and classes are not defined twice. The method is synchronized so two threads cannot
        // create competing loaders.
        AgentClassLoader cl = (AgentClassLoader) m_agentLoaders.get(info);
        if (null == cl) {
            m_agentLoaders.put(info, cl = new AgentClassLoader(info, inMemory));
            // trivial round trip to the agent for a newly created loader
            JMSMethodInvocation jmi = new JMSMethodInvocation("return 0;");
            JMSConsoleClient.invoke(info, jmi);
        }

        // The in-memory flag is reapplied on every call, so the most recent caller's choice wins
        // for all users of the shared loader.
        cl.setInMemory(inMemory);

        return cl;
    }

    /**
     * Retrieve the agent's system properties.
     *
     * @param info the whom to talk to
     * @return map of property name to property value
     * @throws JMSInvocationException when JMS cannot work
     */
    public Map getVMProperties(IAgentInfo info) throws JMSInvocationException {
        // For the local process the live system properties are returned directly. A console info
        // yields an empty map.
        if (info.equals(new AgentInfo2()))
            return System.getProperties();
        if (info.isConsole())
            return new HashMap(0);

        String code = null;
        if (info.isJava())
            code = "return new TreeMap(System.getProperties());";
        // A .NET agent returns its environment variables here instead of VM properties.
        if (info.isDotNet())
            code = "return Environment.GetEnvironmentVariables();";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (Map) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve the agent's properties.
     *
     * @param info the whom to talk to
     * @return the properties map
     * @throws JMSInvocationException when JMS cannot work
     */
    public Map getAgentProperties(IAgentInfo info) throws JMSInvocationException {
        if (info.equals(new AgentInfo2()))
            return new HashMap(0);
        if (info.isConsole())
            return new HashMap(0);

        String code = null;
        if (info.isJava())
            code = "return _agent.getAgentProperties();";
        if (info.isDotNet())
            code = "return _agent.AgentProperties;";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (Map) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Updates the properties in the agent.
     *
     * @param info the whom to talk to
     * @param map the new properties to use
     * @throws JMSInvocationException when JMS cannot work
     */
    public void setAgentProperties(IAgentInfo info, Map map) throws JMSInvocationException {
        if (info.equals(new AgentInfo2()))
            return;
        if (info.isConsole())
            return;

        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.setAgentProperties($1);", new Serializable[] { (Serializable) map });

        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Uses one-second buckets, which means no aggregation, and caps the result at 1000 rows on
     * non-Derby stores. A null info returns statistics for all agents.
     */
    public List getStatistics(IAgentInfo info, Date fromDate, Date toDate) {
        if (info != null && info.isConsole())
            return new ArrayList(0);

        return getStatistics(info, fromDate, toDate, 1, 1000);
    }

    /**
     * Get the statistics (entries from the statistics table) for a given agent.
     *
     * @param info the agent info to filter stats by
     * @param fromDate lower bound on stats time, or null of no lower bound
     * @param toDate upper bound on stats time, or null of no upped bound
     * @param aggCount bucket size in seconds over which the values are averaged
     * @param limit what is the maximum number of elements desired up to the database
     * @return the list of found entries
     */
    public List getStatistics(IAgentInfo info, Date fromDate, Date toDate, int aggCount, int limit) {
        if (info != null && info.isConsole())
            return new ArrayList(0);

        List stats = new ArrayList();
        try {
            // A null lower bound becomes the epoch and a null upper bound becomes the current
            // time. Both comparisons are strict, so rows stamped exactly at either bound are
            // excluded.
            if (fromDate == null)
                fromDate = new Date(0);
            if (toDate == null)
                toDate = new Date();

            Connection c = PersistManager.getSafeConnection();
            PreparedStatement ps = null;
            try {
            // Derby queries are built without a LIMIT clause, so the limit argument is ignored
            // there and every matching row is returned.
            boolean remoteSink = !PersistManager.isDerby();

            // The limit placeholder must stay the last "?" in the query, because parameters are
            // bound positionally in this order: from, to, optional agent id, optional limit.
            String limitBit = remoteSink ? " limit ? " : "";
            String andAgentId = info != null ? " and lsf.AGENT_ID = ? " : "";

            String query = "select " + "lsf.agent_id, " + // 1
                    "lsf.time, " + // 2
                    "lsf.cpu, " + // 3
                    "lsf.heap, " + // 4
                    "lsf.non_heap, " + // 5
                    "lsf.io_in, " + // 6
                    "lsf.io_out, " + // 7
                    "lsf.gc_count, " + // 8
                    "lsf.gc_time " + // 9
                    "from " + "LISA_STATISTICS lsf " + "where " + "lsf.TIME > ? AND lsf.TIME < ? " + andAgentId + " order by lsf.TIME DESC";

            query += limitBit;
            if (aggCount < 1)
                aggCount = 1;
            // With aggCount above 1, rows are grouped by lsf.time integer-divided by the bucket
            // length in milliseconds. For example, aggCount 60 gives "lsf.time / 60000", so every
            // row within the same minute collapses into one averaged row.
            if (aggCount != 1) {
                // bucket dates into chunks and aggregate them
                String aggTime = "lsf.time / " + (aggCount * 1000);
                // Column 1 holds the bucket number rather than an agent id, and column 2 is the
                // constant 0. Each aggregated StatsFrame therefore carries the bucket index as its
                // agent id and 0 as its time. The nine-column layout stays the same so that the
                // reading loop below works for both query shapes.
                query = "select " + "{0}, " + // 1
                        "0, " + // 2
                        "avg(lsf.cpu), " + // 3
                        "avg(lsf.heap), " + // 4
                        "avg(lsf.non_heap), " + // 5
                        "avg(lsf.io_in), " + // 6
                        "avg(lsf.io_out), " + // 7
                        "avg(lsf.gc_count), " + // 8
                        "avg(lsf.gc_time) " + // 9
                        "from " + "LISA_STATISTICS lsf " + "where " + "lsf.TIME > ? AND lsf.TIME < ? " + andAgentId + " group by ({0}) order by ({0}) DESC";
                query += limitBit;
                // MessageFormat replaces every {0} with the bucket expression. Any literal quote
                // or brace added to this query would be interpreted by MessageFormat and would
                // change the SQL.
                query = MessageFormat.format(query, aggTime);
            }
            ps = c.prepareStatement(query);
            // cnt tracks the next positional index, because the agent id and limit parameters are
            // optional.
            int cnt = 1;
            ps.setLong(cnt++, fromDate.getTime());
            ps.setLong(cnt++, toDate.getTime());
            if (info != null)
                ps.setLong(cnt++, info.getGuid());
            if (remoteSink)
                ps.setInt(cnt, limit > 0 ? limit : Integer.MAX_VALUE);
            ResultSet rs = ps.executeQuery();
            try {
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
            e.printStackTrace();
        }
        return stats;
    }

    /**
     * Gets a map of available service points.
     *
     * @param info the whom to talk to
     * @return the map
     * @throws JMSInvocationException when JMS cannot work
     */
    public Map getServicePoints(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new HashMap(0);

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getServicePoints();");

        return (Map) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Gets the set of available exit points.
     *
     * @param info the whom to talk to
     * @return the set
     * @throws JMSInvocationException when JMS cannot work
     */
    public Set getExitPoints(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new HashSet(0);

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getExitPoints();");

        return (Set) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Gets the command-line that the running agent was started with.
     *
     * @param info the whom to talk to
     * @return the command line string
     * @throws JMSInvocationException when JMS cannot work
     */
    public String getCommandLine(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return "";

        String code = null;
        if (info.isJava())
            code = "return _agent.getCommandLine();";
        if (info.isDotNet())
            code = "return _agent.CommandLine;";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve the agent's server info. For the console this is the name of
     * the agent info.
     *
     * @param info the whom to talk to
     * @return the server info
     * @throws JMSInvocationException when JMS cannot work
     */
    public String getServerInfo(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return info.getName();

        String code = null;
        if (info.isJava())
            code = "return _agent.getJ2EEAgent().getServerInfo();";
        if (info.isDotNet())
            code = "return \".NET/IIS\";";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (String) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve info on the webapps running in the agent.
     *
     * @param info the whom to talk to
     * @return array of web app objects
     * @throws JMSInvocationException when JMS cannot work
     */
    public WebApplication[] getWebApps(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new WebApplication[0];

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJ2EEAgent().getWebApps();", new Serializable[0], 10000L);

        return (WebApplication[]) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Obtain a tree representing the JNDI in this agent's VM.
     *
     * @param info the whom to talk to
     * @return the nodes in the tree
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getJNDIRoot(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJNDIRoot();", new Serializable[0], 60000L);

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Obtain a tree representing the JMX in this agent's VM.
     *
     * @param info the whom to talk to
     * @return the nodes in the tree
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getJMXRoot(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJMXRoot();", new Serializable[0], 60000L);

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Returns an attribute from an MBean.
     *
     * @param info the whom to talk to
     * @param agentName id of the MBeanServer
     * @param objectName full name of the MBean
     * @param attributeName attribute on the MBean
     * @return the attribute value
     * @throws JMSInvocationException when JMS cannot work
     */
    public Object getJMXAttributeValue(IAgentInfo info, String agentName, String objectName, String attributeName) throws JMSInvocationException {
        if (info.isConsole())
            return null;

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getJMXAttributeValue($1, $2, $3);", new Serializable[] { agentName, objectName, attributeName }, 10000L);

        return JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Obtain a list of ThreadInfo objects from the agent.
     *
     * @param info the whom to talk to
     * @return the list of thread information
     * @throws JMSInvocationException when JMS cannot work
     */
    public ThreadInfo[] getThreadInfos(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava())
            code = "return _agent.getThreadInfos();";
        if (info.isDotNet())
            code = "return _agent.ThreadInfos;";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (ThreadInfo[]) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Obtain a string representation of stack traces in all threads of the
     * agent.
     *
     * @param info the whom to talk to
     * @return array of stack traces
     * @throws JMSInvocationException when JMS cannot work
     */
    public String[] dumpThreads(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava())
            code = "return _agent.getStackTraces();";
        if (info.isDotNet())
            code = "return _agent.GetStackTraces();";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        return (String[]) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Return the classpath obeyed by the agent.
     *
     * @param info the whom to talk to
     * @return the classpath as a set of URL objects
     * @throws JMSInvocationException when JMS cannot work
     */
    public Set getClasspath(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new HashSet(0);

        String code = null;
        if (info.isJava())
            code = "return _agent.getClasspath();";
        if (info.isDotNet())
            code = "return _agent.AssemblyPath;";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        Set ucp = (Set) JMSConsoleClient.invoke(info, jmi);

        if (info.isDotNet()) {
            Set tmp = new HashSet(ucp.size());
            Iterator i = ucp.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof String)
                    try {
                        tmp.add(new URL("file://" + o));
                    } catch (MalformedURLException e) {
                        // ignore
                    }
            }
            ucp = tmp;
        }

        // The set is ordered by URL file path. Two URLs with the same path compare equal and only
        // one is kept. Elements that are not both URLs also compare equal, so only the first of
        // those survives.
        Set classpath = new java.util.TreeSet(new Comparator() {
            public int compare(Object o, Object o1) {
                if (o instanceof URL && o1 instanceof URL)
                    return ((URL) o).getFile().compareTo(((URL) o1).getFile());
                else
                    return 0;
            }
        });
        classpath.addAll(ucp);
        return classpath;
    }

    /**
     * Retrieve class nodes from a path in the agent's classpath.
     *
     * @param info the whom to talk to
     * @param classPath path in classpath eg java.util
     * @return the classes as root nodes of a sub tree
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getClassNodes(IAgentInfo info, String classPath) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        String code = null;
        if (info.isJava())
            code = "return _agent.getClassNodes($1);";
        if (info.isDotNet())
            code = "return _agent.GetClassNodes();";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { classPath }, 30000L);

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve class nodes from an archive file (relative to the agent VM).
     *
     * @param info the whom to talk to
     * @param url the full path to jar
     * @return the classes as root nodes of a sub trie
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getArchiveNodes(IAgentInfo info, URL url) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        String code = null;
        if (info.isJava())
            code = "return _agent.getArchiveNodes($1);";
        if (info.isDotNet())
            code = "return _agent.GetArchiveNodes($1);";

        // A .NET agent receives the URL as a string, while a Java agent receives the URL object
        // itself.
        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { info.isDotNet() ? url.toString() : url });

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * retrieve information on a particular class.
     *
     * @param info the whom to talk to
     * @param className name to retrieve info on
     * @return the class details
     * @throws JMSInvocationException when JMS cannot work
     */
    public Set getClassInfo(IAgentInfo info, String className) throws JMSInvocationException {
        if (info.isConsole())
            return new HashSet(0);

        String code = null;
        if (info.isJava())
            code = "return _agent.getClassInfo($1);";
        if (info.isDotNet())
            code = "return _agent.GetClassInfo($1);";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new String[] { className }, 10000L);

        return (Set) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve the source of a class, either decompiled locally from the
     * downloaded archive or as provided by the agent.
     *
     * @param info the whom to talk to
     * @param className name of class of interest
     * @param local if local or not
     * @return the decompiled source as a string (if possible)
     * @throws JMSInvocationException when JMS cannot work
     * @throws IOException when files cannot be found/read/written
     */
    public String getClassSrc(IAgentInfo info, String className, boolean local) throws JMSInvocationException, IOException {
        if (info.isConsole())
            return "";

        if (local) {
            // grab a jar from the agent
            // grab the class from that jar
            // return decompiled
            Set classAndMethods = getClassInfo(info, className);
            // If several ClassInfo entries are returned, the archive of the last one is used. When
            // none has an archive, a message is returned in place of source.
            String url = null;
            for (Iterator i = classAndMethods.iterator(); i.hasNext();) {
                Object cinfo = i.next();
                if (cinfo instanceof ClassInfo) {
                    ClassInfo ci = (ClassInfo) cinfo;
                    url = ci.getArchive();
                }
            }
            if (null != url) {
                File archive = getFile(info, url, null);
                String source = decompile(archive, className);
                return source;
            } else {
                return className + " source could not be located";
            }
        } else {
            String code = null;
            if (info.isJava())
                code = "return _agent.getClassSrc($1);";
            if (info.isDotNet())
                code = "return _agent.GetClassSrc($1);";

            JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { className }, 30000L);

            return (String) JMSConsoleClient.invoke(info, jmi);
        }
    }

    /**
     * Download the byte code of a class from the agent.
     *
     * @param info the whom to talk to
     * @param className name of class of interest
     * @return byte code
     * @throws JMSInvocationException when JMS cannot work
     */
    public byte[] getClassBytecode(IAgentInfo info, String className) throws JMSInvocationException {
        if (info.isConsole())
            return null;

        String code = null;
        if (info.isJava())
            code = "return _agent.getClassBytecode($1);";
        if (info.isDotNet())
            code = "return _agent.GetClassBytecode($1);";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { className }, 30000L);

        return (byte[]) JMSConsoleClient.invoke(info, jmi, true);
    }

    /**
     * Download the bytes of a resource from the agent.
     *
     * @param info the whom to talk to
     * @param resource name of the resource to retrieve
     * @return bytes of the resource
     * @throws JMSInvocationException when JMS cannot work
     */
    public byte[] getResourceBytes(IAgentInfo info, String resource) throws JMSInvocationException {
        if (info.isConsole())
            return null;

        String code = null;
        if (info.isJava())
            code = "return _agent.getResourceBytes($1);";
        if (info.isDotNet())
            code = "return _agent.GetResourceBytes($1);";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { resource }, 30000L);

        return (byte[]) JMSConsoleClient.invoke(info, jmi, true);
    }

    /**
     * Discover the hierarchy of a class.
     *
     * @param info the whom to talk to
     * @param cname fully qualified class name
     * @return ClassNode's for the levels of the hierarchy
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode[] getClassHierarchy(IAgentInfo info, String cname) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode[0];

        String code = null;
        if (info.isJava())
            code = "return _agent.getHotSwapper().getHierarchy($1);";
        if (info.isDotNet())
            code = "return _agent.GetHierarchy($1);";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { cname }, 10000L);

        return (ClassNode[]) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve tree of live instances a particular class has.
     *
     * @param info the whom to talk to
     * @param cname fully qualified class name
     * @return the tree nodes representing the instances
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getInstancesView(IAgentInfo info, String cname) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getInstancesView($1);", new Serializable[] { cname }, 10000L);

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve tracked objects.
     *
     * @param info the whom to talk to
     * @return object tree
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getTrackedObjects(IAgentInfo info) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getTrackedObjects();");
        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve object graph representation parented by the object represented by the arguments.
     *
     * @param info the whom to talk to
     * @param cname fully qualified class name
     * @param objId object identity hash code
     * @return the tree of the object graph
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getObjectGraph(IAgentInfo info, String cname, int objId) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getObjectGraph($1, $2);", // method
                new Serializable[] { cname, new Integer(objId) }, 10000L); // params

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve the root path representation of the object represented by the arguments.
     *
     * @param info the whom to talk to
     * @param cname fully qualified class name
     * @param objId object identity hash code
     * @return the tree of the object graph
     * @throws JMSInvocationException when JMS cannot work
     */
    public ClassNode getRootPath(IAgentInfo info, String cname, int objId) throws JMSInvocationException {
        if (info.isConsole())
            return new ClassNode();

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getRootPath($1, $2);", // method
                new Serializable[] { cname, new Integer(objId) }, 10000L); // params

        return (ClassNode) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Retrieve a remote file. An already existing local file is returned as is.
     *
     * @param info whose to load from
     * @param remote path to remote file
     * @param local desired location of file, null means a file of the same
     *            name in the temp dir
     * @return the downloaded local file
     * @throws JMSInvocationException for JMS communication problems
     * @throws IOException when data retrieved could not be written locally
     */
    public File getFile(IAgentInfo info, String remote, String local) throws JMSInvocationException, IOException {
        if (info.isConsole())
            return null;

        File rf = new File(remote);
        File lf = (local == null) ? new File(System.getProperty("java.io.tmpdir") + File.separator + rf.getName()) : new File(local);
        // An existing local file is returned without contacting the agent, even if the remote file
        // has changed. With a null local path, the name is taken from the last element of the
        // remote path and placed in the temp dir.
        if (lf.exists())
            return lf;

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.getFile($1);",
                new Serializable[] { remote }, 60000L);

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
     * Instruct the agent to make a sub jar of the supplied classes and their
     * dependencies.
     *
     * @param info whose to load from
     * @param cnames array of class names
     * @param maxDepth depth of buildpath search
     * @return the jar file downloaded to the local agent dir
     * @throws JMSInvocationException for JMS communication problems
     * @throws IOException when data retrieved could not be written locally
     */
    public File makeClassesJar(IAgentInfo info, String[] cnames, int maxDepth) throws JMSInvocationException, IOException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.makeJar($1, $2).getAbsolutePath();",
                new Serializable[] { cnames, Integer.valueOf(maxDepth) }, 60000L);

        String path = (String) JMSConsoleClient.invoke(info, jmi);

        // A random UUID name makes sure the existence shortcut in getFile never matches, so a
        // fresh jar is always downloaded.
        return getFile(info, path, getAgentDir() + File.separator + "__" + UUID.randomUUID() + ".jar");
    }

    /**
     * Fetch all the jar dependencies and local jars of the given classes.
     *
     * @param info the whom to ask
     * @param classNames the class names to find in the buildpath
     * @param maxDepth how deep to search recursively in the jars in the buildpath
     * @return the files that were downloaded to the local meachine
     * @throws JMSInvocationException for JMS communication problems
     * @throws IOException when data retrieved could not be written locally
     */
    public Set getClassesJars(IAgentInfo info, String[] classNames, int maxDepth) throws JMSInvocationException, IOException {
        Set ret = new HashSet();

        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.findClassesJars($1, $2);",
                new Serializable[] { classNames, Integer.valueOf(maxDepth) }, 60000L);

        Set jars = (Set) JMSConsoleClient.invoke(info, jmi);
        for (Iterator i = jars.iterator(); i.hasNext();) {
            String jar = (String) i.next();
            // Each jar is stored under its own file name in the agent dir. A jar already present
            // there under that name is reused instead of being fetched again.
            ret.add(getFile(info, jar, getAgentDir() + File.separator + new File(jar).getName()));
        }
        return ret;
    }

    /**
     * Creates a local JNDI context using the agent's JNDI factory and URL and
     * the agent class loader.
     *
     * @param info where to talk to
     * @param inMemory whether the agent class loader works in memory
     * @return a connection to the agent jndi root using the agent classloader
     * @throws JMSInvocationException for JMS communication problems
     * @throws NamingException when something went wrong during naming linking
     */
    public Context getLocalJNDIContext(IAgentInfo info, boolean inMemory) throws JMSInvocationException, NamingException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return JNDIUtils.getJNDIFactory();", new Serializable[] {});

        String initCtxFactory = (String) JMSConsoleClient.invoke(info, jmi);

        JMSMethodInvocation jmi2 = new JMSMethodInvocation("return JNDIUtils.getJNDIURL();", new Serializable[] {});

        String jndiUrl = (String) JMSConsoleClient.invoke(info, jmi2);

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, initCtxFactory);
        env.put(Context.PROVIDER_URL, jndiUrl);

        // The agent loader is the thread context class loader only while the context is created,
        // so the naming factory class can be resolved from the agent's classpath. The previous
        // loader is always restored, including when an exception is thrown.
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        ClassLoader next = getAgentClassLoader(info, inMemory);

        Thread.currentThread().setContextClassLoader(next);
        try {
            return new AgentContext(env, next);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    /**
     * Returns an object that can be used to access the agent-side naming context.
     *
     * @param info where to talk to
     * @param inMemory whether the agent class loader works in memory
     * @return a client connection to the agent's jndi root
     * @throws JMSInvocationException for JMS communication problems
     * @throws NamingException when something went wrong during naming linking
     */
    public Context getRemoteJNDIContext(IAgentInfo info, boolean inMemory) throws JMSInvocationException, NamingException {
        // The agent loader is set as the context loader so the returned wrapped context can be
        // resolved from agent classes. The previous loader is restored afterwards.
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getAgentClassLoader(info, inMemory));
        try {
            // the agent wraps the context for use on the client side
            JMSMethodInvocation jmi = new JMSMethodInvocation("return $a.wrap(JNDIUtils.getJNDIContext());");
            return (Context) JMSConsoleClient.invoke(info, jmi);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    /**
     * Obtains object in JNDI by name.
     *
     * @param info where to talk to
     * @param inMemory whether the agent class loader works in memory
     * @param name of binding
     * @return a client connection reference to the agent binding
     * @throws JMSInvocationException for JMS communication problems
     * @throws NamingException when something went wrong during naming linking
     */
    public Object getJNDIBinding(IAgentInfo info, boolean inMemory, String name) throws JMSInvocationException, NamingException {
        // The binding is returned through the agent loader for the same reason as in
        // getRemoteJNDIContext. The caller's context loader is restored even on failure.
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getAgentClassLoader(info, inMemory));
        try {
            // the agent wraps the binding for use on the client side
            JMSMethodInvocation jmi = new JMSMethodInvocation("return $a.wrap(JNDIUtils.getJNDIBinding($1));", new Serializable[] { name });

            return JMSConsoleClient.invoke(info, jmi);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    /**
     * Ask agent for managed connection details.
     *
     * @param info where to talk to
     * @return set of connection details
     * @throws JMSInvocationException for JMS communication problems
     */
    public Set getJDBCConnections(IAgentInfo info) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return ConnectionDispatcher.getJDBCConnectionInfos();", new Serializable[] {});

        return (Set) JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Search for the usages of a method, as found by the agent.
     *
     * @param info where to talk to
     * @param className of class
     * @param method to find
     * @param signature of method
     * @return sorted set of the found usages
     * @throws JMSInvocationException for JMS communication problems
     */
    public Set findUsages(IAgentInfo info, String className, String method, String signature) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return _agent.findUsages($1, $2, $3);", new Serializable[] { className, method, signature }, 60000L);

        return new TreeSet((Set) JMSConsoleClient.invoke(info, jmi));
    }

    /**
     * Find all methods called by the supplied method.
     *
     * @param info where to talk to
     * @param className of class
     * @param method to find
     * @param signature of method
     * @return sorted set of the callees of the supplied method
     * @throws JMSInvocationException for JMS communication problems
     */
    public Set findCallees(IAgentInfo info, String className, String method, String signature) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("return ClassUtils.findCallees($1, $2, $3);", new Serializable[] { className, method, signature }, 60000L);

        return new TreeSet((Set) JMSConsoleClient.invoke(info, jmi));
    }

    /**
     * Commits these rules in the agent.
     *
     * @param info where to talk to
     * @param xml the rules
     * @throws JMSInvocationException for JMS communication problems
     */
    public void commitRules(IAgentInfo info, String xml) throws JMSInvocationException {
        JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.commitRules($1);", new Serializable[] { xml });

        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Asks agent to set its logger to this level
     *
     * @param info where to talk to
     * @param logger to set the level of
     * @param level to set the logger at
     * @throws JMSInvocationException
     */
    public void setLogLevel(IAgentInfo info, String logger, int level) throws JMSInvocationException {
        String code = null;
        Serializable[] args = null;
        // The argument positions move: with a logger name, the level is $2; without one, the root
        // logger is used and the level is $1.
        if (logger != null) {
            if (info.isJava())
                code = "Log.getLogger($1).setLevel($2);";
            if (info.isDotNet())
                code = "Log.GetLogger($1).Level = (LogLevel) $2;";
            args = new Serializable[] { logger, new Integer(level) };
        } else {
            if (info.isJava())
                code = "Log.getLogger().setLevel($1);";
            if (info.isDotNet())
                code = "Log.GetLogger().Level = (LogLevel) $1;";
            args = new Serializable[] { new Integer(level) };
        }

        JMSMethodInvocation jmi = new JMSMethodInvocation(code, args);

        JMSConsoleClient.invoke(info, jmi);
    }

    /**
     * Starts a service on the remote agent.
     *
     * @param info where to talk to
     * @return boolean is started
     * @throws JMSInvocationException
     */
    public boolean startService(IAgentInfo info) throws JMSInvocationException {
        String code = null;
        if (info.isJava())
            code = "return _agent.startService();";
        if (info.isDotNet())
            code = "return _agent.StartService();";

        JMSMethodInvocation jmi = new JMSMethodInvocation(code);

        // The agent's reply is unboxed, so it must be a Boolean.
        return ((Boolean) JMSConsoleClient.invoke(info, jmi)).booleanValue();
    }

    /**
     * Decompile a jar file class.
     *
     * @param archive where to load class from
     * @param className to load
     * @return string output
     */
    private String decompile(File archive, String className) {
        Decompiler dc = new Decompiler();
        dc.setClassPath(new String[] { archive.getAbsolutePath() });
        dc.setOption("pretty", "yes");
        dc.setOption("verify", "no");

        StringWriter dco = new StringWriter();
        StringWriter dce = new StringWriter();
        dc.setErr(new PrintWriter(dce));

        boolean success;
        try {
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

        String out = dco.toString();
        String err = dce.toString();

        // eliminate jode banner
        int bannerEnd = out.indexOf("*/") + 2;
        return success ? out.substring(bannerEnd > 1 ? bannerEnd : 0) : err;
    }

    /**
     * Returns the location of the agent jar usually.
     *
     * @return local file system location
     */
    private String getAgentDir() {
        // The class file's own resource URL is used to find the jar this class was loaded from.
        String classFile = "/" + getClass().getName().replace('.', '/') + ".class";
        String jarUrl = getClass().getResource(classFile).getFile();

        // strip off the file prefix from the url path
        // of the jar where this class exists, return jar's parent dir
        if (jarUrl.length() > "file:".length() && jarUrl.indexOf('!') != -1) {
            String tmp = jarUrl.substring("file:".length(), jarUrl.indexOf('!'));
            // Escapes such as %20 for a space are decoded so the File check can find the jar.
            try {
                String path = new URI(tmp).getPath();
                if (path != null)
                    tmp = path;
            } catch (URISyntaxException e) {
                // keep the path as it is
            }
            // An encoded colon ("%3a") in the jar path is decoded so the File check can find the
            // jar.
            if (null != tmp && tmp.indexOf("%3a") != -1)
                tmp = tmp.replaceAll("%3a", ":");
            File jarFile = new File(tmp);
            if (jarFile.exists()) {
                return jarFile.getParent();
            }
        }
        return System.getProperty("user.dir");
    }
}
