package com.obvelor.lisa.concurrent;

import java.util.concurrent.Callable;

/**
 * A unit of work run by a {@link TaskManager}. When call() returns, the manager hands the result
 * to the task's completer; when it throws, the completer's handleFailure gets the throwable.
 *
 * @param <V> type of the result
 */
public abstract class Task<V> implements Callable<V> {

    @Override
    public abstract V call() throws Exception;

    /**
     * @return the completer that receives the result of this task, or null if nothing is done with
     *         the result.
     */
    public abstract TaskCompleter<? extends Task<V>, V> getCompleter();
}
