/*
 * Reads recorded transaction frames from the LISA_* tables over JDBC and turns each result row
 * into a TransactionFrame. The getTransactions overloads narrow down to one method that builds a
 * filtered, ordered query for the current database dialect. Every frame query ends in loadFrames,
 * which maps columns, applies the roots-only and callback filters, and logs timings. Tree loaders
 * fetch every frame that shares a transaction with the given frames, attach tags in a second query
 * and hand the list to TransactionFrameLoader.toTree. Running statements are tracked in static
 * shared state so that cancelCurrentQuery can cancel one that is still executing, and each public
 * method opens and closes its own connection.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.BoundedMap;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionLoaderV2 {

	private static final Log s_logger = Log.getLogger(TransactionLoaderV2.class.getName());

	// Statement currently executing, so that it can be cancelled
	private static Statement s_currentStatement;

	// Statements still executing, so that another one can become current when one finishes
	private static final Set<Statement> s_runningStatements = new LinkedHashSet<Statement>();

	private static Map<String, PreparedStatement> s_cachedStatements = new BoundedMap(20); 

	/**
	 * Runs caller-written SQL as is, with no parameters, no roots-only filter and no callback, and
	 * caps the result at 10000 rows. The optional data columns are read only when the query text
	 * mentions lisa_frame_data in any letter case. A custom query that selects those columns
	 * without naming that table therefore gets frames with those fields unset.
	 */
	public static List<TransactionFrame> getCustomTransactions(String query) throws SQLException {
		List<TransactionFrame> ret;

		Connection c = getSafeConnection();

		try {

			boolean isFilled = false;

			if (query.toLowerCase().contains("lisa_frame_data")) {
				isFilled = true;
			}

			PreparedStatement ps = getCachedStatement(c, query);
			ps.setMaxRows(10000);

			setQueryTimeout(ps);

			try {
				ret = loadFrames(query, new ArrayList<Object>(), ps, null, false, isFilled);
			} finally {
				ps.close();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Same as the next overload with rootsOnly false.
	 */
	public static List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long agentId, int category, String clazz, String method, String sessionId, String[] frameId, long minDuration, String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse) throws SQLException {
		return getTransactions(offset, limit, from, to, agentId, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, false);
	}

	/**
	 * An agentId of 0 becomes a null array, which the main method treats as no agent filter; any
	 * other value filters on that single agent.
	 */
	public static List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long agentId, int category, String clazz, String method, String sessionId, String[] frameId, long minDuration, String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly) throws SQLException {
		return getTransactions(offset, limit, from, to, agentId == 0 ? null : new long[] { agentId }, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly);
	}

	/**
	 * Supplies an empty tag map, which adds no tag joins, and no callback.
	 */
	public static List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long[] agentIds, int category, String clazz, String method, String sessionId, String[] frameId, long minDuration, String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly) throws SQLException {
		return getTransactions(offset, limit, from, to, agentIds, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly, new HashMap(), null);
	}

	/**
	 * rootsOnly maps to the flags value 4. In the main method that value both requires F3 = '1' in
	 * the SQL and turns on the roots-only check in loadFrames.
	 */
	public static List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long[] agentIds, int category, String clazz, String method, String sessionId, String[] frameId, long minDuration, String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse, boolean rootsOnly, Map tags, TransactionsClient.QueryCallback callback) throws SQLException {
		return getTransactions(offset, limit, from, to, agentIds, category, clazz, method, sessionId, frameId, minDuration, localIP, localPort, remoteIP, remotePort, wantFilledRequestResponse, rootsOnly ? 4L : 0L, tags, callback);
	}

	/**
	 * Builds one SQL string from whichever filters are set, then binds its placeholders in exactly
	 * the order they appear in the text. Adding a filter means adding its clause and its bind step
	 * at matching positions. A filter is unset when a string or date is null or empty, a port is
	 * 0, the category is negative, or an id array is empty. Agent ids, category, flags and
	 * minDuration are written into the SQL as numbers rather than bound.
	 */
	public static List<TransactionFrame> getTransactions(int offset, int limit, Date from, Date to, long[] agentIds, int category, String clazz, String method, String sessionId, String[] frameId, long minDuration, String localIP, int localPort, String remoteIP, int remotePort, boolean wantFilledRequestResponse, long flags, Map tags, TransactionsClient.QueryCallback callback) throws SQLException {

		List<TransactionFrame> ret;

		// flag bit 4 selects root frames only
		boolean rootsOnly = (flags & 4L) == 4L;

		Connection c = getSafeConnection();

		try {

			// Turning nulls into empty arrays lets the clause builders below check only the
			// length.
			if (frameId == null) {
				frameId = new String[0];
			}

			if (agentIds == null) {
				agentIds = new long[0];
			}

			String andFrom = (from != null) ? "and LISA_TRANSACTION_FRAME.TIME >= ? " : "";

			// The lower bound is inclusive and the upper bound exclusive, so back-to-back [from,
			// to) windows never share a frame.
			String andTo = (to != null) ? "and LISA_TRANSACTION_FRAME.TIME < ? " : "";

			String andAgentIds = (agentIds.length > 0) ? "and LISA_TRANSACTION_FRAME.AGENT_ID in " : "";

			// Example: agentIds {3, 7} gives "and LISA_TRANSACTION_FRAME.AGENT_ID in (3,7) ". The
			// first id opens the bracket and the last one closes it.
			for (int i = 0; i < agentIds.length; i++) {
				andAgentIds += ((i == 0) ? "(" : "");
				andAgentIds += agentIds[i];
				andAgentIds += ((i == (agentIds.length) - 1) ? ") " : ",");
			}

			String andCategory = category > -1 ? "and LISA_TRANSACTION_FRAME.CATEGORY = " + category + " " : "";

			// A % anywhere in the class name switches the comparison to LIKE, so "com.example.%"
			// matches a prefix while a plain name must match exactly. The method filter on the
			// next line works the same way.
			String andClazz = (clazz != null && clazz.length() > 0) ? "and LISA_TRANSACTION_FRAME.CLASSNAME " + ((clazz.indexOf('%') != -1) ? "LIKE" : "=") + " ? " : "";

			String andMethod = (method != null && method.length() > 0) ? "and LISA_TRANSACTION_FRAME.METHOD " + ((method.indexOf('%') != -1) ? "LIKE" : "=") + " ? " : "";

			String andSessionId = (sessionId != null && sessionId.length() > 0) ? "and LISA_TRANSACTION_FRAME.SESSION_ID = ? " : "";

			String andLocalIP = (localIP != null && localIP.length() > 0) ? "and LISA_TRANSACTION_FRAME.LOCAL_IP = ? " : "";

			// Port 0 means no port filter, so a frame recorded with port 0 cannot be selected by
			// port.
			String andLocalPort = (localPort != 0) ? "and LISA_TRANSACTION_FRAME.LOCAL_PORT = ? " : "";

			String andRemoteIP = (remoteIP != null && remoteIP.length() > 0) ? "and LISA_TRANSACTION_FRAME.REMOTE_IP = ? " : "";

			String andRemotePort = (remotePort != 0) ? "and LISA_TRANSACTION_FRAME.REMOTE_PORT = ? " : "";

			String andFlagsOnly = "";
			String andTags = "";
			List<String> tagValues = new ArrayList<String>();

			// Each set bit i among the low 20 bits requires flag column F(i+1) to be '1'. Example:
			// flags 4 has only bit 2 set and gives "and LISA_FRAME_FLAGS.F3 = '1' ", the column
			// that loadFrames reads as the global-root flag.
			for (int i = 0; i < 20; i++) {
				if ((flags & (1L << i)) != 0) {
					andFlagsOnly += "and LISA_FRAME_FLAGS.F" + (i + 1) + " = '1' ";
				}
			}

			int it = 0;

			// Each tag entry gets its own alias, lft0, lft1 and so on, matching the join loop
			// further down, which numbers aliases from 0 to tags.size() - 1. Key and value are
			// queued in pairs for binding. Example: {env=prod} adds "and lft0.FKEY = ? and
			// lft0.FVALUE = ? " and queues env, then prod. Each alias is an inner join, so a frame
			// must carry every tag given.
			if (tags != null) {
				for (Iterator i = tags.entrySet().iterator(); i.hasNext();) {
					Map.Entry e = (Map.Entry) i.next();

					String key = (String) e.getKey();
					String value = (String) e.getValue();

					andTags += "and lft" + it + ".FKEY = ? ";
					andTags += "and lft" + it + ".FVALUE " + (value.contains("%") ? "LIKE" : "=") + " ? ";
					tagValues.add(key);
					tagValues.add(value);

					it++;
				}
			}

			// Frame ids get one placeholder each; for example, three ids give "in (?,?,?)", bound
			// later in array order.
			String andStamps = (frameId.length > 0) ? "and LISA_TRANSACTION_FRAME.FRAME_ID in " : "";
			for (int i = 0; i < frameId.length; i++) {
				andStamps += ((i == 0) ? "(" : "");
				andStamps += "?";
				andStamps += ((i == (frameId.length) - 1) ? ")" : ",");
			}

			// Paging differs by database. PostgreSQL and MySQL get limit and offset placeholders,
			// SQL Server gets a literal top N, and Oracle wraps the query in a rownum filter. A
			// limit of 0 or less stands for Integer.MAX_VALUE.
			boolean doLimit = PersistManager.isPostgres() || PersistManager.isMysql();
			boolean doOffset = doLimit;

			String limitBit = doLimit ? "limit ? " : "";
			String offsetBit = doLimit ? "offset ?" : "";

			boolean doTop = PersistManager.isSQLServer();
			String topBit = doTop ? "top " + (limit > 0 ? limit : Integer.MAX_VALUE) : "";

			// limitBit and offsetBit are already fixed above, so on Oracle the inner query has no
			// limit or offset text. Setting doLimit here only makes the binding step supply the
			// rownum value. With doOffset false, the offset argument is not used on Oracle, nor on
			// SQL Server.
			boolean doRowNum = PersistManager.isOracle();
			if (doRowNum) {
				doLimit = true;
				doOffset = false;
			}

			//
			// Main Query
			//

			String query = "select " + topBit + "LISA_TRANSACTION_FRAME.*, LISA_FRAME_FLAGS.*, ";

			// When data is wanted, LISA_FRAME_DATA is left-outer-joined, so frames without a data
			// row still appear with null data columns. Otherwise empty STATE, REQUEST, RESPONSE
			// and CDATA columns keep those names in the result, typed as CLOB on Derby and as
			// string literals elsewhere.
			if (wantFilledRequestResponse) {
				query += "LISA_FRAME_DATA.* ";
			} else {
				if (PersistManager.isDerby()) {
					query += "(CAST ('' as CLOB)) as STATE, (CAST ('' as CLOB)) as REQUEST, (CAST ('' as CLOB)) as RESPONSE, (CAST ('' as CLOB)) as CDATA ";
				} else {
					query += "'' as STATE, '' as REQUEST, '' as RESPONSE, '' AS CDATA ";
				}
			}

			// This inner join drops any frame that has no LISA_FRAME_FLAGS row.
			query += ("from LISA_TRANSACTION_FRAME " + "inner join LISA_FRAME_FLAGS on " + "LISA_TRANSACTION_FRAME.FRAME_ID = LISA_FRAME_FLAGS.FLAGS_FRAME_ID ");

			if (tags != null) {
				for (int i = 0; i < tags.size(); i++) {
					query += ("inner join LISA_FRAME_TAGS lft" + i + " on " + "LISA_TRANSACTION_FRAME.FRAME_ID = lft" + i + ".TAGS_FRAME_ID ");
				}
			}

			if (wantFilledRequestResponse) {
				query += "left outer join LISA_FRAME_DATA on ";
				query += "LISA_TRANSACTION_FRAME.FRAME_ID = LISA_FRAME_DATA.DATA_FRAME_ID ";
			}

			// With minDuration 0, this keeps frames whose CLOCK_DURATION is zero or more.
			query += "where LISA_TRANSACTION_FRAME.CLOCK_DURATION >= " + minDuration + " ";
			// The clause order here fixes the placeholder order: from, to, class, method, session,
			// local IP, local port, remote IP, remote port, frame ids, tag pairs, then limit and
			// offset.
			query += andFrom + andTo + andAgentIds + andCategory + andFlagsOnly + andClazz + andMethod + andSessionId + andLocalIP + andLocalPort + andRemoteIP + andRemotePort + andStamps + andTags;

			// Newest first, with ORDINAL breaking ties between frames that have the same TIME.
			query += " order by LISA_TRANSACTION_FRAME.TIME desc, LISA_TRANSACTION_FRAME.ORDINAL desc ";

			query += limitBit + offsetBit;

			// On Oracle the rownum placeholder comes last and receives the limit.
			if (doRowNum) {
				query = "select * from (" + query + ") where rownum <= ?";
			}

			PreparedStatement ps = getCachedStatement(c, query);

			setQueryTimeout(ps);

			// setMaxRows caps the rows on the JDBC side as well, whatever the dialect.
			ps.setMaxRows(limit > 0 ? limit : Integer.MAX_VALUE);

			// params mirrors every bound value in the same order and is used only for the error
			// and timing log lines.
			List<Object> params = new ArrayList<Object>();

			int cnt = 1;

			// Checking the clause strings rather than the raw arguments keeps binding in step with
			// what was actually written into the SQL.
			if (!"".equals(andFrom)) {
				ps.setLong(cnt++, from.getTime());
				params.add(from.getTime());
			}

			if (!"".equals(andTo)) {
				ps.setLong(cnt++, to.getTime());
				params.add(to.getTime());
			}

			if (!"".equals(andClazz)) {
				ps.setString(cnt++, clazz);
				params.add(clazz);
			}

			if (!"".equals(andMethod)) {
				ps.setString(cnt++, method);
				params.add(method);
			}

			if (!"".equals(andSessionId)) {
				ps.setString(cnt++, sessionId);
				params.add(sessionId);
			}

			if (!"".equals(andLocalIP)) {
				ps.setString(cnt++, localIP);
				params.add(localIP);
			}

			if (!"".equals(andLocalPort)) {
				ps.setInt(cnt++, localPort);
				params.add(localPort);
			}

			if (!"".equals(andRemoteIP)) {
				ps.setString(cnt++, remoteIP);
				params.add(remoteIP);
			}

			if (!"".equals(andRemotePort)) {
				ps.setInt(cnt++, remotePort);
				params.add(remotePort);
			}

			for (String id : frameId) {
				ps.setString(cnt++, id);
				params.add(id);
			}

			for (String tagValue : tagValues) {
				ps.setString(cnt++, tagValue);
				params.add(tagValue);
			}

			if (doLimit) {
				ps.setInt(cnt++, limit > 0 ? limit : Integer.MAX_VALUE);
				params.add(limit > 0 ? limit : Integer.MAX_VALUE);
			}

			if (doLimit && doOffset) {
				// cnt is not advanced because the offset is always the last placeholder when it is
				// bound.
				ps.setInt(cnt, offset);
				params.add(offset);
			}

			try {
				// loadFrames checks rootsOnly again on each row, after the SQL flag filter.
				ret = loadFrames(query, params, ps, callback, rootsOnly, wantFilledRequestResponse);
			} finally {
				ps.close();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Runs the main query for every frame of the session with no limit. Category 0 is written into
	 * the SQL as CATEGORY = 0, because only a negative category disables that filter. It keeps the
	 * frames that are client-category or global roots and loads the whole transaction of each kept
	 * frame, without data columns.
	 */
	public static List<TransactionFrame> getConversationTrees(String sessionId) throws SQLException {

		List<String> framesIds = new ArrayList<String>();

		List<TransactionFrame> roots = TransactionLoaderV2.getTransactions(0, 0, null, null, 0, 0, null, null, sessionId, null, 0, null, 0, null, 0, false);

		for (TransactionFrame root : roots) {
			if (root.getCategory() == TransactionFrame.CATEGORY_CLIENT || root.isGlobalRoot()) {
				framesIds.add(root.getFrameId());
			}
		}

		return getTransactionsTree(framesIds.toArray(new String[framesIds.size()]), false);

	}

	/**
	 * Returns the first element of the tree list, with data loaded, or null when nothing matched.
	 */
	public static TransactionFrame getTransactionTree(String rootFrameId) throws SQLException {
		List frames = getTransactionsTree(new String[] { rootFrameId });
		return (TransactionFrame) (frames.size() > 0 ? frames.get(0) : null);
	}

	public static List<TransactionFrame> getTransactionsTree(String[] rootFrameIds) throws SQLException {
		return getTransactionsTree(rootFrameIds, true);
	}

	/**
	 * An empty id array returns an empty list at once, because the new list's size 0 equals the
	 * array length. rootFrameIds must not be null, since its length is read here.
	 */
	public static List<TransactionFrame> getTransactionsTree(String[] rootFrameIds, boolean wantFilled) throws SQLException {

		List<TransactionFrame> ret = new ArrayList<TransactionFrame>();

		if (ret.size() == rootFrameIds.length) {
			return ret;
		}

		ret.addAll(getTransactionsTreeFromDB(rootFrameIds, wantFilled));

		return ret;
	}

	/**
	 * Walks parent links to the top of the tree already in memory. A client-category top frame is
	 * returned as is. Otherwise the whole transaction of sframe is reloaded from the database with
	 * data and tags, and the first element of that tree is returned.
	 */
	public static TransactionFrame getRootFrame(TransactionFrame sframe) throws SQLException {

		TransactionFrame rframe = sframe;
		while (rframe.getParent() != null) {
			rframe = rframe.getParent();
		}

		if (rframe.getCategory() != TransactionFrame.CATEGORY_CLIENT) {
			return getRootFrameWithChildren(sframe.getTransactionId());
		} else {
			return rframe;
		}
	}

	/**
	 * Selects every frame with the given transaction id, including data, with no SQL ordering, and
	 * attaches tags. Returns the first element of the list from TransactionFrameLoader.toTree, or
	 * null when the id matched no frames.
	 */
	public static TransactionFrame getRootFrameWithChildren(String transactionId) throws SQLException {

		Connection c = getSafeConnection();

		try {

			String query = "select LISA_TRANSACTION_FRAME.*, LISA_FRAME_FLAGS.*, LISA_FRAME_DATA.* ";
			query += "from LISA_TRANSACTION_FRAME ";
			query += "inner join LISA_FRAME_FLAGS on ";
			query += "LISA_TRANSACTION_FRAME.FRAME_ID = LISA_FRAME_FLAGS.FLAGS_FRAME_ID ";
			query += "left outer join LISA_FRAME_DATA on ";
			query += "LISA_TRANSACTION_FRAME.FRAME_ID = LISA_FRAME_DATA.DATA_FRAME_ID ";
			query += "where LISA_TRANSACTION_FRAME.TRANSACTION_ID = ?";

			PreparedStatement ps = getCachedStatement(c, query);

			setQueryTimeout(ps);

			ps.setString(1, transactionId);

			List<TransactionFrame> ret;

			try {
				ret = loadFrames(query, new ArrayList<Object>(), ps, null, false, true);
			} finally {
				ps.close();
			}

			loadTags(ret);

			ret = TransactionFrameLoader.toTree(ret);

			return ret.size() > 0 ? ret.get(0) : null;

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns null when the id is empty or matches no frame.
	 */
	public static TransactionFrame getSingleTransaction(String frameId) throws SQLException {
		List t = getTransaction(frameId);
		return t.size() > 0 ? (TransactionFrame) t.get(0) : null;
	}

	/**
	 * Loads the frame with the given id, with its data and tags.
	 */
	public static List<TransactionFrame> getTransaction(String frameId) throws SQLException {

		// An empty or null id returns an empty list without opening a connection.
		if (frameId == null || frameId.equals("")) {
			return new ArrayList<TransactionFrame>();
		}

		String query = "select ltf.*, lff.*, lfd.* ";
		query += "from LISA_TRANSACTION_FRAME ltf ";
		query += "inner join LISA_FRAME_FLAGS lff on ";
		query += "ltf.FRAME_ID = lff.FLAGS_FRAME_ID ";
		query += "left outer join LISA_FRAME_DATA lfd on ";
		query += "ltf.FRAME_ID = lfd.DATA_FRAME_ID ";
		query += "where ltf.FRAME_ID = ?";

		List<TransactionFrame> ret = getTransactionsFromDB(query, true, frameId);

		// Runs one tag query for each returned frame.
		for (TransactionFrame frame : ret) {
			frame.setTags(loadTags(frame.getFrameId()));
		}

		return ret;
	}

	/**
	 * Loads the whole transaction containing the given frame and returns its root.
	 */
	public static TransactionFrame getTransactionTree2(String frameId) throws SQLException {

		if (frameId == null || frameId.equals("")) {
			return null;
		}

		// The self-join on ltf2 finds the transaction of the given frame and returns every frame
		// (ltf) in that transaction, so any frame of a transaction yields the same tree.
		String query = "select ltf.*, lff.*, lfd.* ";
		query += "from LISA_TRANSACTION_FRAME ltf ";
		query += "inner join LISA_FRAME_FLAGS lff on ";
		query += "ltf.FRAME_ID = lff.FLAGS_FRAME_ID ";
		query += "inner join LISA_TRANSACTION_FRAME ltf2 on ";
		query += "ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";
		query += "left outer join LISA_FRAME_DATA lfd on ";
		query += "ltf.FRAME_ID = lfd.DATA_FRAME_ID ";
		query += "where ltf2.FRAME_ID = ?";

		List<TransactionFrame> frames = getTransactionsFromDB(query, true, frameId);

		loadTags(frames);

		List one = TransactionFrameLoader.toTree(frames);

		return one.isEmpty() ? null : (TransactionFrame) one.get(0);
	}

	/**
	 * Binds each string argument to placeholders 1..n in order and runs the query through
	 * loadFrames with no callback and no roots filter. The statement and connection are closed in
	 * finally, even when preparing or reading fails.
	 */
	private static List<TransactionFrame> getTransactionsFromDB(String query, boolean filled, String... args) throws SQLException {
		List<TransactionFrame> ret = new ArrayList<TransactionFrame>();
		Connection c = getSafeConnection();
		PreparedStatement ps = null;

		try {
			ps = getCachedStatement(c, query);
			setQueryTimeout(ps);

			for (int i = 0; i < args.length; i++) {
				ps.setString(i + 1, args[i]);
			}

			ret = loadFrames(query, new ArrayList<Object>(Arrays.asList(args)), ps, null, false, filled);
		} finally {
			if (ps != null) {
				ps.close();
			}

			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Uses the same self-join as getTransactionTree2, but for many ids at once. Rows are ordered
	 * by time and ordinal ascending, so frames reach toTree oldest first. Example: ids a and b
	 * give "where ltf2.FRAME_ID in (?,?)", bound to a and then b.
	 */
	private static List<TransactionFrame> getTransactionsTreeFromDB(String[] rootFrameIds, boolean wantFilled) throws SQLException {

		if (rootFrameIds == null || rootFrameIds.length == 0) {
			return new ArrayList<TransactionFrame>();
		}

		String andFrameIds = "";
		for (int i = 0; i < rootFrameIds.length; i++) {
			andFrameIds += ((i == 0) ? "(" : "");
			andFrameIds += "?";
			andFrameIds += ((i == (rootFrameIds.length) - 1) ? ")" : ",");
		}

		String distinct = "";

		String query = null;

		if (wantFilled) {
			query = "select " + distinct + " ltf.*, lff.*, lfd.* ";
			query += "from LISA_TRANSACTION_FRAME ltf ";
			query += "inner join LISA_FRAME_FLAGS lff on ";
			query += "ltf.FRAME_ID = lff.FLAGS_FRAME_ID ";
			query += "inner join LISA_TRANSACTION_FRAME ltf2 on ";
			query += "ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";
			query += "left outer join LISA_FRAME_DATA lfd on ";
			query += "ltf.FRAME_ID = lfd.DATA_FRAME_ID ";
			query += "where ltf2.FRAME_ID in " + andFrameIds;
			query += " order by ltf.TIME, ltf.ORDINAL";
		} else {

			// Without data, empty STATE, REQUEST, RESPONSE and CDATA columns are selected as in
			// the main query; filled is false, so loadFrames does not read them.
			if (PersistManager.isDerby()) {
				query = "select " + distinct + " ltf.*, lff.*, (CAST ('' as CLOB)) as STATE, (CAST ('' as CLOB)) as REQUEST, (CAST ('' as CLOB)) as RESPONSE, (CAST ('' as CLOB)) as CDATA ";
			} else {
				query = "select " + distinct + " ltf.*, lff.*, '' as STATE, '' as REQUEST, '' as RESPONSE, '' as CDATA ";
			}

			query += "from LISA_TRANSACTION_FRAME ltf ";
			query += "inner join LISA_FRAME_FLAGS lff on ";
			query += "ltf.FRAME_ID = lff.FLAGS_FRAME_ID ";
			query += "inner join LISA_TRANSACTION_FRAME ltf2 on ";
			query += "ltf2.TRANSACTION_ID = ltf.TRANSACTION_ID ";
			query += "where ltf2.FRAME_ID in " + andFrameIds;
			query += " order by ltf.TIME, ltf.ORDINAL";
		}

		List<TransactionFrame> result = TransactionFrameLoader.toTree(getTransactionsFromDB(query, wantFilled, rootFrameIds));
		loadTags(result);
		return result;
	}

	/**
	 * Fetches the tags of all frames in one query and matches rows back to frames through a map
	 * keyed by frame id. If two frames share an id, only the later one in the list receives the
	 * tags. Ids are written into the IN list as quoted literals; for example, ids a and b give IN
	 * ('a','b').
	 */
	private static void loadTags(List<TransactionFrame> frames) throws SQLException {

		// an empty IN list is not valid SQL
		if (frames.isEmpty()) {
			return;
		}

		Connection c = getSafeConnection();

		try {

			Map<String, TransactionFrame> fm = new HashMap<String, TransactionFrame>(frames.size());

			StringBuilder query = new StringBuilder("select TAGS_FRAME_ID, FKEY, FVALUE from LISA_FRAME_TAGS where TAGS_FRAME_ID IN (");

			for (int i = 0; i < frames.size(); i++) {
				fm.put(frames.get(i).getFrameId(), frames.get(i));
				query.append("'").append(frames.get(i).getFrameId()).append("'").append(i < (frames.size() - 1) ? "," : "");
			}

			query.append(")");

			// A plain Statement is used because the ids are already in the SQL text.
			Statement ps = c.createStatement();
			setQueryTimeout(ps);

			try {

				ResultSet rs = ps.executeQuery(query.toString());
				while (rs.next()) {
					TransactionFrame frame = fm.get(rs.getString("TAGS_FRAME_ID"));
					frame.setTag(rs.getString("FKEY"), rs.getString("FVALUE"));
				}

			} finally {
				ps.close();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Returns the tags of one frame as a key-to-value map; if a key appears on several rows, the
	 * last row read wins.
	 */
	private static Map<String, String> loadTags(String frameId) throws SQLException {

		Map<String, String> tags = new HashMap<String, String>();

		Connection c = getSafeConnection();
		try {
			String query = "select FKEY, FVALUE from LISA_FRAME_TAGS where TAGS_FRAME_ID = ?";
			PreparedStatement ps = getCachedStatement(c, query);
			setQueryTimeout(ps);

			ps.setString(1, frameId);

			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					tags.put(rs.getString("FKEY"), rs.getString("FVALUE"));
				}
			} finally {
				ps.close();
			}

			return tags;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Registers the statement for cancellation only while executeQuery runs, then turns each row
	 * into a TransactionFrame. The log line gets the query time (start to end1) and the
	 * row-reading time (end1 to end2). An SQL error while reading rows is logged with the query
	 * and its parameters, then rethrown.
	 */
	private static List<TransactionFrame> loadFrames(String query, List params, PreparedStatement ps, TransactionsClient.QueryCallback callback, boolean rootsOnly, boolean isFilled) throws SQLException {

		List<TransactionFrame> ret = new ArrayList<TransactionFrame>();

		ResultSet rs = null;

		startStatement(ps);
		long start = System.currentTimeMillis();
		long end1 = 0;
		long end2 = 0;

		try {
			rs = ps.executeQuery();
			end1 = System.currentTimeMillis();
		} finally {
			// Unregistering right after execution means cancelCurrentQuery cannot reach this
			// statement while its rows are read.
			endStatement(ps);
		}

		int index = 0;

		try {
			while (rs.next()) {

				TransactionFrame frame = new TransactionFrame(true);

				frame.setFrameId(rs.getString("FRAME_ID"));
				frame.setParentId(rs.getString("PARENT_ID"));
				frame.setTransactionId(rs.getString("TRANSACTION_ID"));
				frame.setAgentGuid(rs.getLong("AGENT_ID"));
				frame.setOperation(rs.getString("OPERATION"));
				frame.setDisplay(rs.getString("DISPLAY"));
				frame.setSpec(rs.getString("SPEC"));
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
				frame.setComplexity(rs.getLong("COMPLEXITY"));

				// F1 to F19 hold '1' for a set flag; any other value, including null, reads as
				// false.
				try {
					frame.setHeavyWeight("1".equals(rs.getString("F1")));
					frame.setLocalRoot("1".equals(rs.getString("F2")));
					frame.setGlobalRoot("1".equals(rs.getString("F3")));
					frame.setPinned("1".equals(rs.getString("F4")));
					frame.setArchived("1".equals(rs.getString("F5")));
					frame.setIncoming("1".equals(rs.getString("F6")));
					frame.setOutgoing("1".equals(rs.getString("F7")));
					frame.setExitPoint("1".equals(rs.getString("F8")));
					frame.setInstrumented("1".equals(rs.getString("F9")));
					frame.setAsynchronous("1".equals(rs.getString("F10")));
					frame.setVSERecord("1".equals(rs.getString("F11")));
					frame.setVSEPlayback("1".equals(rs.getString("F12")));
					frame.setIncomplete("1".equals(rs.getString("F13")));
					frame.setForwarded("1".equals(rs.getString("F14")));
					frame.setAlwaysWait("1".equals(rs.getString("F15")));
					frame.setByRefArgs("1".equals(rs.getString("F16")));
					frame.setTruncated("1".equals(rs.getString("F17")));
					frame.setSynthetic("1".equals(rs.getString("F18")));
					frame.setDuplicate("1".equals(rs.getString("F19")));
				} catch (SQLException e) {
					// flag columns may be missing from the result set
				}

				// ARGS is split on ", ", so "1, x" becomes {"1", "x"}; a null ARGS leaves the
				// arguments null.
				if (isFilled) {
					frame.setThreadName(rs.getString("THREAD_NAME"));
					frame.setClientSource(rs.getString("SOURCE"));
					frame.setArguments(rs.getString("ARGS") != null ? rs.getString("ARGS").split(", ") : null);
					frame.setResult(rs.getString("RESULT"));
					frame.setLekInfo(rs.getString("LEK_INFO"));
					frame.setSize(rs.getInt("TSIZE"));

					frame.setState(PersistUtils.getClobContent(rs, "STATE"));
					frame.setRequest(PersistUtils.getClobContent(rs, "REQUEST"));
					frame.setRequest2(PersistUtils.getClobContent(rs, "CDATA"));
					frame.setResponse(PersistUtils.getClobContent(rs, "RESPONSE"));
				}

				// Without rootsOnly every frame is kept; with it, only global roots and local
				// roots marked incomplete are kept.
				boolean add = !rootsOnly;
				add |= frame.isGlobalRoot();
				add |= (frame.isLocalRoot() && frame.isIncomplete());

				// With a callback, index counts every row from 1, including rows that are not
				// added. A positive return adds the frame if it passed the roots check, and zero
				// skips the frame and goes on. A negative return stops reading and returns the
				// frames collected so far; the finally block still closes the result set and logs.
				if (callback != null) {
					index++;

					int next = callback.execute(ret, frame, index);

					if (next > 0 && add) {
						ret.add(frame);
					}

					if (next < 0) {
						return ret;
					}
				} else if (add) {
					ret.add(frame);
				}

			}

			return ret;
		} catch (SQLException e) {
			s_logger.error(query + " " + params, e);
			throw e;
		} finally {
			rs.close();
			end2 = System.currentTimeMillis();

			logQueryExecution("loadFrames", query, params, end1 - start, end2 - end1);
		}
	}

	/**
	 * Passes the same arguments to PersistManager.
	 */
	public static void updateTransaction(String transactionId, long flags, boolean add) {
		PersistManager.updateTransaction(transactionId, flags, add);
	}

	/**
	 * Collects distinct LOCAL_IP values of frames whose F7 flag is '1', the flag that loadFrames
	 * reads as outgoing, within optional inclusive time bounds. Errors are printed, and the values
	 * gathered so far, possibly none, are returned instead of thrown.
	 */
	public static List<String> getAllObservedStartingIps(java.sql.Date from, java.sql.Date to) {

		List<String> list = new ArrayList<String>();
		String sql = "select distinct(local_ip) from lisa_transaction_frame inner join " + "lisa_frame_flags on lisa_transaction_frame.frame_id = " + "lisa_frame_flags.flags_frame_id " + "where lisa_frame_flags.F7 = '1'";
		List<Long> params = new ArrayList<Long>();
		if (from != null) {
			sql += " and lisa_transaction_frame.time >= ?";
			params.add(from.getTime());
		}
		if (to != null) {
			sql += " and lisa_transaction_frame.time <= ?";
			params.add(to.getTime());
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			conn = getSafeConnection();
			ps = conn.prepareStatement(sql);
			setQueryTimeout(ps);
			for (int i = 0; i < params.size(); i++) {
				ps.setLong(i + 1, params.get(i));
			}

			startStatement(ps);

			try {
				long start = System.currentTimeMillis();
				rset = ps.executeQuery();
				long end = System.currentTimeMillis();

				logQueryExecution("getAllObservedStartingIps", sql, params, end - start, 0);
			} finally {
				endStatement(ps);
			}

			while (rset.next()) {
				list.add(rset.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each close is guarded on its own, so a failure closing one resource still lets the
			// others close.
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (SQLException e) {
			}

			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
		return list;
	}

	/**
	 * The field must be one of eight column names, checked before it is formatted into the SQL
	 * text; anything else throws IllegalArgumentException. The distinct values are returned as the
	 * JDBC driver's objects, so their types follow the column.
	 */
	public static Set<Object> getObservedTransactionValues(String field) throws SQLException {
		if (!("AGENT_ID".equals(field) || "CATEGORY".equals(field) || "LOCAL_PORT".equals(field) || "REMOTE_PORT".equals(field) || "CLASSNAME".equals(field) || "METHOD".equals(field) || "LOCAL_IP".equals(field) || "REMOTE_IP".equals(field))) {
			throw new IllegalArgumentException(field + " is not a valid field on LISA_TRANSACTION_FRAME. Please use one of TransactionFrame.FIELD_XXX.");
		}

		Set<Object> ret = new HashSet<Object>();

		Connection c = getSafeConnection();
		String query = MessageFormat.format("select distinct {0} from LISA_TRANSACTION_FRAME", field);
		Statement s = c.createStatement();
		setQueryTimeout(s);

		// Here the statement stays registered while rows are fetched too, so it can be cancelled
		// during the read, unlike in loadFrames.
		startStatement(s);
		try {
			long start = System.currentTimeMillis();
			ResultSet rs = s.executeQuery(query);
			long end = System.currentTimeMillis();

			logQueryExecution("getObservedTransactionValues", query, Arrays.asList(new String[] { field }), end - start, 0);

			while (rs.next()) {
				ret.add(rs.getObject(1));
			}

			rs.close();
			s.close();
		} finally {
			endStatement(s);
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Works like getAllObservedStartingIps, but collects REMOTE_IP values of frames whose F6 flag
	 * is '1', the flag that loadFrames reads as incoming.
	 */
	public static List<String> getAllObservedServiceIPs(java.sql.Date from, java.sql.Date to) {
		List<String> list = new ArrayList<String>();
		String sql = "select distinct(remote_ip) from lisa_transaction_frame inner join " + "lisa_frame_flags on lisa_transaction_frame.frame_id = " + "lisa_frame_flags.flags_frame_id " + "where lisa_frame_flags.F6 = '1'";
		List<Long> params = new ArrayList<Long>();
		if (from != null) {
			sql += " and lisa_transaction_frame.time >= ?";
			params.add(from.getTime());
		}
		if (to != null) {
			sql += " and lisa_transaction_frame.time <= ?";
			params.add(to.getTime());
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			conn = getSafeConnection();
			ps = conn.prepareStatement(sql);
			setQueryTimeout(ps);
			for (int i = 0; i < params.size(); i++) {
				ps.setLong(i + 1, params.get(i));
			}

			startStatement(ps);

			try {
				long start = System.currentTimeMillis();
				rset = ps.executeQuery();
				long end = System.currentTimeMillis();

				logQueryExecution("getAllObservedServiceIPs", sql, params, end - start, 0);
			} finally {
				endStatement(ps);
			}

			while (rset.next()) {
				list.add(rset.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
		return list;
	}

	/**
	 * Returns the distinct non-null values of one column between two inclusive times; from and to
	 * must be non-null because their times are written into the SQL. columnLikeClause becomes a
	 * substring match: "abc" binds "%abc%". Each extra where clause is appended with "and". Errors
	 * are printed, and an empty or partial list is returned.
	 */
	public static List<String> getAllObservedValuesForColumn(java.sql.Date from, java.sql.Date to, String column, String columnLikeClause, String[] moreWhereClauses, boolean isStringColumn) {
		List<String> list = new ArrayList<String>();
		Connection c = null;
		try {

			c = getSafeConnection();

			StringBuffer query = new StringBuffer(256);
			query.append("select distinct( ").append(column).append(" ) ");
			// On SQL Server, a case-sensitive collation keeps values that differ only in case as
			// separate distinct values.
			if (isStringColumn && PersistManager.isSQLServer()) {
				query.append("collate sql_latin1_general_cp1_cs_as ");
			}

			query.append("from LISA_TRANSACTION_FRAME ");
			query.append("where ").append(column).append(" IS NOT NULL ");
			query.append(" and time >= ").append(from.getTime()).append(" and time <= ").append(to.getTime());

			if (columnLikeClause != null) {
				query.append(" and ").append(column).append(" like ?");
			}

			if (moreWhereClauses != null && moreWhereClauses.length > 0) {
				for (String moreWhereClause : moreWhereClauses) {
					query.append(" and ").append(moreWhereClause);
				}
			}

			PreparedStatement ps = c.prepareStatement(query.toString());
			setQueryTimeout(ps);
			if (columnLikeClause != null) {
				ps.setString(1, "%" + columnLikeClause + "%");
			}
			ResultSet rs = null;
			startStatement(ps);
			try {
				long start = System.currentTimeMillis();
				rs = ps.executeQuery();
				long end = System.currentTimeMillis();

				logQueryExecution("getAllObservedValuesForColumn", query.toString(), new ArrayList(), end - start, 0);
			} finally {
				endStatement(ps);
			}

			try {
				while (rs.next()) {
					list.add(rs.getString(1));
				}
			} finally {
				rs.close();
				ps.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (SQLException e) {
			}
		}
		return list;
	}

	/**
	 * Adds the statement to the running set and makes it current, so the most recently started
	 * statement is the one that cancelCurrentQuery targets.
	 */
	private static void startStatement(Statement s) {
		synchronized (s_runningStatements) {
			s_runningStatements.add(s);
			s_currentStatement = s;
		}
	}

	/**
	 * If the finished statement was current, the earliest-started statement still running becomes
	 * current, since LinkedHashSet iterates in insertion order. When none are left, the current
	 * statement is cleared.
	 */
	private static void endStatement(Statement s) {
		synchronized (s_runningStatements) {
			s_runningStatements.remove(s);
			if (s_currentStatement == s) {
				s_currentStatement = s_runningStatements.isEmpty() ? null : s_runningStatements.iterator().next();
			}
		}
	}

	/**
	 * Reads the current statement once into a local, so a concurrent endStatement that clears the
	 * field cannot cause a null dereference between the check and the call.
	 */
	public static void cancelCurrentQuery() {
		Statement s = s_currentStatement;
		if (s != null) {
			try {
				s.cancel();
			} catch (SQLException e) {
				// Doesn't matter if we cannot cancel the statement
			}
		}
	}

	/**
	 * The rule value is in milliseconds and JDBC takes seconds, so 30000 becomes 30; anything
	 * under 1000 becomes 0, which JDBC treats as no limit.
	 */
	private static void setQueryTimeout(Statement s) {
		try {
			s.setQueryTimeout(Rules.transaction_query_timeout.get() / 1000);
		} catch (SQLException e) {
			// Ignore and leave the default timeout
		}
	}

	/**
	 * Queries whose SQL time reaches the warn threshold are logged at warn level and faster ones
	 * at dev level; the load time does not affect the choice. Example line: [SQL][loadFrames][12ms
	 * + 3ms][select ...][[42]].
	 */
	private static void logQueryExecution(String method, String query, List params, long sqlDuration, long loadDuration) {

		if (sqlDuration < Rules.transaction_query_warn_duration.get()) {
			s_logger.dev("[SQL][" + method + "][" + sqlDuration + "ms + " + loadDuration + "ms][" + query + "][" + params + "]");
		} else {
			s_logger.warn("[SQL][" + method + "][" + sqlDuration + "ms + " + loadDuration + "ms][" + query + "][" + params + "]");
		}

	}

	/**
	 * Every method here gets its connection through this method and closes it when done.
	 */
	private static Connection getSafeConnection() throws SQLException {
		return PersistManager.getSafeConnection();
	}

	/**
	 * Prepares a new statement on the given connection on each call; the callers close it
	 * themselves.
	 */
	private static PreparedStatement getCachedStatement(final Connection connection, final String query) throws SQLException {
		return connection.prepareStatement(query);
	}
}
