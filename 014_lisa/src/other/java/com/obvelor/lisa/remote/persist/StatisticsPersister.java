/*
 * Stores per-agent statistics frames in LISA_STATISTICS and deletes rows older than a given age.
 * The list method opens one connection with auto-commit off, the private method binds and batches
 * each frame, and the batch runs once before a single commit, or a rollback on SQLException. The
 * age cleanup computes a cutoff and deletes in one statement.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class StatisticsPersister {
  private static final Log s_logger = Log.getLogger(StatisticsPersister.class.getName());
  private static final String STATS_INSERT =
      "insert into LISA_STATISTICS (AGENT_ID, TIME, CPU, HEAP, NON_HEAP, " +
      "IO_IN, IO_OUT, GC_COUNT, GC_TIME) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String STATS_DELETE = "delete from LISA_STATISTICS where TIME < ?";

  /**
   * All frames go into one batch and one transaction, so a failed batch stores none of them.
   */
  static void persistStatistics(List stats) {
    try {
      s_logger.dev("Persisting " + stats.size() + " statistics frames...");
      Connection c;
      try {
        c = PersistManager.getSafeConnection();
        c.setAutoCommit(false);
      } catch (SQLException e) {
        s_logger.error("getConnection", e);
        return;
      }
      try {
        PreparedStatement ps = c.prepareStatement(STATS_INSERT);
        for (Iterator i = stats.iterator(); i.hasNext();) {
          StatsFrame frame = (StatsFrame) i.next();
          persistStatistics(ps, frame);
        }
        ps.executeBatch();
        c.commit();
      } catch (SQLException e) {
        s_logger.error("persistStatistics", e);
        // Only SQLException is rolled back. Other errors, and failures in rollback or close, are
        // logged by the outer catch.
        c.rollback();
      } finally {
        c.close();
      }
    } catch (Exception e) {
      s_logger.error("persistStatistics", e);
    }
  }

  static int clearStatisticsOlderThan(long millis) {
    int rows = 0;
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = PersistManager.getSafeConnection();
      long now = System.currentTimeMillis();
      stmt = conn.prepareStatement(STATS_DELETE);
      // The cutoff is now minus the age. For example, now=1,000,000 and millis=600,000 delete rows
      // with TIME < 400,000, so TIME must hold epoch milliseconds for this to mean age.
      stmt.setLong(1, (now-millis));
      s_logger.dev("StatisticsPersister data delete older than  " + millis + " millis - executing");
      rows = stmt.executeUpdate();
      s_logger.dev("StatisticsPersister data delete older than " + millis + " millis - done");
    } catch (SQLException e) {
      s_logger.error("StatisticsPersister.clearTransactionsOlderThan", e);
    } catch (Exception e) {
      s_logger.error("StatisticsPersisterr.clearTransactionsOlderThan", e);
    } finally {

      // Close connex
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
        }
      }
      // close connex
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
        }
      }
    }
    // Returns the number of deleted rows, or 0 when any exception is logged.
    return rows;
  }

  /**
   * The nine values are bound in the column order of STATS_INSERT.
   */
  private static void persistStatistics(PreparedStatement ps, StatsFrame frame) throws SQLException {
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
