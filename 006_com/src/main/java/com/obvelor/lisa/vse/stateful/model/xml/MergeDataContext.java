package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

/**
 * This handles the various tags for the merge import flow, and returns specialized iterators as each of the relevant sections of the stream is hit.
 */
public final class MergeDataContext extends DocumentParser.Context implements Runnable {
    /**
     * Expected layout: traffic at depth zero, then session or stateless sections at depth one,
     * then transactions at depth two.
     */
    private static final Tag TRAFFIC_TAG = new Tag("traffic");
    private static final Tag SESSION_TAG = new Tag("session");
    private static final Tag STATELESS_TAG = new Tag("stateless");
    private static final Attr TOKEN_PATTERN_ATTR = new Attr("tokenPattern");

    /**
     * Tells whether we can process a given tag.
     * 
     * @param my_strTag the tag to check.
     * @return whether we can process it.
     */
    public static boolean canProcess(final String my_strTag) {
        return TRAFFIC_TAG.isUs(my_strTag);
    }

    private String sourceName;
    private ParsingSessionIterator sessionIterator;
    private ParsingTransactionIterator statelessIterator;
    private ParsingTransactionIterator currentIterator;
    private Transaction transaction;
    private int depth;

    /**
     * Construct the context for the merge import.
     * @param my_strSourceName source name of where to obtain the merge data feed from
     */
    public MergeDataContext(final String my_strSourceName) {
        sourceName = my_strSourceName;
        sessionIterator = new ParsingSessionIterator();
        statelessIterator = new ParsingTransactionIterator(null);
        transaction = null;
        depth = 0;
    }

    /**
     * Get the conversation iterator for the merger.
     * 
     * @return the conversation iterator.
     */
    public TrafficMerger.ConversationIterator getConversationIterator() {
        return sessionIterator;
    }

    /**
     * Get the transaction iterator for the stateless flow.
     * 
     * @return the iterator.
     */
    public TrafficMerger.TransactionIterator getStatelessIterator() {
        return statelessIterator;
    }

    /**
     * Start parsing the data itself in the background.
     */
    public void startParsing() {
        // Parsing runs on a daemon thread so the consumer can pull transactions through the
        // iterators as they are parsed; the thread never keeps the JVM alive.
        final Thread nThread = new Thread(this);
        nThread.setName("LISA-SVSE-Merge-Import-Parse-Thread");
        nThread.setDaemon(true);
        nThread.start();
    }

    @Override
    public void run() {
        // Reset so a failure before any section starts propagates only to the two fixed iterators.
        currentIterator = null;
        depth = 0;
        try {
            new DocumentParser().parse(sourceName, this);
        } catch (final Throwable th) {
            // Propagate the error to all iterators
            sessionIterator.setError(th);
            statelessIterator.setError(th);
            // The stateless iterator was already failed above; failing it twice would block in
            // clearToPost because its single permit is taken.
            if (currentIterator != null && !currentIterator.equals(statelessIterator)) {
                currentIterator.setError(th);
            }
        }
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, final Attributes my_attrs) throws Exception {
        if (depth == 0 && TRAFFIC_TAG.isUs(my_strTag)) {
            depth++;
            return this;
        }
        if (depth == 1 && SESSION_TAG.isUs(my_strTag)) {
            // Each session gets its own transaction iterator, posted to the session iterator; this
            // blocks until the consumer has taken the previous one.
            currentIterator = new ParsingTransactionIterator(TOKEN_PATTERN_ATTR.getValue(my_attrs));
            sessionIterator.setNextIterator(currentIterator);
            depth++;
            return this;
        }
        if (depth == 1 && STATELESS_TAG.isUs(my_strTag)) {
            // Sessions are assumed to come before the stateless section, so the session iterator
            // is finished once stateless data begins.
            sessionIterator.complete();
            currentIterator = statelessIterator;
            depth++;
            return this;
        }
        if (depth == 2 && TransactionContext.canProcess(my_strTag)) {
            // Only the transaction is kept here; it is posted when its element closes, in
            // childElementComplete.
            final TransactionContext ntx = new TransactionContext(my_attrs);
            transaction = ntx.getTransaction();
            return ntx;
        }
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", my_strTag));
    }

    @Override
    protected void childElementComplete(final String my_strTag) {
        if (TRAFFIC_TAG.isUs(my_strTag)) {
            // Both are completed at the end of traffic so consumers waiting on either one are
            // released even if a section was absent.
            statelessIterator.complete();
            sessionIterator.complete();
            depth--;
        } else if (SESSION_TAG.isUs(my_strTag) || STATELESS_TAG.isUs(my_strTag)) {
            // Closing a session or stateless section ends only the iterator that was current for
            // it.
            currentIterator.complete();
            depth--;
        } else {
            // Any other closing child is a transaction at depth two, handed to the consumer of the
            // current section.
            currentIterator.setNextTransaction(transaction);
        }
    }
}
