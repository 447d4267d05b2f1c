package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Frame searches on the v2 schema.
 */
public class TransactionFrameLoader {

	private static final String AGENT_IDS = "select AGENT_ID from LISA_AGENT where AGENT_NAME = ?";

	private static final String TAG_KEYS = "select distinct FKEY from LISA_FRAME_TAGS";

	public static TransactionFrame getFrame(TransactionSearch search, TransactionRetrieval retrieval) throws SQLException {
		List<TransactionFrame> frames = getFrames(search, retrieval);
		return frames.isEmpty() ? null : frames.get(0);
	}

	public static List<TransactionFrame> getFrames(TransactionSearch search, TransactionRetrieval retrieval) throws SQLException {
		TransactionRetrieval.Scope scope = retrieval.getScope();
		boolean transactions = scope == TransactionRetrieval.Scope.TRANSACTIONS;

		long[] agentIds = null;
		if (search.getAgentName() != null) {
			agentIds = getAgentIds(search.getAgentName());
			if (agentIds.length == 0) {
				return new ArrayList<TransactionFrame>();
			}
		}

		List<Integer> categories = search.getCategories().isEmpty() ? Collections.singletonList(Integer.valueOf(-1)) : search.getCategories();
		String[] frameIds = search.getFrameId() != null ? new String[] { search.getFrameId() } : null;

		List<TransactionFrame> frames = new ArrayList<TransactionFrame>();
		for (Integer category : categories) {
			List<TransactionFrame> found = SchemaPersister.v2 ? TransactionLoaderV2.getTransactions(0, 0, search.getFrom(), search.getTo(), agentIds, category.intValue(),
					search.getClassName(), search.getMethodName(), search.getSessionId(), frameIds, search.getMinimumDuration(),
					search.getLocalIP(), 0, search.getRemoteIP(), 0, retrieval.isFilled() && !transactions,
					scope == TransactionRetrieval.Scope.ROOT_FRAMES ? 4L : 0L, search.getTags(), null)
					: TransactionLoader.getTransactions(0, 0, search.getFrom(), search.getTo(), agentIds, category.intValue(),
					search.getClassName(), search.getMethodName(), search.getSessionId(), frameIds, search.getMinimumDuration(),
					search.getLocalIP(), 0, search.getRemoteIP(), 0, retrieval.isFilled() && !transactions,
					scope == TransactionRetrieval.Scope.ROOT_FRAMES, null);
			for (TransactionFrame frame : found) {
				if (search.getTransactionId() == null || search.getTransactionId().equals(frame.getTransactionId())) {
					frames.add(frame);
				}
			}
		}

		if (!transactions) {
			return frames;
		}

		// one frame per transaction is enough to load the whole transaction
		Map<String, String> byTransaction = new LinkedHashMap<String, String>();
		for (TransactionFrame frame : frames) {
			if (!byTransaction.containsKey(frame.getTransactionId())) {
				byTransaction.put(frame.getTransactionId(), frame.getFrameId());
			}
		}
		String[] ids = byTransaction.values().toArray(new String[byTransaction.size()]);
		return SchemaPersister.v2 ? TransactionLoaderV2.getTransactionsTree(ids, retrieval.isFilled()) : TransactionLoader.getTransactionsTree(ids, retrieval.isFilled());
	}

	public static Set<String> getTagKeys() throws SQLException {
		Set<String> keys = new HashSet<String>();
		Connection c = PersistManager.getSafeConnection();
		try {
			PreparedStatement ps = c.prepareStatement(TAG_KEYS);
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					keys.add(rs.getString(1));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			c.close();
		}
		return keys;
	}

	/**
	 * Links the frames to their parents found in the list and returns the frames whose parent is
	 * not in it, in list order.
	 */
	public static List<TransactionFrame> toTree(List<TransactionFrame> frames) {
		Map<String, TransactionFrame> byId = new HashMap<String, TransactionFrame>(frames.size());
		for (TransactionFrame frame : frames) {
			byId.put(frame.getFrameId(), frame);
		}
		List<TransactionFrame> roots = new ArrayList<TransactionFrame>();
		for (TransactionFrame frame : frames) {
			TransactionFrame parent = frame.getParentId() != null ? byId.get(frame.getParentId()) : null;
			if (parent != null && parent != frame) {
				frame.setParent(parent);
				parent.addChild(frame);
			} else {
				roots.add(frame);
			}
		}
		return roots;
	}

	private static long[] getAgentIds(String agentName) throws SQLException {
		List<Long> ids = new ArrayList<Long>();
		Connection c = PersistManager.getSafeConnection();
		try {
			PreparedStatement ps = c.prepareStatement(AGENT_IDS);
			try {
				ps.setString(1, agentName);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					ids.add(Long.valueOf(rs.getLong(1)));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			c.close();
		}
		long[] ret = new long[ids.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ids.get(i).longValue();
		}
		return ret;
	}
}
