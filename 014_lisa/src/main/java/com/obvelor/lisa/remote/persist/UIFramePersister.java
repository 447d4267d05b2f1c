package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.capture.UIScreenStream;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

public class UIFramePersister {

    private static final String STREAM_INSERT =
        "insert into LISA_UI_STREAM (STREAM_ID, DATA0, DATA1) values (?, ?, ?)";

    private static final String FRAME_INSERT =
        "insert into LISA_UI_FRAME (FRAME_ID, AGENT_ID, SESSION_ID, ANCHOR_FRAME_ID, STREAM_ID, " +
        "CLIENT_TIME, SERVER_TIME, URL, EVENT_TYPE, FRAME_PATH, XPATH, VALUE, WIDTH, HEIGHT) values " +
        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    static synchronized void persistUIFrames(Collection uiFrames, UIScreenStream stream) {
        try {
            Log.getLogger().debug("Persisting " + uiFrames.size() + " ui frames...");
            Connection c;
            try {
                c = PersistManager.getSafeConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                Log.getLogger().error("getConnection", e);
                return;
            }
            try {
                PreparedStatement ps = c.prepareStatement(STREAM_INSERT);
                ps.setString(1, stream.getStreamId());
                ps.setBytes(2, stream.getVideo());
                ps.setBytes(3, stream.getHierarchy());
                ps.executeUpdate();
                ps.close();

                PreparedStatement ps2 = c.prepareStatement(FRAME_INSERT);
                for (Iterator i = uiFrames.iterator(); i.hasNext();) {
                    UIFrame frame = (UIFrame) i.next();
                    int cnt = 1;
                    ps2.setString(cnt++, frame.getFrameId());
                    ps2.setLong(cnt++, frame.getAgentId());
                    ps2.setString(cnt++, StringUtils.truncate(frame.getSessionId(), 128));
                    ps2.setString(cnt++, frame.getAnchorFrameId());
                    ps2.setString(cnt++, stream.getStreamId());
                    ps2.setLong(cnt++, frame.getClientTime());
                    ps2.setLong(cnt++, frame.getServerTime());
                    ps2.setString(cnt++, StringUtils.truncate(frame.getUrl(), 256));
                    ps2.setString(cnt++, StringUtils.truncate(frame.getEvtType(), 32));
                    ps2.setString(cnt++, StringUtils.truncate(frame.getFramePath(), 128));
                    ps2.setString(cnt++, StringUtils.truncate(frame.getXPath(), 1024));
                    ps2.setString(cnt++, StringUtils.truncate(frame.getValue(), 1024));
                    ps2.setInt(cnt++, frame.getWidth());
                    ps2.setInt(cnt, frame.getHeight());
                    ps2.addBatch();
                }
                ps2.executeBatch();
                ps2.close();
                c.commit();
            } catch (SQLException e) {
                Log.getLogger().error("persistUIFrames", e);
                c.rollback();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.getLogger().error("persistUIFrames", e);
        }
    }
}
