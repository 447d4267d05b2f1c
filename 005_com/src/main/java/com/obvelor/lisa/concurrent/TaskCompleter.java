package com.obvelor.lisa.concurrent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the outcome of a {@link Task}: complete(result) when it ended normally,
 * handleFailure(throwable) when it threw.
 *
 * @param <T> type of the task
 * @param <V> type of the result
 */
public abstract class TaskCompleter<T extends Task<V>, V> {

    private static final Logger log = LoggerFactory.getLogger(TaskCompleter.class);

    private final T task;

    public TaskCompleter(T task) {
        this.task = task;
    }

    public T getTask() {
        return task;
    }

    /**
     * Called with the result of the task.
     */
    protected abstract void complete(V result);

    /**
     * Called when the task threw; the default logs the throwable.
     */
    protected void handleFailure(Throwable t) {
        log.error("Task " + task + " failed", t);
    }
}
