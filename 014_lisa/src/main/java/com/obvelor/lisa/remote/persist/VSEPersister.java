package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class VSEPersister {

    private static final String FRAME_INSERT =
        "insert into LISA_VSE_FRAME (FRAME_ID, AGENT_ID, SRC_ID, SESSION_ID, THREAD_NAME, " +
        "CLASSNAME, METHOD, TIME, CLOCK_DURATION, FLAGS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String FRAME_DATA_INSERT =
        "insert into VSE_FRAME_DATA (FRAME_ID, TYPE, ORDINAL, DATA) values (?, ?, ?, ?)";

    static synchronized void persistVSEFrames(List frames) {
        try {
            Connection c;
            try {
                c = PersistManager.getSafeConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                Log.getLogger().error("getConnection", e);
                return;
            }
            try {
                PreparedStatement ps = c.prepareStatement(FRAME_INSERT);
                PreparedStatement ps2 = c.prepareStatement(FRAME_DATA_INSERT);
                for (Iterator i = frames.iterator(); i.hasNext();) {
                    VSEFrame frame = (VSEFrame) i.next();
                    int cnt = 1;
                    ps.setString(cnt++, frame.getFrameId());
                    ps.setLong(cnt++, frame.getAgentGuid());
                    ps.setString(cnt++, frame.getSourceId());
                    ps.setString(cnt++, StringUtils.truncate(frame.getSessionId(), 128));
                    ps.setString(cnt++, StringUtils.truncate(frame.getThreadName(), 256));
                    ps.setString(cnt++, StringUtils.truncate(frame.getClassName(), 128));
                    ps.setString(cnt++, StringUtils.truncate(frame.getMethod(), 128));
                    ps.setLong(cnt++, frame.getTime());
                    ps.setLong(cnt++, frame.getClockDuration());
                    ps.setInt(cnt, frame.isValidating() ? 1 : 0);
                    ps.addBatch();

                    // data types: 1 and 2 are the two argument lists, 3 the result, 4 the state
                    addData(ps2, frame.getFrameId(), 1, frame.getArgumentsXML());
                    addData(ps2, frame.getFrameId(), 2, frame.getArgumentsXML2());
                    addData(ps2, frame.getFrameId(), 3, 0, frame.getResultXML());
                    addData(ps2, frame.getFrameId(), 4, 0, frame.getState());
                }
                ps.executeBatch();
                ps2.executeBatch();
                c.commit();
            } catch (SQLException e) {
                Log.getLogger().error("persistVSEFrames", e);
                c.rollback();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.getLogger().error("persistVSEFrames", e);
        }
    }

    private static void addData(PreparedStatement ps, String frameId, int type, String[] data) throws SQLException {
        for (int i = 0; data != null && i < data.length; i++) {
            addData(ps, frameId, type, i, data[i]);
        }
    }

    private static void addData(PreparedStatement ps, String frameId, int type, int ordinal, String data) throws SQLException {
        if (data != null) {
            ps.setString(1, frameId);
            ps.setInt(2, type);
            ps.setInt(3, ordinal);
            ps.setString(4, data);
            ps.addBatch();
        }
    }
}
