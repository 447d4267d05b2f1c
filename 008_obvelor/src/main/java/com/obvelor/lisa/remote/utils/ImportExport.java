package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Moves transactions between Pathfinder DBs: a zip file with an XML entry per transaction (its
 * root frame with all its frames).
 */
public class ImportExport {

    private static final Log s_log = Log.getLogger(ImportExport.class.getName());

    private ImportExport() {
    }

    /**
     * Writes the transactions to the zip file.
     * 
     * @return the transactions written
     */
    public static List<TransactionFrame> doTransactionsExport(List<TransactionFrame> frames, File toFile) {
        List<TransactionFrame> exported = new ArrayList<TransactionFrame>();
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(toFile));
            try {
                for (TransactionFrame frame : frames) {
                    zos.putNextEntry(new ZipEntry(exported.size() + ".xml"));
                    zos.write(frame.toXML().getBytes("UTF-8"));
                    zos.closeEntry();
                    exported.add(frame);
                }
            } finally {
                zos.close();
            }
        } catch (IOException e) {
            s_log.error("Could not export transactions to " + toFile, e);
        }
        return exported;
    }

    /**
     * Reads the transactions of the zip file and stores them in the Pathfinder DB.
     * 
     * @return the transactions read
     */
    public static List<TransactionFrame> doTransactionsImport(File fromFile) {
        List<TransactionFrame> imported = new ArrayList<TransactionFrame>();
        try {
            InputStream in = new FileInputStream(fromFile);
            try {
                readZip(in, imported);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            s_log.error("Could not import transactions from " + fromFile, e);
        }
        if (!imported.isEmpty()) {
            PersistManager.persistTransactions(imported);
        }
        return imported;
    }

    /**
     * Reads the transactions of the zip stream into dest, skipping those whose frame id is already
     * in source, and adds the known agents they come from to agents; stores them in the
     * Pathfinder DB when persist is set.
     */
    public static void doTransactionsImport(List<TransactionFrame> source, List<TransactionFrame> dest, Set<IAgentInfo> agents,
            InputStream in, boolean persist) throws IOException {
        Set<String> known = new HashSet<String>();
        for (TransactionFrame frame : source) {
            known.add(frame.getFrameId());
        }
        List<TransactionFrame> read = new ArrayList<TransactionFrame>();
        readZip(in, read);
        List<TransactionFrame> imported = new ArrayList<TransactionFrame>();
        for (TransactionFrame frame : read) {
            if (known.add(frame.getFrameId())) {
                imported.add(frame);
                IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo(frame.getAgentGuid());
                if (info != null) {
                    agents.add(info);
                }
            }
        }
        dest.addAll(imported);
        if (persist && !imported.isEmpty()) {
            PersistManager.persistTransactions(imported);
        }
    }

    private static void readZip(InputStream in, List<TransactionFrame> frames) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        byte[] buf = new byte[8192];
        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
            if (!entry.getName().endsWith(".xml")) {
                continue;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int n = zis.read(buf); n > 0; n = zis.read(buf)) {
                bos.write(buf, 0, n);
            }
            frames.add(new TransactionFrame().fromXML(bos.toString("UTF-8")));
        }
    }
}
