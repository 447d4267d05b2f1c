package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transaction queries on the v1 schema, where the frame flags are a bit mask in the FLAGS column.
 */
public class TransactionLoader {

	private static final Log s_logger = Log.getLogger(TransactionLoader.class.getName());

	private static final String FILLED = "select ltf.*, lfd.STATE, lfd.REQUEST, lfd.RESPONSE, lfd.CDATA from LISA_TRANSACTION_FRAME ltf "
			+ "left outer join LISA_FRAME_DATA lfd on ltf.FRAME_ID = lfd.FRAME_ID ";

	private static final String WHOLE_TRANSACTIONS = "inner join LISA_TRANSACTION_FRAME ltf2 on ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";

	// Statement currently executing, so that it can be cancelled
	private static Statement s_currentStatement;

	// Statements still executing, so that another one can become current when one finishes
	private static final Set<Statement> s_runningStatements = new LinkedHashSet<Statement>();

	public static List<TransactionFrame> getCustomTransactions(String query) throws SQLException {
		return query(query, new ArrayList<Object>(), 10000, 0, null, false, query.toLowerCase().contains("lisa_frame_data"));
	}

	public static List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long[] agentIds, int category, String clazz, String method,
			String sessionId, String[] frameId, long minDuration, String localIP, int localPort, String remoteIP, int remotePort,
			boolean wantFilledRequestResponse, boolean rootsOnly, TransactionsClient.QueryCallback callback) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder(wantFilledRequestResponse ? FILLED : "select ltf.* from LISA_TRANSACTION_FRAME ltf ");
		where(query, params, from, to, null, category, clazz, method, sessionId, minDuration, null, localIP, remoteIP);
		if (agentIds != null && agentIds.length > 0) {
			query.append("and ltf.AGENT_ID in (");
			for (int i = 0; i < agentIds.length; i++) {
				query.append(i > 0 ? ",?" : "?");
				params.add(Long.valueOf(agentIds[i]));
			}
			query.append(") ");
		}
		if (localPort != 0) {
			query.append("and ltf.LOCAL_PORT = ? ");
			params.add(Integer.valueOf(localPort));
		}
		if (remotePort != 0) {
			query.append("and ltf.REMOTE_PORT = ? ");
			params.add(Integer.valueOf(remotePort));
		}
		if (frameId != null && frameId.length > 0) {
			query.append("and ltf.FRAME_ID in (");
			for (int i = 0; i < frameId.length; i++) {
				query.append(i > 0 ? ",?" : "?");
				params.add(frameId[i]);
			}
			query.append(") ");
		}
		query.append("order by ltf.TIME desc, ltf.ORDINAL desc");
		return query(query.toString(), params, limit, offset, callback, rootsOnly, wantFilledRequestResponse);
	}

	/**
	 * Adds to resultList the ids of the matching transactions, skipping the first offset ones and
	 * stopping at limit ids or after maxRowRead rows, and returns the number of ids added.
	 */
	public static int getTransactionIds(List<String> resultList, int offset, int limit, Date from, Date to, String agentName, int category, String clazz,
			String method, String sessionId, long minDuration, String transactionId, String localIP, String remoteIP, Map tags, boolean sortAscending,
			int maxRowRead) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder("select ltf.TRANSACTION_ID from LISA_TRANSACTION_FRAME ltf ");
		where(query, params, from, to, agentName, category, clazz, method, sessionId, minDuration, transactionId, localIP, remoteIP);
		query.append(sortAscending ? "order by ltf.TIME, ltf.ORDINAL" : "order by ltf.TIME desc, ltf.ORDINAL desc");

		Set<String> ids = new LinkedHashSet<String>();
		Connection c = PersistManager.getSafeConnection();
		try {
			PreparedStatement ps = prepare(c, query.toString(), params);
			if (maxRowRead > 0) {
				ps.setMaxRows(maxRowRead);
			}
			try {
				ResultSet rs = execute(ps);
				while (rs.next() && (limit <= 0 || ids.size() < offset + limit)) {
					ids.add(rs.getString(1));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			c.close();
		}
		int added = 0;
		int index = 0;
		for (String id : ids) {
			if (index++ >= offset) {
				resultList.add(id);
				added++;
			}
		}
		return added;
	}

	public static int getTransactionCount(Date from, Date to, String agentName, int category, String clazz, String method, String sessionId,
			long minDuration, String localIP, String remoteIP, Map tags) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder("select count(distinct ltf.TRANSACTION_ID) from LISA_TRANSACTION_FRAME ltf ");
		where(query, params, from, to, agentName, category, clazz, method, sessionId, minDuration, null, localIP, remoteIP);
		Connection c = PersistManager.getSafeConnection();
		try {
			PreparedStatement ps = prepare(c, query.toString(), params);
			try {
				ResultSet rs = execute(ps);
				int count = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				return count;
			} finally {
				ps.close();
			}
		} finally {
			c.close();
		}
	}

	public static List<TransactionFrame> getConversationTrees(String sessionId) throws SQLException {
		List<String> frameIds = new ArrayList<String>();
		List<TransactionFrame> roots = getTransactions(0, 0, null, null, null, -1, null, null, sessionId, null, 0, null, 0, null, 0, false, false, null);
		for (TransactionFrame root : roots) {
			if (root.getCategory() == TransactionFrame.CATEGORY_CLIENT || root.isGlobalRoot()) {
				frameIds.add(root.getFrameId());
			}
		}
		return getTransactionsTree(frameIds.toArray(new String[frameIds.size()]), false);
	}

	public static TransactionFrame getTransactionTree(String rootFrameId) throws SQLException {
		List<TransactionFrame> frames = getTransactionsTree(new String[] { rootFrameId }, true);
		return frames.size() > 0 ? frames.get(0) : null;
	}

	public static List<TransactionFrame> getTransactionsTree(String[] rootFrameIds, boolean wantFilled) throws SQLException {
		if (rootFrameIds == null || rootFrameIds.length == 0) {
			return new ArrayList<TransactionFrame>();
		}
		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder(wantFilled ? FILLED : "select ltf.* from LISA_TRANSACTION_FRAME ltf ");
		query.append(WHOLE_TRANSACTIONS).append("where ltf2.FRAME_ID in (");
		for (int i = 0; i < rootFrameIds.length; i++) {
			query.append(i > 0 ? ",?" : "?");
			params.add(rootFrameIds[i]);
		}
		query.append(") order by ltf.TIME, ltf.ORDINAL");
		return TransactionFrameLoader.toTree(query(query.toString(), params, 0, 0, null, false, wantFilled));
	}

	public static TransactionFrame getRootFrame(TransactionFrame sframe) throws SQLException {
		TransactionFrame rframe = sframe;
		while (rframe.getParent() != null) {
			rframe = rframe.getParent();
		}
		return rframe.getCategory() != TransactionFrame.CATEGORY_CLIENT ? getRootFrameWithChildren(sframe.getTransactionId()) : rframe;
	}

	public static TransactionFrame getRootFrameWithChildren(String transactionId) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		params.add(transactionId);
		List<TransactionFrame> roots = TransactionFrameLoader.toTree(query(FILLED + "where ltf.TRANSACTION_ID = ? order by ltf.TIME, ltf.ORDINAL", params, 0, 0, null, false, true));
		return roots.size() > 0 ? roots.get(0) : null;
	}

	public static TransactionFrame getSingleTransaction(String frameId) throws SQLException {
		List<TransactionFrame> t = getTransaction(frameId);
		return t.size() > 0 ? t.get(0) : null;
	}

	public static List<TransactionFrame> getTransaction(String frameId) throws SQLException {
		if (frameId == null || frameId.equals("")) {
			return new ArrayList<TransactionFrame>();
		}
		List<Object> params = new ArrayList<Object>();
		params.add(frameId);
		return query(FILLED + "where ltf.FRAME_ID = ?", params, 0, 0, null, false, true);
	}

	public static TransactionFrame getTransactionTree2(String frameId) throws SQLException {
		if (frameId == null || frameId.equals("")) {
			return null;
		}
		List<Object> params = new ArrayList<Object>();
		params.add(frameId);
		List<TransactionFrame> roots = TransactionFrameLoader.toTree(query(FILLED + WHOLE_TRANSACTIONS + "where ltf2.FRAME_ID = ? order by ltf.TIME, ltf.ORDINAL", params, 0, 0, null, false, true));
		return roots.isEmpty() ? null : roots.get(0);
	}

	public static Set<Object> getObservedTransactionValues(String field) throws SQLException {
		// only LISA_TRANSACTION_FRAME is read, which both schemas share
		return TransactionLoaderV2.getObservedTransactionValues(field);
	}

	public static List<String> getAllObservedStartingIps(java.sql.Date from, java.sql.Date to) {
		return getObservedIps("LOCAL_IP", TransactionFrame.FLAG_OUTGOING, from, to);
	}

	public static List<String> getAllObservedServiceIPs(java.sql.Date from, java.sql.Date to) {
		return getObservedIps("REMOTE_IP", TransactionFrame.FLAG_INCOMING, from, to);
	}

	public static List<String> getAllObservedValuesForColumn(java.sql.Date from, java.sql.Date to, String column, String columnLikeClause, String[] moreWhereClauses,
			boolean isStringColumn) {
		// only LISA_TRANSACTION_FRAME is read, which both schemas share
		return TransactionLoaderV2.getAllObservedValuesForColumn(from, to, column, columnLikeClause, moreWhereClauses, isStringColumn);
	}

	public static void cancelCurrentQuery() {
		Statement s = s_currentStatement;
		if (s != null) {
			try {
				s.cancel();
			} catch (SQLException e) {
				// Doesn't matter if we cannot cancel the statement
			}
		}
		TransactionLoaderV2.cancelCurrentQuery();
	}

	/**
	 * The flags are tested here rather than in SQL, since bit operators differ between databases.
	 */
	private static List<String> getObservedIps(String column, long flag, java.sql.Date from, java.sql.Date to) {
		Set<String> ips = new LinkedHashSet<String>();
		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder("select distinct ltf." + column + ", ltf.FLAGS from LISA_TRANSACTION_FRAME ltf ");
		where(query, params, from, to, null, -1, null, null, null, 0, null, null, null);
		try {
			Connection c = PersistManager.getSafeConnection();
			try {
				PreparedStatement ps = prepare(c, query.toString(), params);
				try {
					ResultSet rs = execute(ps);
					while (rs.next()) {
						if ((rs.getLong(2) & flag) != 0 && rs.getString(1) != null) {
							ips.add(rs.getString(1));
						}
					}
					rs.close();
				} finally {
					ps.close();
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			s_logger.error(query.toString(), e);
		}
		return new ArrayList<String>(ips);
	}

	private static void where(StringBuilder query, List<Object> params, Date from, Date to, String agentName, int category, String clazz, String method,
			String sessionId, long minDuration, String transactionId, String localIP, String remoteIP) {
		query.append("where ltf.CLOCK_DURATION >= ? ");
		params.add(Long.valueOf(minDuration));
		if (from != null) {
			query.append("and ltf.TIME >= ? ");
			params.add(Long.valueOf(from.getTime()));
		}
		if (to != null) {
			query.append("and ltf.TIME < ? ");
			params.add(Long.valueOf(to.getTime()));
		}
		if (agentName != null && agentName.length() > 0) {
			query.append("and ltf.AGENT_ID in (select AGENT_ID from LISA_AGENT where AGENT_NAME = ?) ");
			params.add(agentName);
		}
		if (category > -1) {
			query.append("and ltf.CATEGORY = ? ");
			params.add(Integer.valueOf(category));
		}
		like(query, params, "ltf.CLASSNAME", clazz);
		like(query, params, "ltf.METHOD", method);
		like(query, params, "ltf.SESSION_ID", sessionId);
		like(query, params, "ltf.TRANSACTION_ID", transactionId);
		like(query, params, "ltf.LOCAL_IP", localIP);
		like(query, params, "ltf.REMOTE_IP", remoteIP);
	}

	private static void like(StringBuilder query, List<Object> params, String column, String value) {
		if (value != null && value.length() > 0) {
			query.append("and ").append(column).append(value.indexOf('%') != -1 ? " LIKE ? " : " = ? ");
			params.add(value);
		}
	}

	private static PreparedStatement prepare(Connection c, String query, List<Object> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(query);
		try {
			ps.setQueryTimeout(Rules.transaction_query_timeout.get() / 1000);
		} catch (SQLException e) {
			// Ignore and leave the default timeout
		}
		for (int i = 0; i < params.size(); i++) {
			Object p = params.get(i);
			if (p instanceof Long) {
				ps.setLong(i + 1, ((Long) p).longValue());
			} else if (p instanceof Integer) {
				ps.setInt(i + 1, ((Integer) p).intValue());
			} else {
				ps.setString(i + 1, (String) p);
			}
		}
		return ps;
	}

	private static ResultSet execute(PreparedStatement ps) throws SQLException {
		synchronized (s_runningStatements) {
			s_runningStatements.add(ps);
			s_currentStatement = ps;
		}
		try {
			return ps.executeQuery();
		} finally {
			synchronized (s_runningStatements) {
				s_runningStatements.remove(ps);
				if (s_currentStatement == ps) {
					s_currentStatement = s_runningStatements.isEmpty() ? null : s_runningStatements.iterator().next();
				}
			}
		}
	}

	private static List<TransactionFrame> query(String query, List<Object> params, int limit, int offset, TransactionsClient.QueryCallback callback,
			boolean rootsOnly, boolean isFilled) throws SQLException {
		Connection c = PersistManager.getSafeConnection();
		try {
			PreparedStatement ps = prepare(c, query, params);
			try {
				ps.setMaxRows(limit > 0 ? limit + Math.max(offset, 0) : 0);
				long start = System.currentTimeMillis();
				ResultSet rs = execute(ps);
				s_logger.dev("[SQL][" + (System.currentTimeMillis() - start) + "ms][" + query + "][" + params + "]");
				try {
					return loadFrames(rs, offset, callback, rootsOnly, isFilled);
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				s_logger.error(query + " " + params, e);
				throw e;
			} finally {
				ps.close();
			}
		} finally {
			c.close();
		}
	}

	private static List<TransactionFrame> loadFrames(ResultSet rs, int offset, TransactionsClient.QueryCallback callback, boolean rootsOnly, boolean isFilled)
			throws SQLException {
		List<TransactionFrame> ret = new ArrayList<TransactionFrame>();
		int index = 0;
		for (int row = 0; rs.next(); row++) {
			if (row < offset) {
				continue;
			}
			TransactionFrame frame = new TransactionFrame(true);
			frame.setFrameId(rs.getString("FRAME_ID"));
			frame.setParentId(rs.getString("PARENT_ID"));
			frame.setTransactionId(rs.getString("TRANSACTION_ID"));
			frame.setAgentGuid(rs.getLong("AGENT_ID"));
			frame.setClassName(rs.getString("CLASSNAME"));
			frame.setMethod(rs.getString("METHOD"));
			frame.setSignature(rs.getString("SIGNATURE"));
			frame.setModifiers(rs.getLong("MODIFIERS"));
			frame.setSessionId(rs.getString("SESSION_ID"));
			frame.setTime(rs.getLong("TIME"));
			frame.setOrdinal(rs.getLong("ORDINAL"));
			frame.setClockDuration(rs.getLong("CLOCK_DURATION"));
			frame.setCpuDuration(rs.getLong("CPU_DURATION"));
			frame.setCategory(rs.getInt("CATEGORY"));
			frame.setLocalIP(rs.getString("LOCAL_IP"));
			frame.setLocalPort(rs.getInt("LOCAL_PORT"));
			frame.setRemoteIP(rs.getString("REMOTE_IP"));
			frame.setRemotePort(rs.getInt("REMOTE_PORT"));
			frame.setFlags(rs.getLong("FLAGS"));
			frame.setComplexity(rs.getLong("COMPLEXITY"));
			frame.setThreadName(rs.getString("THREAD_NAME"));
			frame.setClientSource(rs.getString("SOURCE"));
			frame.setArguments(rs.getString("ARGS") != null ? rs.getString("ARGS").split(", ") : null);
			frame.setResult(rs.getString("RESULT"));
			frame.setLekInfo(rs.getString("LEK_INFO"));
			if (isFilled) {
				frame.setState(PersistUtils.getClobContent(rs, "STATE"));
				frame.setRequest(PersistUtils.getClobContent(rs, "REQUEST"));
				frame.setRequest2(PersistUtils.getClobContent(rs, "CDATA"));
				frame.setResponse(PersistUtils.getClobContent(rs, "RESPONSE"));
			}

			boolean add = !rootsOnly || frame.isGlobalRoot() || (frame.isLocalRoot() && frame.isIncomplete());
			if (callback != null) {
				int next = callback.execute(ret, frame, ++index);
				if (next > 0 && add) {
					ret.add(frame);
				}
				if (next < 0) {
					break;
				}
			} else if (add) {
				ret.add(frame);
			}
		}
		return ret;
	}
}
