package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static shortcuts over the {@link TransactionsClient} for the Pathfinder steps and tools: agent
 * names, transaction searches, service-boundary trees, and export/import of transactions as a zip
 * with one XML entry per transaction.
 */
public final class AgentHelper {

    private static final Log s_log = Log.getLogger(AgentHelper.class.getName());

    /** What the id given to {@link #getServiceBoundedTree} names. */
    public enum ByField {
        FRAME_ID, TRANSACTION_ID
    }

    private AgentHelper() {
    }

    public static TransactionsClient getTransactionsClient() {
        return AgentClient.getInstance().getTransactionClient();
    }

    /** Name of the agent with that guid, live or persisted; null when unknown. */
    public static String getAgentName(long agentGuid) {
        IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo(agentGuid);
        try {
            if (info == null) {
                info = AgentClient.getInstance().getPersistedAgentInfo(agentGuid);
            }
        } catch (SQLException e) {
            s_log.warn("getAgentName " + agentGuid + ": " + e.getMessage());
        }
        return info == null ? null : info.getName();
    }

    /** Cuts the frame's link to its parent, so it roots a tree of its own. */
    public static void detachFromParent(TransactionFrame frame) {
        frame.setParent(null);
    }

    /** Ids of the matching transactions; empty when the search fails. */
    public static List<String> findTransactionIds(int offset, int limit, Date from, Date to, String localIP, String remoteIP,
            int category, String clazz, String method, String sessionId, String transactionId, int minDuration,
            String agentName, Map tags, boolean ordered, int maxRows) {
        List<String> ids = new ArrayList<String>();
        try {
            getTransactionsClient().getTransactionIds(ids, offset, limit, from, to, agentName, category, clazz, method,
                    sessionId, minDuration, transactionId, localIP, remoteIP, tags, ordered, maxRows);
        } catch (SQLException e) {
            s_log.error("findTransactionIds", e);
        }
        return ids;
    }

    /**
     * Loads the transaction holding the frame (or the transaction itself), detaches the frame and
     * filters it down to its service boundaries; null when it is not found.
     */
    public static ServiceBoundaryTransactionFrameFilter getServiceBoundedTree(String id, ByField field) {
        TransactionFrame frame = null;
        try {
            if (field == ByField.TRANSACTION_ID) {
                frame = getTransactionsClient().getRootFrameWithChildren(id);
            } else {
                TransactionFrame single = getTransactionsClient().getSingleTransaction(id);
                if (single != null) {
                    frame = findFrame(getTransactionsClient().getRootFrameWithChildren(single.getTransactionId()), id);
                }
            }
        } catch (SQLException e) {
            s_log.error("getServiceBoundedTree " + id, e);
        }
        if (frame == null) {
            return null;
        }
        ServiceBoundaryTransactionFrameFilter filter = new ServiceBoundaryTransactionFrameFilter();
        detachFromParent(frame);
        filter.filterInPlace(frame);
        return filter;
    }

    private static TransactionFrame findFrame(TransactionFrame frame, String frameId) {
        if (frame == null || frameId.equals(frame.getFrameId())) {
            return frame;
        }
        for (Iterator i = frame.getChildren().iterator(); i.hasNext();) {
            TransactionFrame found = findFrame((TransactionFrame) i.next(), frameId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes the transactions with those root frame ids to the stream. */
    public static void exportTransactions(List<String> ids, OutputStream out) throws IOException {
        List<TransactionFrame> frames;
        try {
            frames = getTransactionsClient().getTransactionsTree(ids.toArray(new String[ids.size()]));
        } catch (SQLException e) {
            throw new IOException(e);
        }
        ZipOutputStream zos = new ZipOutputStream(out);
        int n = 0;
        for (TransactionFrame frame : frames) {
            zos.putNextEntry(new ZipEntry(n++ + ".xml"));
            zos.write(frame.toXML().getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.finish();
    }

    /**
     * Reads the transactions of the stream into the Pathfinder DB. result gets the number imported
     * and the number of entries skipped as not being transactions.
     */
    public static void importTransactionsV2(List<Integer> result, InputStream in) throws IOException {
        List<TransactionFrame> imported = new ArrayList<TransactionFrame>();
        int skipped = 0;
        ZipInputStream zis = new ZipInputStream(in);
        byte[] buf = new byte[8192];
        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
            if (!entry.getName().endsWith(".xml")) {
                skipped++;
                continue;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int n = zis.read(buf); n > 0; n = zis.read(buf)) {
                bos.write(buf, 0, n);
            }
            imported.add(new TransactionFrame().fromXML(bos.toString("UTF-8")));
        }
        if (!imported.isEmpty()) {
            PersistManager.persistTransactions(imported);
        }
        result.add(imported.size());
        result.add(skipped);
    }
}
