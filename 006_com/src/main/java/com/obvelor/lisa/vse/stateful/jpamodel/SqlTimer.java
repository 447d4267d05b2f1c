package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;

import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

/**
 * Keeps track of how much time is spent executing SQL queries. Counts statements by kind in the
 * static sqlCounts field, exposed through {@link #sqlStats()}.
 * Also logs any particularly long queries and (if an option is set), the thread that triggered a query.
 * <br><br>
 * Controlled by system properties:
 * <ul>
 * <li>lisa.eclipselink.dumpThreadOnSql:  logs a stack trace with any queries logged</li>
 * <li>lisa.eclipselink.query.warn.threshold:  time in ms after which a query is considered slow</li>
 * </ul>
 * 
 */
@NonNls
public class SqlTimer implements SessionCustomizer
{
  private static final Log log = LogFactory.getLog(SqlTimer.class.getName());
  private static AtomicLong numQueries = new AtomicLong();
  /**
   * The threshold is parsed once at class load; a non-numeric property makes class initialization
   * fail.
   */
  public static final int QUERY_THRESHOLD_MILLIS = Integer.valueOf(System.getProperty("lisa.eclipselink.query.warn.threshold", "100"));
  private static Map<String, AtomicLong> sqlCounts = new ConcurrentHashMap<String, AtomicLong>();
  private static boolean threadDumpOnSql = Boolean.getBoolean("lisa.eclipselink.dumpThreadOnSql");
  static {
    // Every key classify can produce is created here, so the get calls there never return null.
    sqlCounts.put("SELECT", new AtomicLong());
    sqlCounts.put("INSERT", new AtomicLong());
    sqlCounts.put("UPDATE", new AtomicLong());
    sqlCounts.put("DELETE", new AtomicLong());
    sqlCounts.put("OTHER", new AtomicLong());
  }
  
  public void customize(Session session) throws Exception
  {
    
    session.getEventManager().addListener(new QueryListener());
    // pre-allocate sequence numbers in larger blocks
    session.getProject().getLogin().getDefaultSequence().setPreallocationSize(250);
  }
  
  @NonNls
  private class QueryListener extends SessionEventAdapter
  {
    /**
     * The stack pairs nested pre/post events for SELECTs. One listener is shared by all threads,
     * so each thread keeps its own stack of start times.
     */
    private final ThreadLocal<Stack<Long>> threadStacks = ThreadLocal.withInitial(Stack::new);
  
    public synchronized void preExecuteQuery(SessionEvent event)
    {
      String sql = event.getQuery().getSQLString();
      classify(sql);
      if (sql!=null)
      {
        if (log.isDebugEnabled())
        {
          if (threadDumpOnSql)
            log.debug("About to send to db : "+sql, new Exception());
          else 
            log.debug("About to send to db : "+sql);
        }
        // Only SELECTs are timed; other statements are counted but never pushed, so post events
        // for them must not pop.
        if (sql.startsWith("SELECT")) {
          numQueries.incrementAndGet();
          threadStacks.get().push(System.nanoTime());
        }
      }
    }
    
    public synchronized void postExecuteQuery(SessionEvent event)
    {
      String sql = event.getQuery().getSQLString();
      Stack<Long> stack = threadStacks.get();
      if (! stack.isEmpty() && sql!=null && sql.startsWith("SELECT"))
      {
        long nowNano = System.nanoTime();
        // Converts nanoseconds to milliseconds by integer division. For example, 150,000,000 ns
        // gives 150 ms.
        long tookMs = (nowNano - stack.pop()) / (1000 * 1000);
        if (log.isDebugEnabled())
          log.debug("Exec time " + tookMs + "ms : '" + sql+"' nest level "+stack.size());
        // Slow-query warnings are held back for the first 20 SELECTs.
        if (tookMs > QUERY_THRESHOLD_MILLIS && numQueries.get() > 20) 
        {
          log.warn("SQL query took a long time ("+tookMs + " ms) : " + sql);
        }
      }
    }
    
    private void classify(String sql)
    {
      if (sql != null)
      {
        // The match is case sensitive, so a lowercase "select" is counted as OTHER.
        String firstWord = sql.trim().split("\\s")[0]; // leading SQL keyword
        if (! "SELECT".equals(firstWord) && ! "INSERT".equals(firstWord) && ! "DELETE".equals(firstWord) && ! "UPDATE".equals(firstWord))
          sqlCounts.get("OTHER").incrementAndGet();
        else
          sqlCounts.get(firstWord).incrementAndGet();
      }       
    }
  }

  /**
   * Returns a sorted point-in-time copy; the counters can move while it is being built.
   */
  public static Map<String, Long> sqlStats()
  {
    Map<String,Long> map = new TreeMap<String,Long>();
    for (Map.Entry<String, AtomicLong> e : sqlCounts.entrySet())
    {
      map.put(e.getKey(),  new Long(e.getValue().longValue()));
    }
    return map;
  }
}
