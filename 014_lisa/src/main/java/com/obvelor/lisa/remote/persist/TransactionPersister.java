/*
 * Writes captured transaction frame trees into LISA_TRANSACTION_FRAME and LISA_FRAME_DATA, and
 * later re-parents, flags or deletes those rows. Each entry method takes its own connection from
 * PersistManager, does its work, closes the connection and logs any failure instead of throwing
 * it. Persisting walks each frame tree recursively, queuing one frame row per frame and one data
 * row for each frame that carries request, response or state, with unusable ids replaced before
 * any value is bound. Every delete path clears LISA_FRAME_DATA before LISA_TRANSACTION_FRAME,
 * because the filtered data deletes find their rows through the frame table and would match
 * nothing once the frames were gone.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static facility for persisting, updating and deleting transaction frames.
 */
public class TransactionPersister {
    // Constants
    //
    private static final String FRAME_INSERT =
        "insert into LISA_TRANSACTION_FRAME (FRAME_ID, PARENT_ID, " +
            "TRANSACTION_ID, AGENT_ID, THREAD_NAME, CLASSNAME, METHOD, " +
            "SIGNATURE, MODIFIERS, SOURCE, ARGS, RESULT, SESSION_ID, TIME, " +
            "ORDINAL, CLOCK_DURATION, CPU_DURATION, LEK_INFO, CATEGORY, " +
            "LOCAL_IP, LOCAL_PORT, REMOTE_IP, REMOTE_PORT, FLAGS, COMPLEXITY) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * One row per frame that has request, response or state; FRAME_ID links it to the frame row
     * with the same id, so both must be bound from the same, already sanitized id.
     */
    private static final String FRAME_DATA_INSERT =
            "insert into LISA_FRAME_DATA (FRAME_ID, STATE, REQUEST, RESPONSE, CDATA) " +
            "values (?, ?, ?, ?, ?)";

    /**
     * FLAGS changes by plain addition: a row holding 3 updated with 8 ends at 11.
     */
    private static final String FRAME_ADD_FLAGS_BY_TRANSACTION =
        "update LISA_TRANSACTION_FRAME set FLAGS = FLAGS + ? WHERE TRANSACTION_ID = ?";

    /**
     * Plain subtraction of the given amount from FLAGS on every frame of the transaction.
     */
    private static final String FRAME_REMOVE_FLAGS_BY_TRANSACTION =
        "update LISA_TRANSACTION_FRAME set FLAGS = FLAGS - ? WHERE TRANSACTION_ID = ?";

    /**
     * Shared filter for age-based deletes: rows older than the given span, with nonzero time, and
     * with FLAGS mod 16 below 8 (integer division), so the 8 bit is clear. Example: flags 21 gives
     * 21 - 16 = 5, which qualifies; flags 9 gives 9, which does not.
     */
    private static final String DELETE_BY_TIME_SQL =
        "from LISA_TRANSACTION_FRAME where (? - time) > ? and time <> 0 " +
                "and flags - 16 * (flags / 16) < 8";

    private static final String FRAME_DELETE_BY_TIME =
        "delete " + DELETE_BY_TIME_SQL;

    /**
     * Reuses the same filter as a subquery so the data rows removed are those of exactly the
     * frames the frame delete will remove; it must run first.
     */
    private static final String FRAME_DATA_DELETE_BY_TIME =
            "delete from LISA_FRAME_DATA where FRAME_ID IN " +
                    "(select FRAME_ID " + DELETE_BY_TIME_SQL + ")";

    private static final String FRAME_DELETE_BY_FRAME_ID =
            "delete from LISA_TRANSACTION_FRAME where FRAME_ID = ?";

    private static final String FRAME_DATA_DELETE_BY_FRAME_ID =
            "delete from LISA_FRAME_DATA where FRAME_ID = ?";

    private static final String FRAME_DELETE_BY_TRANSACTION_ID =
            "delete from LISA_TRANSACTION_FRAME where TRANSACTION_ID = ?";

    /**
     * Selects data rows through the frame table, so it has to run before the frame delete for the
     * same transaction.
     */
    private static final String FRAME_DATA_DELETE_BY_TRANSACTION_ID =
            "delete from LISA_FRAME_DATA where FRAME_ID in " +
                    "(select FRAME_ID from LISA_TRANSACTION_FRAME where TRANSACTION_ID = ?)";

    private static final Log s_logger =
        Log.getLogger(TransactionPersister.class.getName());

