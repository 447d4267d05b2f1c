package com.obvelor.lisa.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs submitted tasks on a pool of threads while processing is started. Tasks submitted while it
 * is stopped wait until the next startProcessing. Get instances from {@link TaskManagers}.
 *
 * @param <T> type of the tasks
 */
public class TaskManager<T extends Task<?>> {

    private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

    private final String name;
    private final int threads;
    private final AtomicInteger threadCount = new AtomicInteger();
    private final List<T> pending = new ArrayList<T>();
    private ExecutorService executor;

    TaskManager(String name, int threads) {
        this.name = name;
        this.threads = Math.max(1, threads);
    }

    public String getName() {
        return name;
    }

    /**
     * Starts the threads (if not running) and runs the tasks submitted while stopped.
     */
    public synchronized void startProcessing() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "TaskManager-" + name + "-" + threadCount.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        List<T> waiting = new ArrayList<T>(pending);
        pending.clear();
        for (T task : waiting)
            execute(task);
    }

    public synchronized void submitTask(T task) {
        if (executor == null || executor.isShutdown())
            pending.add(task);
        else
            execute(task);
    }

    /**
     * Accepts no more tasks to run now and waits until the tasks already submitted have finished.
     */
    public void stopProcessing() {
        ExecutorService ex;
        synchronized (this) {
            ex = executor;
            if (ex == null)
                return;
            ex.shutdown();
        }
        try {
            while (!ex.awaitTermination(1, TimeUnit.SECONDS)) {
                log.debug("Waiting for the tasks of {} to finish", name);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops at once: drops the waiting tasks and interrupts the running ones.
     */
    public synchronized void stopAndCancelAllTasks() {
        pending.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void execute(T task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask((Task<?>) task);
            }
        });
    }

    static <V> void runTask(Task<V> task) {
        V result;
        TaskCompleter<? extends Task<V>, V> completer = task.getCompleter();
        try {
            result = task.call();
        } catch (Throwable t) {
            if (completer != null)
                completer.handleFailure(t);
            else
                log.error("Task " + task + " failed", t);
            return;
        }
        if (completer != null)
            completer.complete(result);
    }
}
