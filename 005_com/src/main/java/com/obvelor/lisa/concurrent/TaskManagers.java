package com.obvelor.lisa.concurrent;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

/**
 * Makes {@link TaskManager}s. Each call gives a new manager.
 */
public final class TaskManagers {

    /** Property giving the thread count of a configured manager: PREFIX + name + SUFFIX. */
    public static final String THREADS_PROP_PREFIX = "lisa.taskmanager.";
    public static final String THREADS_PROP_SUFFIX = ".threads";

    private TaskManagers() {
    }

    /**
     * A manager with one thread per processor.
     */
    public static <T extends Task<?>> TaskManager<T> getDefaultManager() {
        return new TaskManager<T>("default", Runtime.getRuntime().availableProcessors());
    }

    /**
     * A manager whose thread count is read from the property lisa.taskmanager.NAME.threads
     * (one thread per processor when unset).
     */
    public static <T extends Task<?>> TaskManager<T> getConfiguredManager(String name) {
        int threads = StrUtil.safeIntValue(Environment.getProperty(THREADS_PROP_PREFIX + name + THREADS_PROP_SUFFIX),
                Runtime.getRuntime().availableProcessors());
        return new TaskManager<T>(name, threads);
    }

    /**
     * A manager that runs its tasks one after another on one thread.
     */
    public static <T extends Task<?>> TaskManager<T> getSingleThreadedManager() {
        return new TaskManager<T>("single", 1);
    }
}
