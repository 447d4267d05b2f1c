/*
 * Base for tasks that produce a completed watch event. Its completer stores the produced event in
 * the shared event store, and it logs any failure, such as an IOException thrown by call.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.concurrent.TaskCompleter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CompletionTask extends Task<CompletionWatchEvent> {

    private static final Logger log =  LoggerFactory.getLogger(CompletionTask.class);

    private final CompleteEventStore store;

    CompletionTask(CompleteEventStore store) {
        this.store = store;
    }

    /**
     * Creates a new completer bound to this task on each call; every completer shares the task's
     * store.
     */
    public TaskCompleter<? extends Task<CompletionWatchEvent>, CompletionWatchEvent> getCompleter() {
        return new TaskCompleter<Task<CompletionWatchEvent>, CompletionWatchEvent>(this) {
            @Override
            protected void complete(CompletionWatchEvent event) {
                // A null result from an abandoned wait is not stored.
                if (event != null) {
                    store.storeResult(event);
                }
            }

            protected void handleFailure(Throwable throwable) {
                log.error("Something bad happened: "+throwable.getMessage(), throwable);
            }
        };
    }

}
