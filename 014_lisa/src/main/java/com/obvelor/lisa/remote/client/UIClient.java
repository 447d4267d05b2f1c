/*
 * Loads recorded UI frames of one agent session from the LISA_UI_FRAME table. When video is asked
 * for, it also reads the matching LISA_UI_STREAM rows and lets each stream decompress its data
 * into the loaded frames. encode then scales all frames to the last frame's size and writes them
 * to a .mov file through UIEncoder. Both queries share one connection taken from PersistManager,
 * which is closed in a finally block.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.capture.UIEncoder;
import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.capture.UIScreenStream;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UIClient {
	
	/**
	 * Configured timeout in milliseconds, 60000 unless the rule is set. setQueryTimeout divides it
	 * by 1000 because JDBC takes seconds, so 60000 becomes 60.
	 */
	private static int TX_QUERY_TIMEOUT = Rules.getInt("TRANSACTION_QUERY_TIMEOUT", 60000);
	
	UIClient() {
		
	}

	/**
	 * Fetches the frames of the transaction's agent and session with no time bounds, since both
	 * dates are passed as null.
	 */
	public List getUIFrames(TransactionFrame frame, boolean video) throws SQLException {
		return getUIFrames(frame.getAgentGuid(), frame.getSessionId(), null, null, video);
	}
	
	/**
	 * Both time bounds are exclusive. A null from becomes 0 and a null to becomes Long.MAX_VALUE,
	 * so the query returns only rows whose CLIENT_TIME lies strictly between them, ordered by
	 * time.
	 */
	public List getUIFrames(long agentId, String sessionId, Date from, Date to, boolean video) throws SQLException {
		List uiFrames = new ArrayList();
		Connection c = PersistManager.getSafeConnection();
		try {
			String query1 = "select * from LISA_UI_FRAME where AGENT_ID = ? and SESSION_ID = ? and CLIENT_TIME > ? and CLIENT_TIME < ? order by CLIENT_TIME";
			PreparedStatement ps1 = c.prepareStatement(query1);
			setQueryTimeout(ps1);
			ps1.setLong(1, agentId);
			ps1.setString(2, sessionId);
			ps1.setLong(3, from != null ? from.getTime() : 0);
			ps1.setLong(4, to != null ? to.getTime() : Long.MAX_VALUE);
			ResultSet rs1 = ps1.executeQuery();
			// Collects the distinct stream ids of the loaded frames, so the stream query fetches
			// each stream once.
			Set streamIds = new HashSet();
			while (rs1.next()) {
				UIFrame frame = new UIFrame();
				frame.setFrameId(rs1.getString("FRAME_ID"));
				frame.setAgentId(rs1.getLong("AGENT_ID"));
				frame.setAnchorFrameId(rs1.getString("ANCHOR_FRAME_ID"));
				frame.setStreamId(rs1.getString("STREAM_ID"));
				frame.setClientTime(rs1.getLong("CLIENT_TIME"));
				frame.setServerTime(rs1.getLong("SERVER_TIME"));
				frame.setUrl(rs1.getString("URL"));
				frame.setEvtType(rs1.getString("EVENT_TYPE"));
				frame.setFramePath(rs1.getString("FRAME_PATH"));
				frame.setXPath(rs1.getString("XPATH"));
				frame.setValue(rs1.getString("VALUE"));
				frame.setWidth(rs1.getInt("WIDTH"));
				frame.setHeight(rs1.getInt("HEIGHT"));
				streamIds.add(frame.getStreamId());
				uiFrames.add(frame);
			}
			rs1.close();
			ps1.close();
			// The stream query runs only when video is asked for and at least one frame was found,
			// since an empty IN list is not valid SQL.
			if (video && uiFrames.size() > 0) {
				StringBuffer streamClause = new StringBuffer();
				for (Iterator i = streamIds.iterator(); i.hasNext();) {
					i.next();
					// Adds one placeholder per distinct stream id, with commas only between them;
					// for example, three ids give "?,?,?".
					streamClause.append("?").append(i.hasNext() ? "," : "");
				}
				String query2 = MessageFormat.format("select * from LISA_UI_STREAM where STREAM_ID in ({0})", streamClause);
				PreparedStatement ps2 = c.prepareStatement(query2);
				setQueryTimeout(ps2);
				// bind the stream ids in the same order as the placeholders
				int index = 1;
				for (Iterator i = streamIds.iterator(); i.hasNext();) {
					ps2.setString(index++, String.valueOf(i.next()));
				}
				ResultSet rs2 = ps2.executeQuery();
				while (rs2.next()) {
					UIScreenStream s = new UIScreenStream();
					s.setStreamId(rs2.getString("STREAM_ID"));
					s.setVideo(rs2.getBytes("DATA0"));
					s.setHierarchy(rs2.getBytes("DATA1"));
					// Each stream is handed the whole frame list, and decompress decides which
					// frames it fills.
					s.decompress(uiFrames);
				}
				rs2.close();
				ps2.close();
			}
		} finally {
			c.close();
		}
		return uiFrames;
	}
	
	/**
	 * Returns null for an empty list, or when encoding throws an IOException, which is logged.
	 * Otherwise it returns "file:" followed by the movie's absolute path.
	 */
	public String encode(List uiFrames) {
		if (uiFrames.size() > 0) {
			try {
				// The last frame sets the target size for every frame. The first and last frame
				// ids together name the output file, which is created relative to the working
				// directory.
				UIFrame first = (UIFrame) uiFrames.get(0), last = (UIFrame) uiFrames.get(uiFrames.size() - 1);
				for (Iterator i = uiFrames.iterator(); i.hasNext();) {
					UIFrame frame = (UIFrame) i.next();
					frame.resize(last.getWidth(), last.getHeight());
				}
				UIEncoder encoder = new UIEncoder();
				File movie = new File(first.getFrameId() + last.getFrameId() + ".mov");
				encoder.encode(last.getWidth(), last.getHeight(), 1, uiFrames, movie.getAbsolutePath());
				return "file:" + movie.getAbsolutePath();
			} catch(IOException e) {
				Log.getLogger().error("Unable to encode movie", e);
			}
		}
		return null;
	}
	
	/**
	 * If the driver rejects the timeout, the statement runs without one and the query still goes
	 * ahead.
	 */
	private void setQueryTimeout(Statement s) {
		try{
			s.setQueryTimeout(TX_QUERY_TIMEOUT / 1000);
		}catch(SQLException ex){
		}
	}
	
	
	
	/**
	 * Marks the process as the broker, loads one session's frames with video from the epoch to
	 * now, and encodes them.
	 */
	public static void main(String[] args) throws Exception {
		JMSConnectionConstants.setBrokerProcess();
		List uiFrames = new UIClient().getUIFrames(3712, "CDCB85202B186843C8098B79EFFC706F", new Date(0), new Date(), true);
		new UIClient().encode(uiFrames);
	}
	
	
	
}
