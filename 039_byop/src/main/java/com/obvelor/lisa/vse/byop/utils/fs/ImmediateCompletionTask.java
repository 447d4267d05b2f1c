/*
 * Completion task that reports its event as complete as soon as it runs, without checking the
 * file.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ImmediateCompletionTask extends CompletionTask {

    private static final Logger log =  LoggerFactory.getLogger(ImmediateCompletionTask.class);

    private final CompletionWatchEvent event;

    ImmediateCompletionTask(final CompleteEventStore store, final CompletionWatchEvent event) {
        super(store);
        this.event = event;

    }

    @Override
    public CompletionWatchEvent call() throws Exception {
        log.debug("Immediately marking event as complete: {}", event);
        return event;
    }

}