    /**
     * Matches ids shaped as digits and dots, a colon and digits, twice, then digits, with the
     * three parts joined by double colons; matching ids are replaced by UUID.newUUID values before
     * storage.
     */
    private static final Pattern s_unsafeId =
            Pattern.compile("[\\d\\.]*:\\d+::[\\d\\.]*:\\d+::\\d+");

    /**
     * Store standalone transaction frame.
     *
     * @param transactions   list of TransactionFrame instances
     */
    static synchronized void persistTransactions(List transactions) {
        try {
            s_logger.debug("Persisting " + transactions.size() + " transactions...");
            Connection c;

            try {
                // Auto-commit is turned off so both batches succeed or fail together under one
                // commit.
                c = PersistManager.getSafeConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                s_logger.error("getConnection", e);
                return;
            }

            // Try to persist everything in one batch; if that fails, fall
            // back to persisting each transaction on its own. This uses two
            // distinct bulk inserts - one for transactions and one for frame
            // data.
            //
            PreparedStatement ps = c.prepareStatement(FRAME_INSERT);
            PreparedStatement ps2 = c.prepareStatement(FRAME_DATA_INSERT);

            try {
                Iterator it = transactions.iterator();

                while (it.hasNext()) {
                    TransactionFrame frame = (TransactionFrame)it.next();

                    // Each listed frame is treated as a transaction root: after any id replacement
                    // its transaction id is set to its own frame id.
                    if (s_unsafeId.matcher(frame.getFrameId()).matches()) {
                        frame.setFrameId(UUID.newUUID());
                    }

                    frame.setTransactionId(frame.getFrameId());
                    frame.pushTransactionId();
                    // The frame row is queued before the data row so persistTransaction can
                    // replace an id first and persistTransactionData then binds the new one.
                    persistTransaction(ps, frame, 0);
                    persistTransactionData(ps2, frame);
                }

                // Frame rows are executed before data rows, inside the same transaction, then
                // committed once.
                ps.executeBatch();
                ps2.executeBatch();
                c.commit();

                s_logger.debug("Persisted " + transactions.size() + " transactions...");
            } catch (SQLException e) {
                // The failed work is rolled back and anything left queued on ps and ps2 is
                // cleared before the single-frame retries.
                s_logger.warn("Batch persist failed. Persisting individual transactions... " +
                        e + (e.getNextException() != null ?
                                e.getNextException().toString() : ""));
                c.rollback();
                ps.clearBatch();
                ps2.clearBatch();
                Iterator it = transactions.iterator();

                // Retry pass: each frame tree is executed and committed on its own, so one bad
                // tree is rolled back, logged and skipped without losing the others. Ids replaced
                // in the first pass stay replaced, since the frame objects were changed in place.
                while (it.hasNext()) {
                    TransactionFrame frame = (TransactionFrame)it.next();

                    try {
                        persistTransaction(ps, frame, 0);
                        persistTransactionData(ps2, frame);
                        ps.executeBatch();
                        ps2.executeBatch();
                        c.commit();
                    } catch (SQLException ee) {
                        s_logger.error("persistTransactions: ",
                                (ee.getNextException() != null ?
                                        ee.getNextException() : ee));
                        s_logger.warn("Offending transaction: " +
                                frame.toDebugString());
                        c.rollback();
                        ps.clearBatch();
                        ps2.clearBatch();
                    }
                }

            } finally {
                // Closes the connection whether the batch, the retries or both ran.
                c.close();
            }
        } catch (Exception e) {
            // Any other failure, including one from prepareStatement or rollback, is only logged.
            s_logger.error("persistTransactions", e);
        }
    }

