package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.TestExec;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The asset runtimes of one test run: a model scope runtime for the whole run (under the global
 * runtime) and a step scope runtime for each step that runs. A step that pauses (to be resumed at a
 * later visit of the same step) keeps its step runtime until then.
 */
public class AssetRuntimeManager {

    private static final Log logger = LogFactory.getLog(AssetRuntimeManager.class);

    /**
     * Keeps instances in the scope they live in until the runtime closes them all; instances of no
     * scope are closed as soon as they are idle.
     */
    static final RuntimePolicy SCOPE_RUNTIME_POLICY = new RuntimePolicyAdapter() {
        @Override
        public <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance,
                AssetNode currentNode, int maxActiveCount, long lastMaxIdleTime) {
            if (lastMaxIdleTime >= 0) {
                return lastMaxIdleTime;
            }
            return runtimeScope == null || runtimeScope == RuntimeScope.NONE ? 0 : KEEP_OPEN;
        }
    };

    /**
     * The idle time of an instance kept until its runtime closes (one year).
     */
    static final long KEEP_OPEN = 365L * 24 * 60 * 60 * 1000;

    private final AssetContext baseContext;
    private final LocalAssetRuntime modelRuntime;
    private final AssetContext modelContext;
    private final Map<Thread, AssetContext> stepContexts = new HashMap<Thread, AssetContext>();
    private final Map<String, AssetContext> pausedStepContexts = new HashMap<String, AssetContext>();
    private final Set<Thread> operationThreads = Collections.synchronizedSet(new LinkedHashSet<Thread>());
    private final String name;

    /**
     * @param baseContext the context whose database and registries the run uses; its runtime is
     *            the parent of the run's model runtime.
     * @param name the name of the run.
     */
    public AssetRuntimeManager(AssetContext baseContext, String name) {
        this.baseContext = baseContext;
        this.name = name;
        AssetRuntime parent = baseContext.getAssetRuntime();
        this.modelRuntime = new LocalAssetRuntime(parent instanceof LocalAssetRuntime ? (LocalAssetRuntime) parent : null, RuntimeScope.MODEL,
                SCOPE_RUNTIME_POLICY, name);
        this.modelContext = runtimeContext(modelRuntime);
    }

    public String getName() {
        return name;
    }

    private AssetContext runtimeContext(AssetRuntime runtime) {
        return new AssetContextImpl(baseContext, null, null, null, null, runtime, null, null);
    }

    /**
     * @return the context whose runtime keeps instances for the whole run.
     */
    public AssetContext getModelContext() {
        return modelContext;
    }

    /**
     * @return the context for staging operations before the run uses them (the model context).
     */
    public AssetContext getStagedContext() {
        return modelContext;
    }

    /**
     * @return the step context of the current thread, made on first request; a step context paused
     *         at the current step is taken up again.
     */
    public synchronized AssetContext getStepContext(TestExec testExec) {
        Thread thread = Thread.currentThread();
        AssetContext context = stepContexts.get(thread);
        if (context == null) {
            String node = testExec == null ? null : testExec.getCurrentNodeName();
            context = node == null ? null : pausedStepContexts.remove(node);
            if (context == null) {
                context = runtimeContext(new LocalAssetRuntime(modelRuntime, RuntimeScope.STEP, SCOPE_RUNTIME_POLICY, name + " step " + node));
            }
            stepContexts.put(thread, context);
        }
        return context;
    }

    /**
     * Closes the step context of the current thread and everything opened in it.
     */
    public void closeStepContext(TestExec testExec) {
        AssetContext context;
        synchronized (this) {
            context = stepContexts.remove(Thread.currentThread());
        }
        close(context);
    }

    /**
     * Keeps the step context of the current thread open for the next visit of the current step.
     */
    public void pauseStepContext(TestExec testExec) {
        AssetContext old = null;
        synchronized (this) {
            AssetContext context = stepContexts.remove(Thread.currentThread());
            String node = testExec == null ? null : testExec.getCurrentNodeName();
            if (context != null && node != null) {
                old = pausedStepContexts.put(node, context);
            } else {
                old = context;
            }
        }
        if (old != null) {
            close(old);
        }
    }

    /**
     * @return true if a step context is paused at the step.
     */
    public synchronized boolean isStepContextPaused(TestExec testExec, String nodeName) {
        return nodeName != null && pausedStepContexts.containsKey(nodeName);
    }

    /**
     * @return a new step scope context for work of the run on another thread; close it with
     *         {@link #closeStandaloneContext(TestExec, AssetContext)}.
     */
    public AssetContext getStandaloneContext(TestExec testExec) {
        return runtimeContext(new LocalAssetRuntime(modelRuntime, RuntimeScope.STEP, SCOPE_RUNTIME_POLICY, name + " standalone"));
    }

    /**
     * Closes a context made by {@link #getStandaloneContext(TestExec)}.
     */
    public void closeStandaloneContext(TestExec testExec, AssetContext context) {
        close(context);
    }

    /**
     * Records a thread that runs an operation of the run, so closing the run interrupts it.
     */
    public void addOperationThread(Thread thread) {
        operationThreads.add(thread);
    }

    public void removeOperationThread(Thread thread) {
        operationThreads.remove(thread);
    }

    /**
     * Interrupts the operation threads, then closes all step contexts and the model runtime.
     */
    public void close() {
        Thread[] threads;
        synchronized (operationThreads) {
            threads = operationThreads.toArray(new Thread[operationThreads.size()]);
            operationThreads.clear();
        }
        for (Thread thread : threads) {
            if (thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }
        Set<AssetContext> contexts = new LinkedHashSet<AssetContext>();
        synchronized (this) {
            contexts.addAll(stepContexts.values());
            contexts.addAll(pausedStepContexts.values());
            stepContexts.clear();
            pausedStepContexts.clear();
        }
        for (AssetContext context : contexts) {
            close(context);
        }
        close(modelContext);
    }

    private static void close(AssetContext context) {
        if (context == null || context.getAssetRuntime() == null) {
            return;
        }
        try {
            context.getAssetRuntime().closeAll(context, null);
        } catch (RuntimeException e) {
            logger.error("Error while closing asset runtime " + context.getAssetRuntime().getName() + ": " + e.getMessage(), e);
        }
    }
}
