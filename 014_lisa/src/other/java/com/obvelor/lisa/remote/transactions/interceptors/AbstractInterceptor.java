/*
 * Base for interceptors: it supplies no-op defaults for the block, pre- and post-processing hooks
 * and wraps each in a final entry point that can count invocations and add up thread CPU time.
 * Subclasses override loadRules, which the constructor runs, to register their intercept rules,
 * and override the hooks to act. getInterceptorOverhead turns the raw counters into net costs, and
 * serialize picks an XStream or YStream encoding according to the dispatcher's capture mode.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.utils.YStream;

// abstract parent implementation of the IInterceptor interface
public abstract class AbstractInterceptor implements IInterceptor {

    private boolean m_disabled = false;
    private boolean m_computeOverhead = false;

    /**
     * Counters and CPU-time totals change only while m_computeOverhead is set; resetOverhead
     * zeroes them all.
     */
    private long m_blockInvocations = 0;
    private long m_totalBlockTime = 0;

    private long m_preInvocations = 0;
    private long m_totalPreTime = 0;
    private long m_postInvocations = 0;
    private long m_totalPostTime = 0;

    // plumbing methods
    public AbstractInterceptor() {
        // A subclass override runs here before that subclass's own instance field initializers, so
        // any instance state it reads still holds its default value.
        loadRules();
    }

    protected void loadRules() {
    }

    public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
        return false;
    }

    public boolean isDisabled() {
        return m_disabled;
    }

    public void setComputeOverhead(boolean computeOverhead) {
        m_computeOverhead = computeOverhead;
    }

    public OverheadStats getInterceptorOverhead() {
        OverheadStats stat = new OverheadStats();
        stat.BlockCount = m_blockInvocations;
        stat.PreInvocationCount = m_preInvocations;
        stat.PostInvocationCount = m_postInvocations;

        // Each timed call reads the thread CPU clock twice, so twice the per-read overhead is
        // subtracted per invocation and the result is clamped at zero: 1000 calls totalling 150000
        // with an overhead of 50 give 150000 - 100000 = 50000.
        stat.BlockTime = Math.max(0, m_totalBlockTime - 2 * m_blockInvocations * TimerUtils.getThreadCpuTimeOverhead());
        stat.PreInvocationTime = Math.max(0,
                m_totalPreTime - 2 * m_preInvocations * TimerUtils.getThreadCpuTimeOverhead());
        stat.PostInvocationTime = Math.max(0,
                m_totalPostTime - 2 * m_postInvocations * TimerUtils.getThreadCpuTimeOverhead());

        return stat;
    }

    public void resetOverhead() {
        m_blockInvocations = 0;
        m_totalBlockTime = 0;

        m_preInvocations = 0;
        m_totalPreTime = 0;
        m_postInvocations = 0;
        m_totalPostTime = 0;
    }

    public void setDisabled(boolean disabled) {
        m_disabled = disabled;
    }

    public long getBlockInvocations() {
        return m_blockInvocations;
    }

    public long getTotalBlockTime() {
        return m_totalBlockTime;
    }

    public long getPreInvocations() {
        return m_preInvocations;
    }

    public long getTotalPreTime() {
        return m_totalPreTime;
    }

    public long getPostInvocations() {
        return m_postInvocations;
    }

    public long getTotalPostTime() {
        return m_totalPostTime;
    }

    public long getTotalTime() {
        return getTotalBlockTime() + getTotalPreTime() + getTotalPostTime();
    }

    public final boolean _block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // The flag is read once so that the count and the timing of this call agree even if
        // setComputeOverhead changes it meanwhile.
        boolean computeOverhead = m_computeOverhead;
        if (computeOverhead) {
            m_blockInvocations++;
        }
        long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            return block(wayIn, src, spec, clazz, method, signature, args, ret);
        } finally {
            // Added in finally so time spent in a hook that throws is still counted.
            m_totalBlockTime += computeOverhead ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    public final boolean _preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        boolean computeOverhead = m_computeOverhead;
        if (computeOverhead) {
            m_preInvocations++;
        }
        long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            return preProcess(frame, src, spec, clazz, method, signature, args, ret);
        } finally {
            m_totalPreTime += computeOverhead ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    public final boolean _postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        boolean computeOverhead = m_computeOverhead;
        if (computeOverhead) {
            m_postInvocations++;
        }
        long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            return postProcess(frame, src, spec, clazz, method, signature, args, ret);
        } finally {
            m_totalPostTime += computeOverhead ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    // implementing classes methods
    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // Default hooks do nothing and return false; subclasses override only the ones they need,
        // and the final _block, _preProcess and _postProcess wrappers call them.
        return false;
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        return false;
    }

    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        return false;
    }

    // overridable methods
    protected String serialize(Object o) {
        // XStream mode takes precedence over capture mode; with neither enabled nothing is
        // serialized and null is returned.
        if (TransactionDispatcher.isXStreamRequestResponse()) {
            return XStreamFactory.newTransactionStream().toXML(o);
        } else if (TransactionDispatcher.isCaptureRequestResponse()) {
            return new YStream().toXML(o);
        } else {
            return null;
        }
    }

    protected String serialize(Object o, int maxDepth, boolean allObjects) {
        if (TransactionDispatcher.isXStreamRequestResponse()) {
            // maxDepth and allObjects only shape the YStream output; the XStream path ignores
            // them.
            return XStreamFactory.newTransactionStream().toXML(o);
        } else if (TransactionDispatcher.isCaptureRequestResponse()) {
            return new YStream(maxDepth, allObjects).toXML(o);
        } else {
            return null;
        }
    }

    protected void intercept(String className, String method, String signature) {
        Agent.getInstance().getHotSwapper().intercept(className, method, signature);
    }
}