    /**
     * Binds one row per frame into the batch and recurses into children with depth + 1; depth only
     * decides whether a global root gets a null parent.
     */
    private static void persistTransaction(PreparedStatement ps,
                                           TransactionFrame frame, int depth)
            throws SQLException {
        // Replace frame ids that would cause primary/foreign key constraint problems
        //
        if (frame.getFrameId().length() != 36 ||
                frame.getFrameId().startsWith("cafe") ||
                    s_unsafeId.matcher(frame.getFrameId()).matches()) {
            String oldId = frame.getFrameId();
            frame.setFrameId(UUID.newUUID());
            s_logger.debug("persistTransaction: replacing " + oldId +
                    " with " + frame.getFrameId());
            // When a global root's id changes, its transaction id is moved to the new id so the
            // root still names its own transaction.
            if (frame.isGlobalRoot()) {
                frame.setTransactionId(frame.getFrameId());
                frame.pushTransactionId();
            }
            s_logger.dev("Sanitized frame id: " +
                        oldId + " -> " + frame.getFrameId());
        }

        // Parameters are bound in the exact column order of FRAME_INSERT, 1 through 25; adding or
        // moving a column means changing both together.
        int cnt = 1;
        ps.setString(cnt++, frame.getFrameId());
        // Only the top-level call on a global root stores a null PARENT_ID; a global root reached
        // as a child keeps its parent id.
        ps.setString(cnt++, depth == 0 && frame.isGlobalRoot() ?
                null : StringUtils.truncate(frame.getParentId(), 64));
        // Text values are cut to fixed lengths, for example 64 for ids, 16 for IP strings and 1024
        // for arguments, before binding.
        ps.setString(cnt++, StringUtils.truncate(frame.getTransactionId(), 64));
        ps.setLong(cnt++, frame.getAgentGuid());
        ps.setString(cnt++, StringUtils.truncate(frame.getThreadName(), 256));
        ps.setString(cnt++, StringUtils.truncate(frame.getClassName(), 256));
        ps.setString(cnt++, StringUtils.truncate(frame.getMethod(), 128));
        ps.setString(cnt++, StringUtils.truncate(frame.getSignature(), 256));
        ps.setLong(cnt++, frame.getModifiers());
        ps.setString(cnt++, StringUtils.truncate(frame.getSource(), 256));
        ps.setString(cnt++, StringUtils.truncate(frame.getArgumentsString(), 1024));
        ps.setString(cnt++, StringUtils.truncate(frame.getResult(), 256));
        ps.setString(cnt++, StringUtils.truncate(frame.getSessionId(), 128));
        ps.setLong(cnt++, frame.getTime());
        ps.setLong(cnt++, frame.getOrdinal());
        ps.setLong(cnt++, frame.getClockDuration());
        ps.setLong(cnt++, frame.getCpuDuration());
        ps.setString(cnt++, StringUtils.truncate(frame.getLekInfo(), 256));
        ps.setInt(cnt++, frame.getCategory());
        ps.setString(cnt++, StringUtils.truncate(frame.getLocalIP(), 16));
        ps.setInt(cnt++, frame.getLocalPort());
        ps.setString(cnt++, StringUtils.truncate(frame.getRemoteIP(), 16));
        ps.setInt(cnt++, frame.getRemotePort());
        ps.setLong(cnt++, frame.getFlags());
        ps.setLong(cnt, frame.getComplexity());
        ps.addBatch();

        // Traverse all children
        //
        Iterator it = frame.getChildren().iterator();

        while (it.hasNext()) {
            TransactionFrame child = (TransactionFrame)it.next();

            // Skipping a frame that lists itself as a child prevents endless recursion.
            if (frame == child) {
                continue;
            }

            persistTransaction(ps, child, depth + 1);
        }
    }

    /**
     * Walks the same tree as persistTransaction and must be called after it on the same frame, so
     * the FRAME_ID bound here is the sanitized one.
     */
    private static void persistTransactionData(PreparedStatement ps2,
                                               TransactionFrame frame)
            throws SQLException {
        // A frame with only cdata gets no data row; children are still visited whether or not this
        // frame got a row.
        if (frame.getRequest() != null ||
                frame.getResponse() != null || frame.getState() != null) {
            int cnt2 = 1;

            ps2.setString(cnt2++, frame.getFrameId());
            ps2.setString(cnt2++, frame.getStateCompressed());
            ps2.setString(cnt2++, frame.getRequestCompressed());
            ps2.setString(cnt2++, frame.getResponseCompressed());
            ps2.setString(cnt2, frame.getCdata());
            ps2.addBatch();
        }

        // Traverse all children
        //
        Iterator it = frame.getChildren().iterator();

        while (it.hasNext()) {
            TransactionFrame child = (TransactionFrame)it.next();

            if (frame == child) {
                continue;
            }

            persistTransactionData(ps2, child);
        }
    }

