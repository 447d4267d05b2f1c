/*
 * Sits between sources and receivers: it is a receiver for the sources it tracks and a source for
 * its own receivers. It passes on non-error messages only when their response correlation id
 * matches its current cid under the scheme. Error messages pass unfiltered. Changing the cid makes
 * the tracker re-register sources. Once used and empty, the filter closes, unregisters its sources
 * and drops whatever is pending.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.test.LisaException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncMessageFilter<M,D> extends AbstractAsyncMessageSource<M,D> implements AsyncMessageReceiver<M,D>, AsyncMessageSource<M,D> {

    private static final Log logger = LogFactory.getLog(AsyncMessageFilter.class);

    public static final String TYPE = "com.obvelor.lisa.messaging.async.AsyncMessageFilter"; //$NON-NLS-1$

    private final AsyncMessageSourceTracker<M,D> tracker;
    private final AssetContext context;
    private final CorrelationScheme<M> scheme;
    private String cid;

    public AsyncMessageFilter(AssetContext context, CorrelationScheme<M> scheme, String cid) {
        this.context = context;
        this.scheme = scheme;
        this.cid = cid;
        // The tracker is given this filter; addSource hands each new source to it.
        this.tracker = new AsyncMessageSourceTracker<M,D>(this);
        if (cid != null && logger.isTraceEnabled()) {
            logger.trace("Async filter(" + identifySource() + ") using CID: " + cid); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void addSource(AsyncMessageSource<M,D> messageSource) {
        this.tracker.registerAsyncMessageSource(messageSource);
    }

    @Override
    public synchronized boolean closeIfUsedAndEmpty() {
        if (!isUsedAndEmpty()) return false;
        close();
        return true;
    }

    @Override
    protected synchronized void close() {
        super.close();
        // The closed flag is set first, so notifyReceivers already refuses messages while sources
        // are unregistered and pending ones dropped.
        this.tracker.unregisterAsyncMessageSources();
        dropMessages();
    }

    @Override
    public boolean put(AsyncMessage<M, D> asyncMessage) {
        if (asyncMessage.isError()) {
            // Errors skip correlation and reach receivers even when no cid is set.
            return notifyReceivers(asyncMessage);
        }

        String requestCid = getCorrelationId();
        // With no cid, every non-error message is refused, and the source sees put return false.
        if (requestCid == null) return false;

        // With no scheme, every non-error message passes once a cid is set.
        if (this.scheme != null) {
            try {
                // Reading the payload caches it on the message for later readers.
                String responseCid = this.scheme.getResponseCorrelationId(this.context, asyncMessage.getMessagePayload(this.context));
                if (!this.scheme.correlates(requestCid, responseCid)) return false;
            } catch (LisaException e) {
                logger.warn("Error reading message payload: " + e.getMessage(), e); //$NON-NLS-1$
                // A payload that cannot be read is logged and refused rather than thrown to the
                // source.
                return false;
            }
        }

        return notifyReceivers(asyncMessage);
    }

    public synchronized boolean hasCorrelationId() {
        return this.cid != null;
    }

    public void setCorrelationId(String cid) {
        synchronized(this) {
            // Only the assignment needs the lock; logging and re-registration run outside it.
            this.cid = cid;
        }
        if (cid != null && logger.isTraceEnabled()) {
            logger.trace("Async filter(" + identifySource() + ") changed CID to: " + cid); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Called on every change, including a change to null.
        this.tracker.reregisterAsyncMessageSources();
    }

    private synchronized String getCorrelationId() {
        return this.cid;
    }

    @Override
    public String toString() {
        return this.cid + ": " + this.scheme; //$NON-NLS-1$
    }

}
