package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * This class handles the raw traffic tags, and returns a specialized iterator as each of the relevant sections of the stream is hit.
 */
public final class RawTrafficContext extends DocumentParser.Context implements Runnable {
    private static final Tag RAW_TRAFFIC_TAG = new Tag("rawTraffic");

    /**
     * Tells whether we can process a given tag.
     * 
     * @param my_strTag the tag to check.
     * @return whether we can process it.
     */
    public static boolean canProcess(final String my_strTag) {
        return RAW_TRAFFIC_TAG.isUs(my_strTag);
    }

    /**
     * Starts the XML file for raw traffic.
     * 
     * @param my_outWriter the writer to the stream.
     */
    public static final void startXMLFile(final PrintWriter my_outWriter) {
        // The writer is left open until finishXMLFile closes it.
        XMLUtils.streamXMLHeader(my_outWriter);
        XMLHelper.startTag(my_outWriter, RAW_TRAFFIC_TAG.getText(true), 0);
    }

    /**
     * Writes a transaction.
     * 
     * @param my_outWriter the writer to the stream.
     * @param my_tx the transaction.
     */
    public static final void writeXML(final PrintWriter my_outWriter, final Transaction my_tx) {
        // Raw traffic is always written verbose, with transactions indented two levels under the
        // root.
        TransactionContext.writeXML(my_outWriter, my_tx, 2, true);
    }

    /**
     * Finishes the XML file for raw traffic, and closes the writer.
     * 
     * @param my_outWriter the writer to the stream.
     */
    public static final void finishXMLFile(final PrintWriter my_outWriter) {
        XMLHelper.endTag(my_outWriter, RAW_TRAFFIC_TAG.getText(true), 0);
        my_outWriter.close();
    }

    private String sourceName;
    private ParsingTransactionIterator iterator;
    /**
     * Only the first rawTraffic element is treated as the root; later ones go no further.
     */
    private boolean atRoot;
    private Transaction transaction;

    /**
     * Begin the raw traffic parsing process.
     * 
     * @param my_strSourceName the input stream name.
     */
    public RawTrafficContext(final String my_strSourceName) {
        sourceName = my_strSourceName;
        iterator = new ParsingTransactionIterator(null);
        atRoot = true;
        transaction = null;
    }

    /**
     * Get the iterator.
     * 
     * @return the iterator.
     */
    public TrafficMerger.TransactionIterator getIterator() {
        return iterator;
    }

    /**
     * Start parsing the data itself in the background.
     */
    public void startParsing() {
        final Thread nThread = new Thread(this);
        nThread.setName("LISA-SVSE-Raw-Import-Parse-Thread");
        nThread.setDaemon(true);
        nThread.start();
    }

    @Override
    public void run() {
        try {
            new DocumentParser().parse(sourceName, this);
        } catch (final Throwable th) {
            // Propagate the error to the iterator
            iterator.setError(th);
        }
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, final Attributes my_attrs) throws Exception {
        if (atRoot && RAW_TRAFFIC_TAG.isUs(my_strTag)) {
            atRoot = false;
            return this;
        }
        // Transactions are accepted at any depth below the root.
        if (TransactionContext.canProcess(my_strTag)) {
            final TransactionContext ntx = new TransactionContext(my_attrs);
            transaction = ntx.getTransaction();
            return ntx;
        }
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", my_strTag));
    }

    @Override
    protected void childElementComplete(final String my_strTag) {
        if (RAW_TRAFFIC_TAG.isUs(my_strTag)) {
            // Ends the iterator so the consumer's hasNext returns false.
            iterator.complete();
        } else {
            // Every other closing child is taken as a transaction and posted to the consumer.
            iterator.setNextTransaction(transaction);
        }
    }
}
