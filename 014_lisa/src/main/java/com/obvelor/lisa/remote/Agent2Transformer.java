package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.RulesInternal;
import com.obvelor.lisa.remote.stats.AgentStats;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * This is the Java Instrumentation Agent Transformer
 */
class Agent2Transformer implements ClassFileTransformer {

    /** Logging flag for instrumentation */
    private static boolean s_logInstrumentation = "true".equals(System.getProperty("lisa.log.instrumentation"));

    /** Flag to indicate when the agent has started */
    private static boolean s_agentStarted = false;

    /** Internal flag used to detect recursive calls */
    private final ThreadLocal m_guard = new ThreadLocal();

    /** Handle to the cold swap singleton instance */
    private final ColdSwapper m_cold = ColdSwapper.getInstance();

    /** Agent name */
    private String m_name;

    /** Agent token */
    private String m_token;

    /** Agent connection url */
    private String m_cn;

    /**
     * Main constructor
     */
    public Agent2Transformer(String name, String token, String cn) {
        // Values come straight from the agent arguments and may each be null.
        m_name = name;
        m_token = token;
        m_cn = cn;
    }

    /** Transform the byte code */
    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
        throws IllegalClassFormatException {
        // Loader bookkeeping happens for every class, including excluded ones, before any
        // filtering.
        ColdSwapper.setDefiningLoader(loader);
        m_cold.setLoaderByName(className, loader);
        // Bootstrap classes arrive with a null loader, and that null is not stored in the loader
        // map.
        if (loader != null) {
            Agent2.getClassLoaders().put(loader, Boolean.TRUE);
        }

        // Returning the input buffer unchanged tells the JVM the class is left as is.
        if (isInstrumentationSuspended()) {
            // A follow-up transform because we injected or requested a class
            // we're already been called with. Don't touch it.
            return classfileBuffer;
        }

        // The JVM passes internal names with '/'. Exclusion rules are matched on dotted names.
        if (RulesInternal.exclude(className.replace('/', '.'))) {
            return classfileBuffer;
        }

        // The finally block restores the guard on every exit path, including the early start-up
        // work.
        try {
            suspendInstrumentation(true);

            if (s_logInstrumentation)
                Log.getLogger().debug("[" + Thread.currentThread().getName() + "] ColdSwapping " + className);

            // Start the agent if required
            if (!s_agentStarted
                && ("main".equals(Thread.currentThread().getName()) || "Main Thread".equals(Thread.currentThread().getName()))
                && !className.startsWith("java/") && !className.startsWith("sun/")) {
                // The agent starts once, on the first non-java, non-sun class loaded by a thread
                // named "main" or "Main Thread". s_agentStarted is a plain static flag, so this
                // check is not synchronized.
                if (s_logInstrumentation) {
                    Log.getLogger().debug("[" + Thread.currentThread().getName() + "] Starting Agent...");
                }
                // Started here rather than in premain, so the agent comes up once application
                // classes begin loading.
                Agent.getInstance().start(m_name, m_token, m_cn);
                AgentStats.getInstance();
                s_agentStarted = true;
                // Delayed rules run on their own thread after a one-second pause, so the transform
                // call that triggered startup is not held up.
                new Thread("Agent Delayed Rules") {
                    public void run() {
                        // Wait a while before registering the delayed rules
                        ThreadUtils.sleep(1000);
                        if (s_logInstrumentation)
                            Log.getLogger().debug("[" + Thread.currentThread().getName() + "] Processing delayed rules...");
                        Agent2.processDelayedRules();
                    }
                }.start();
            }

            // Cached per loader and class name so later swaps can reuse the transformed bytes.
            byte[] ret = m_cold.transform(classfileBuffer);
            m_cold.cacheByteCode(loader, className, ret);
            return ret;
        } catch (Throwable e) {
            // Print the failure and leave the class unchanged
            e.printStackTrace();
            // Any failure, including during agent start-up, leaves the class with its original
            // bytes rather than failing the load.
            return classfileBuffer;
        } finally {
            suspendInstrumentation(false);
        }
    }

    /**
     * Activates or suspends the instrumentation for the current thread.
     * Currently a no-op, so the guard is never set.
     * 
     * @param suspend
     *            a boolean flag
     */
    private void suspendInstrumentation(boolean suspend) {
    }

    /**
     * Indicates whether the instrumentation is currently suspended
     * 
     * @return a boolean
     */
    private boolean isInstrumentationSuspended() {
        // Reports suspended only when the thread-local guard holds a non-null value.
        return (m_guard.get() != null);
    }
}
