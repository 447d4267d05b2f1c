package com.obvelor.lisa.remote.stats;

import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Number of persisted transaction frames per agent, rebuilt from the database.
 */
public class TransactionStats {
    private static final String COUNT_FRAMES = "select AGENT_ID, count(*) from LISA_TRANSACTION_FRAME group by AGENT_ID";

    private static final Map s_frameCounts = new HashMap();

    public static void recomputeFrameStatistics() {
        Map counts = new HashMap();
        try {
            Connection c = PersistManager.getSafeConnection();
            try {
                PreparedStatement ps = c.prepareStatement(COUNT_FRAMES);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    counts.put(Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)));
                }
                rs.close();
                ps.close();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.getLogger().error("recomputeFrameStatistics", e);
            return;
        }
        synchronized (s_frameCounts) {
            s_frameCounts.clear();
            s_frameCounts.putAll(counts);
        }
    }

    public static long getFrameCount(long agentId) {
        synchronized (s_frameCounts) {
            Long n = (Long) s_frameCounts.get(Long.valueOf(agentId));
            return n != null ? n.longValue() : 0L;
        }
    }
}