    /**
     * Reattach a transaction to another one.
     */
    static void reattachTransaction(TransactionFrame frame) {
        // A frame without a parent gets a newly generated parent id, which the first update then
        // stores.
        if (frame.getParentId() == null) {
            frame.setParentId(UUID.newUUID());
        }

        // Collect every frame of the transaction tree
        //
        List tree = frame.selectAll(new ITransactionTraversal() {
                // Accepting every frame makes selectAll return the whole tree, which becomes the
                // IN list of the second update.
                public boolean traverse(TransactionFrame frame) {
                    return true;
                }
            });

        // Do a bulk update of the new transaction id from the contents of the
        // tree list
        //
        try {
            Connection c;

            try {
                c = PersistManager.getSafeConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                s_logger.error("getConnection", e);
                return;
            }

            // The first update changes only the given frame's parent; the second stamps the
            // frame's transaction id on every frame in the tree.
            StringBuffer u1 = new StringBuffer("update LISA_TRANSACTION_FRAME set PARENT_ID = ? WHERE FRAME_ID = ?");
            StringBuffer u2 = new StringBuffer("update LISA_TRANSACTION_FRAME set TRANSACTION_ID = ? WHERE FRAME_ID IN (");

            Iterator it = tree.iterator();

            // Builds one placeholder per tree frame: three frames give "IN (?,?,?)".
            while (it.hasNext()) {
                it.next();
                u2.append("?");
                u2.append(it.hasNext() ? "," : ")");
            }

            PreparedStatement ps = c.prepareStatement(u1.toString());
            ps.setString(1, frame.getParentId());
            ps.setString(2, frame.getFrameId());

            PreparedStatement ps2 = c.prepareStatement(u2.toString());
            // Placeholder 1 is the new transaction id; frame ids fill placeholders 2 onward in the
            // same order the list was built.
            ps2.setString(1, frame.getTransactionId());

            int param = 2;
            it = tree.iterator();

            while (it.hasNext()) {
                TransactionFrame child = (TransactionFrame)it.next();
                ps2.setString(param++, child.getFrameId());
            }

            try {
                // Both updates are committed together, so the parent change and the transaction id
                // change land at once.
                ps.executeUpdate();
                ps2.executeUpdate();
                c.commit();

                s_logger.debug("Updated " + frame + "...");
            } catch (SQLException e) {
                // An update failure is logged and the connection is still closed in the finally
                // block.
                s_logger.warn("Persist failed:" + e +
                        (e.getNextException() != null ? e.getNextException().toString() : ""));
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.getLogger().error("detachTransaction", e);
        }
    }

    /**
     * Wipe all transactions from the database.
     *
     * @param agentId   0 to clear all, agent id otherwise.
     */
    static void clearTransactions(long agentId) {
        try {
            s_logger.debug("Clearing transactions...");
            Connection c;

            try {
                c = PersistManager.getSafeConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                s_logger.error("clearTransactions", e);
                return;
            }

            try {
                // An agent id of 0 selects every agent's rows; any other value limits the delete
                // to that agent.
                if (agentId == 0) {
                    Statement statement = c.createStatement();
                    // Derby gets two plain deletes, data table first; other databases receive one
                    // string holding two truncate statements with cascade.
                    if (PersistManager.isDerby()) {
                        statement.executeUpdate("delete from LISA_FRAME_DATA");
                        statement.executeUpdate("delete from LISA_TRANSACTION_FRAME");
                    } else {
                        statement.executeUpdate(
                                "truncate table LISA_FRAME_DATA cascade; truncate table " +
                                        "LISA_TRANSACTION_FRAME cascade");
                    }
                    statement.close();
                } else {
                    // Data rows of the agent's frames are removed first, found through the frame
                    // table while those frames still exist.
                    PreparedStatement ps = c.prepareStatement(
                        "delete from LISA_FRAME_DATA where FRAME_ID in " +
                        "(select FRAME_ID from LISA_TRANSACTION_FRAME where AGENT_ID = ?)");
                    ps.setLong(1, agentId);
                    ps.executeUpdate();
                    ps.close();
                    ps = c.prepareStatement(
                        "delete from LISA_TRANSACTION_FRAME where AGENT_ID = ?");
                    ps.setLong(1, agentId);
                    ps.executeUpdate();
                    ps.close();
                }

                // One commit covers both deletes because auto-commit was turned off above.
                c.commit();
            } finally {
                c.close();
            }
        } catch (Exception x) {
            s_logger.error("clearTransactions", x);
        } finally {
            // This message is logged whether or not the clear succeeded.
            s_logger.debug("Transactions cleared...");
        }
    }

    /**
     * Clear (permanently delete) a transaction frame by frame id.
     *
     * @param frameId   the frameId.
     */
    static int clearTransaction(String frameId) {
        // Deletes the frame's data row then the frame row, each keyed by the same frame id.
        int rows = 0;
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            // Both statements take the id at parameter 1, so i is never advanced.
            int i = 1;

            conn = PersistManager.getSafeConnection();
            stmt = conn.prepareStatement(FRAME_DATA_DELETE_BY_FRAME_ID);
            stmt.setString(i, frameId);
            rows = stmt.executeUpdate();
            stmt.close();

            // rows is replaced here, so the returned count is the frame-table delete count, or 0
            // if the first delete failed.
            stmt = conn.prepareStatement(FRAME_DELETE_BY_FRAME_ID);
            stmt.setString(i, frameId);
            rows = stmt.executeUpdate();
        } catch (SQLException e) {
            s_logger.error("TransactionPersister.clearTransaction", e);
        } catch (Exception e) {
            s_logger.error("TransactionPersister.clearTransaction", e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return rows;
    }

    /**
     * Clear (permanently delete) transactions from the database older than millis.
     *
     * @param millis   older than millis.
     */
    static int clearTransactionsOlderThan(long millis) {
        int rows = 0;
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            int i = 1;
            // One timestamp is taken and bound into both deletes so they use the same cutoff.
            // Example: currentTime 100000 and millis 60000 remove a row with time 30000 (70000 >
            // 60000) but keep one with time 50000.
            long currentTime = new Date().getTime();

            conn = PersistManager.getSafeConnection();
            stmt = conn.prepareStatement(FRAME_DATA_DELETE_BY_TIME);
            stmt.setLong(i++, currentTime);
            stmt.setLong(i, millis);
            s_logger.dev("TransactionPersister frame data delete older than  " +
                    millis + " millis - executing");
            rows = stmt.executeUpdate();
            s_logger.dev("TransactionPersister frame data delete older than " +
                    millis + " millis - done");
            stmt.close();

            i = 1;
            stmt = conn.prepareStatement(FRAME_DELETE_BY_TIME);
            stmt.setLong(i++, currentTime);
            stmt.setLong(i, millis);
            s_logger.dev("TransactionPersister frame delete older than " +
                    millis + " millis - executing");
            // The returned value adds the frame count to the data count from the first delete.
            rows += stmt.executeUpdate();
            s_logger.dev("TransactionPersister frame delete older than " +
                    millis + " millis - done");
        } catch (SQLException e) {
            s_logger.error("TransactionPersister.clearTransactionsOlderThan", e);
        } catch (Exception e) {
            s_logger.error("TransactionPersister.clearTransactionsOlderThan", e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return rows;
    }

    /**
     * Deletes all data rows and frame rows of one transaction and returns the frame delete count,
     * or 0 when an error occurs before any delete finishes.
     */
    public static int deleteByTransactionId(String transactionId) {
        int rows = 0;
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            int i = 1;

            conn = PersistManager.getSafeConnection();
            // Data rows are located through LISA_TRANSACTION_FRAME, so this delete must precede
            // the frame delete.
            stmt = conn.prepareStatement(FRAME_DATA_DELETE_BY_TRANSACTION_ID);
            stmt.setString(i, transactionId);
            rows = stmt.executeUpdate();
            stmt.close();

            stmt = conn.prepareStatement(FRAME_DELETE_BY_TRANSACTION_ID);
            stmt.setString(i, transactionId);
            rows = stmt.executeUpdate();
        } catch (SQLException e) {
            s_logger.error("TransactionPersister.deleteByTransactionId", e);
        } catch (Exception e) {
            s_logger.error("TransactionPersister.deleteByTransactionId", e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return rows;
    }

    /**
     * Update a transaction from the database.
     *
     * @param flags     the flags to add or subtract.
     * @param add       true to add the flags, false to subtract.
     */
    static synchronized
    void updateTransaction(String transactionId, long flags, boolean add) {
        try {
            Connection c;
            String s;

            try {
                c = PersistManager.getSafeConnection();
                // The add flag only chooses between the addition and subtraction statements; both
                // bind flags at parameter 1 and the transaction id at parameter 2.
                s = add ? FRAME_ADD_FLAGS_BY_TRANSACTION :
                          FRAME_REMOVE_FLAGS_BY_TRANSACTION;
            } catch (SQLException e) {
                s_logger.error("getConnection", e);
                return;
            }

            try {
                PreparedStatement ps = c.prepareStatement(s);
                ps.setLong(1, flags);
                ps.setString(2, transactionId);
                // Every frame row with this transaction id is changed; a transaction id with no
                // rows changes nothing and raises no error.
                ps.executeUpdate();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            s_logger.error("updateTransaction " + transactionId, e);
        }
    }

}
