package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;

import java.util.concurrent.Semaphore;

/**
 * This helper class tracks a multi-thread producer/consumer set of data.
 * <p>
 * 
 * The general flow consists of producers, which call clearToPost(), then dataPosted(), and finally complete(); and a single consumer thread, which calls hasNext() and next().
 */
class ParsingIterator {
    /**
     * Availability starts empty so the consumer waits for the first post; consumption holds one
     * permit so exactly one item is pending at a time.
     */
    private Semaphore availabilitySemaphore;
    private Semaphore consumptionSemaphore;
    private Throwable error;
    private boolean hasMore;

    /**
     * Construct the iterator.
     */
    protected ParsingIterator() {
        // Fair semaphores hand out permits in arrival order.
        availabilitySemaphore = new Semaphore(0, true);
        consumptionSemaphore = new Semaphore(1, true);
        hasMore = true;
    }

    /**
     * To be called by a producer to clear the current data item. If there a data currently waiting to be consumed, this call will block until that happened.
     */
    protected void clearToPost() {
        try {
            consumptionSemaphore.acquire();
        } catch (final InterruptedException ie) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ParsingIterator.str.0"));
        }
    }

    /**
     * To be called by a producer to indicate that it is okay for the consumer to next() the data.
     */
    protected void dataPosted() {
        availabilitySemaphore.release();
    }

    /**
     * Marks the current data as having been consumed, so that the next producer can post more.
     */
    protected void dataConsumed() {
        consumptionSemaphore.release();
    }

    /**
     * Called by producers when they are complete with data.
     */
    void complete() {
        // Completion is posted like a data item, so it waits until the last item has been
        // consumed.
        clearToPost();
        hasMore = false;
        dataPosted();
    }

    /**
     * Called by a producer on error.
     * 
     * @param my_th error
     */
    void setError(final Throwable my_th) {
        // The error is set before the final post so that the hasNext woken by it sees the error.
        error = my_th;
        complete();
    }

    /**
     * Blocks until data is available. hasNext() is not thread safe for multiple callers, and will not give the correct result if there
     * are multiple callers, or if two calls of this method happen in one producer/consumer pair (without an intervening next()).
     * 
     * @return true if given more data in this iterator, or false if the iterator is done.
     */
    public boolean hasNext() {
        try {
            // Takes the one posted permit; next() must follow to release the consumption permit
            // for the producer.
            availabilitySemaphore.acquire();
        } catch (final InterruptedException ie) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ParsingIterator.str.0"));
        }
        // Errors take priority over any remaining data.
        if (error != null) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ParsingIterator.str.1"), error);
        }
        // False means the post was the completion marker rather than data.
        return hasMore;
    }

    /**
     * This method is not supported on the iterator.
     * 
     * @nopublish
     */
    public void remove() {
        throw new UnsupportedOperationException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ParsingIterator.str.2"));
    }
}
