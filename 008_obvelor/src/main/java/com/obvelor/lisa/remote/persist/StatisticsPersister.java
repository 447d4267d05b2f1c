/*
 * Writes per-agent statistics frames to the LISA_STATISTICS table and deletes rows older than a
 * given age. The list method binds each frame to one reused insert statement, sends all of them as
 * a single batch and commits once, rolling back if an SQL step fails. Both entry points are static
 * synchronized on the class, so an insert batch and a cleanup never run at the same time in this
 * process. Failures are logged and swallowed, and callers never receive an exception.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StatisticsPersister
{
	private static final Log s_logger = Log.getLogger(StatisticsPersister.class.getName());
	private static final String STATS_INSERT = "insert into LISA_STATISTICS " +
	    "(AGENT_ID, TIME, CPU, HEAP, NON_HEAP, IO_IN, IO_OUT, GC_COUNT, GC_TIME) " +
	    "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * The cutoff bound to this statement is in System.currentTimeMillis units, so TIME is compared
	 * as epoch milliseconds.
	 */
	private static final String STATS_DELETE = "delete from LISA_STATISTICS where TIME < ?";
	
	//This method takes a List of StatsFrame's and saves them to the DB in one batch.
	static synchronized void persistStatistics(List stats)
	{
		Connection c = null;
		try 
		{
			s_logger.dev("Persisting " + stats.size() + " statistics frames...");
			try {
				c = PersistManager.getSafeConnection();
			    // Autocommit is turned off so that every frame in the batch commits or rolls back
			    // together.
			    c.setAutoCommit(false);
			} catch (SQLException e) {
				s_logger.error("getConnection", e);
			    // Returns without writing anything. The finally block still passes any connection
			    // already obtained to PersistManager.close.
			    return;
			}
			
			// Collects frames as they are bound, so a failure can log which frames were in the
			// attempt. With an empty list the batch is empty and the commit writes nothing.
			List debugList = new ArrayList();
			PreparedStatement ps=null;
			try
			{
				ps = c.prepareStatement(STATS_INSERT);
				Iterator i = stats.iterator();
				while (i.hasNext())
				{
					StatsFrame frame = (StatsFrame) i.next();
					debugList.add(frame);
					persistStatistics(ps, frame);
				}
				ps.executeBatch();
				ps.close();
				c.commit();
				
			} 
			catch (SQLException e)
			{
				if ( ps != null )
				{
					try { ps.close(); } catch (SQLException ee) {}
				}
				s_logger.error("persistStatistics", e);
				s_logger.error("stats: " + debugList);
				s_logger.error("agent infos: " + AgentClient.getInstance().getPersistedAgentInfos(null));
				// If rollback itself throws, the outer catch logs the exception, and the
				// connection is still closed in finally.
				c.rollback();
				
			}
		} catch (Exception e){
			// Any exception other than SQLException ends up here, such as a ClassCastException
			// from a list element that is not a StatsFrame.
			s_logger.error("persistStatistics", e);
		} finally {
			PersistManager.close(c);
		}
    }
	
	/**
	 * Deletes rows whose TIME is earlier than now minus millis and returns the count, or 0 if
	 * anything fails. For example, now 1,000,000 and millis 60,000 give a cutoff of 940,000.
	 */
	static synchronized int clearStatisticsOlderThan(long millis)
    {
        int rows = 0;
        Connection conn=null;
        PreparedStatement stmt=null;
        try {
            conn = PersistManager.getSafeConnection();
            long now = System.currentTimeMillis();
            stmt = conn.prepareStatement(STATS_DELETE);
            stmt.setLong(1, now-millis);
            s_logger.dev("StatisticsPersister data delete older than  " + millis + " millis - executing");
            rows = stmt.executeUpdate();
            s_logger.dev("StatisticsPersister data delete older than " + millis + " millis - done");
        } catch (SQLException e) {
            s_logger.error("StatisticsPersister.clearTransactionsOlderThan", e);
        } catch (Exception e) {
            s_logger.error("StatisticsPersisterr.clearTransactionsOlderThan", e);
        } finally {
            if ( stmt != null )
            {
                try { stmt.close(); } catch (SQLException e) {}
            }
            PersistManager.close(conn);
        }
        return rows;
    }
	
	/**
	 * Binds the nine placeholders in the exact column order of STATS_INSERT, from AGENT_ID at 1 to
	 * GC_TIME at 9, then queues the row. Nothing is sent to the database until the caller runs
	 * executeBatch.
	 */
	private static void persistStatistics(PreparedStatement ps, StatsFrame frame) throws SQLException
	{
		// The guard avoids building the frame string when debug logging is off.
		if ( s_logger.isDebugEnabled() )
		{
			s_logger.debug("Adding StatsFrame to batch " + frame.toString());
		}
		int cnt = 1;
		ps.setLong(cnt++, frame.getAgentId());
		ps.setLong(cnt++, frame.getTime());
		ps.setLong(cnt++, frame.getCpuUsage());
		ps.setLong(cnt++, frame.getHeapUsage());
		ps.setLong(cnt++, frame.getNonHeapUsage());
		ps.setLong(cnt++, frame.getIoIn());
		ps.setLong(cnt++, frame.getIoOut());
		ps.setLong(cnt++, frame.getGcCount());
		ps.setLong(cnt, frame.getGcTime());
		ps.addBatch();
    }
	
}
