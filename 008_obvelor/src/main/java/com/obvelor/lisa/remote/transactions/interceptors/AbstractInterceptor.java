/*
 * Base for transaction interceptors: registers method intercepts with Rules, tracks the ones
 * routed through TransactionDispatcher, and wraps the block, preProcess and postProcess hooks in
 * final _block, _preProcess and _postProcess methods. Each wrapper can measure thread CPU time,
 * then uses the configured weight to decide how much to capture before calling the overridable
 * hook. Each hook's default does nothing and returns false. The weight and disabled flags are
 * wired rule values keyed by feature or class name, and helpers cover encryption, XML
 * serialization, class-name display and notifications.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.instrument.WiredBoolean;
import com.obvelor.lisa.remote.instrument.WiredInt;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.BaselineExecutionListener;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SecurePFListener;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.YStream;
import com.obvelor.lisa.xstream.XStream;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AbstractInterceptor implements IInterceptor, SecurePFListener, BaselineExecutionListener {

    protected final static Log s_txLogger = Log.getLogger(TransactionFrame.class.getName());
    /**
     * Compiled patterns keyed by their regex text, shared by all interceptors, so each distinct
     * regex is normally compiled only once.
     */
    private final transient static Map s_encrypters = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a class name to the set of MethodInfo entries registered for it; only intercepts routed
     * through TransactionDispatcher are recorded here.
     */
    private final transient Map m_intercepts = Collections.synchronizedMap(new HashMap());

    /**
     * Rule keyed by the runtime class name plus ".disabled", defaulting to false.
     */
    private WiredBoolean m_disabled = Rules.wireBoolean(getClass().getName() + ".disabled", false, 1, "", "Whether " + getClass().getName() + " is disabled");
    /**
     * getFeature is called during field initialization, before any subclass fields are set, so an
     * override must not rely on its own instance fields. The base version yields a null feature.
     * The default of 0 keeps both captureDisplay and capturePayloads off.
     */
    private WiredInt m_weight = Rules.wireInt("pathfinder.feature." + getFeature() + ".weight", 0, 1, null, "The amount of data to capture for " + getFeature());

    /**
     * The counters below change only while m_computeOverhead is true; m_totalHits is counted
     * regardless.
     */
    private boolean m_computeOverhead = false;
    private long m_blockInvocations = 0;
    private long m_totalBlockTime = 0;
    private long m_preInvocations = 0;
    private long m_totalPreTime = 0;
    private long m_postInvocations = 0;
    private long m_totalPostTime = 0;
    private long m_totalHits = 0;

    /**
     * loadRules runs before subclass field initializers, so an override sees those fields still at
     * their default values.
     */
    public AbstractInterceptor() {
        loadRules();
    }

    protected void loadRules() { }

    public boolean alwaysDispatch(Object src, String spec, String clazz, String method) { return false; }


    public String getFeature() { return null; }

    public boolean isDisabled() { return m_disabled.get(); }

    public int getWeight() { return m_weight.get(); }

    public void setWeight(int weight) { m_weight.set(weight); }

    /**
     * Weights 4 to 7 capture display only; 8 and above also pass this check, so payload capture
     * always includes display.
     */
    protected boolean captureDisplay() { return m_weight.get() >= 4; }

    protected boolean capturePayloads() { return m_weight.get() >= 8; }

    public void setComputeOverhead(boolean computeOverhead) { m_computeOverhead = computeOverhead; }

    public OverheadStats getInterceptorOverhead() {
        OverheadStats stat = new OverheadStats();
        stat.BlockCount = m_blockInvocations;
        stat.PreInvocationCount = m_preInvocations;
        stat.PostInvocationCount = m_postInvocations;
        // each measured call reads the CPU timer twice, so deduct that cost
        stat.BlockTime = Math.max(0, m_totalBlockTime-(2*m_blockInvocations*TimerUtils.getThreadCpuTimeOverhead()));
        // Example: 100 calls, a timer overhead of 50 and a total of 12000 give 12000 − 2·100·50 =
        // 2000; a result below zero is clamped to 0.
        stat.PreInvocationTime = Math.max(0, m_totalPreTime-(2*m_preInvocations*TimerUtils.getThreadCpuTimeOverhead()));
        stat.PostInvocationTime = Math.max(0, m_totalPostTime-(2*m_postInvocations*TimerUtils.getThreadCpuTimeOverhead()));
        return stat;
    }

    /**
     * Leaves m_totalHits and the m_computeOverhead flag untouched.
     */
    public void resetOverhead() {
        m_blockInvocations = 0;
        m_totalBlockTime = 0;
        m_preInvocations = 0;
        m_totalPreTime = 0;
        m_postInvocations = 0;
        m_totalPostTime = 0;
    }

    public void setDisabled(boolean disabled) { m_disabled.set(disabled); }

    public long getBlockInvocations() { return m_blockInvocations; }
    public long getTotalBlockTime() { return m_totalBlockTime; }

    public long getPreInvocations() { return m_preInvocations; }
    public long getTotalPreTime() { return m_totalPreTime; }

    public long getPostInvocations() { return m_postInvocations; }
    public long getTotalPostTime() { return m_totalPostTime; }

    public long getTotalTime() { return getTotalBlockTime()+getTotalPreTime()+getTotalPostTime(); }

    public long getTotalHits() { return m_totalHits; }
    public void setTotalHits(long totalHits) { m_totalHits = totalHits; }


    protected void addIntercept(String clazz, String method, String signature, boolean delay) {
        // Routes the intercept through TransactionDispatcher, so it is also recorded for
        // intercepts().
        addIntercept("com.obvelor.lisa.remote.transactions.TransactionDispatcher", clazz, method, signature, delay);
    }

    protected void addIntercept(String dispatcher, String clazz, String method, String signature, boolean delay) {
        Rules.addIntercept(dispatcher, clazz, method, signature, delay);
        // Every intercept is registered with Rules, but only TransactionDispatcher ones are
        // tracked locally; the per-class set is created on first use.
        if ("com.obvelor.lisa.remote.transactions.TransactionDispatcher".equals(dispatcher)) {
            Set infos = (Set) m_intercepts.get(clazz);
            if (infos == null) m_intercepts.put(clazz, infos = new HashSet());
            infos.add(new MethodInfo(clazz, method, signature));
        }
    }

    /**
     * Looks up by spec rather than the concrete class; a spec with no recorded intercepts returns
     * false.
     */
    public boolean intercepts(String spec, String method, String signature) {
        Set infos = (Set) m_intercepts.get(spec);
        if (infos != null) {
            Iterator i = infos.iterator();
            while (i.hasNext()) {
                MethodInfo mi = (MethodInfo) i.next();
                if (mi.matchesMethod(method) && mi.matchesSignature(signature)) return true;
            }
        }
        return false;
    }

    public final boolean _block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // The flag is read once so counting and timing stay consistent even if it is toggled
        // during the call; the finally block adds the time even when the hook throws.
        boolean computeOverhead = m_computeOverhead;
        if (computeOverhead) m_blockInvocations++;
        long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            if (intercepts(spec, method, signature)) {
                // Hits are counted only on the way in, so each intercepted call is counted once.
                if (wayIn) m_totalHits++;
                // below display weight an intercepted call is only counted, never recorded
                if (!captureDisplay()) return true;
            }
            return block(wayIn, src, spec, clazz, method, signature, args, ret);
        } finally {
            m_totalBlockTime += computeOverhead ? TimerUtils.getThreadCpuTime()-start : 0;
        }
    }

    public final boolean _preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        boolean computeOverhead = m_computeOverhead;
        if (computeOverhead) m_preInvocations++;
        long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            // At weight 8 or more the frame is marked heavy. Arguments are stored only if the
            // frame has none yet, so the first interceptor to capture them keeps them. preProcess
            // always runs afterwards.
            if (capturePayloads() && intercepts(spec, method, signature)) {
                frame.setHeavyWeight(true);
                if (args.length > 0 && (frame.getArguments() == null || frame.getArguments().length == 0)) frame.setArguments(args);
            }
            return preProcess(frame, src, spec, clazz, method, signature, args, ret);
        } finally {
            m_totalPreTime += computeOverhead ? TimerUtils.getThreadCpuTime()-start : 0;
        }
    }

    public final boolean _postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        boolean computeOverhead = m_computeOverhead;
        if (computeOverhead) m_postInvocations++;
        long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            if (capturePayloads() && intercepts(spec, method, signature)) {
                frame.setHeavyWeight(true);
                // The result is stored only if the frame has none, so an earlier captured result
                // is kept.
                if (frame.getResult() == null) frame.setResult(ret);
            }
            return postProcess(frame, src, spec, clazz, method, signature, args, ret);
        } finally {
            m_totalPostTime += computeOverhead ? TimerUtils.getThreadCpuTime()-start : 0;
        }
    }


    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) { return false; }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) { return false; }

    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) { return false; }


    public void onNewStream(XStream xs) { }

    /**
     * Default send hook returns true, and the next two defaults encrypt nothing and return the
     * baseline value unchanged.
     */
    public boolean onSend(TransactionFrame frame) { return true; }

    public boolean shouldEncrypt(TransactionFrame frame, String path, String value) { return false; }

    public Object onBaseline(TransactionFrame source, TransactionFrame target, Object value) { return value; }


    public String toXML(Object o) { return toXML(null, o); }

    public String toXML(TransactionFrame frame, Object o) { return TransactionDispatcher.toXML(frame, o); }


    protected String encrypt(String s) { return AgentSM.encrypt(s); }

    protected String encrypt(String regex, String s) {
        Pattern encrypt = (Pattern) s_encrypters.get(regex);
        // Compiled lazily on first use of a regex and reused afterwards.
        if (encrypt == null) s_encrypters.put(regex, encrypt = Pattern.compile(regex));
        return AgentSM.encrypt(encrypt, s);
    }

    /**
     * Null elements count as serializable, so an empty or all-null array returns true.
     */
    protected final boolean isArgsSerializable(Object[] args) {
        for (int i = 0;i < args.length;i++) {
            if (args[i] != null && !(args[i] instanceof Serializable)) return false;
        }
        return true;
    }

    protected final boolean isRetSerializable(Object ret) { return ret == null || ret instanceof Serializable; }

    protected String serialize(Object o) { return new YStream().toXML(o); }

    protected String serialize(Object o, int maxDepth, boolean allObjects) { return new YStream(maxDepth, allObjects).toXML(o); }

    protected void intercept(String className, String method, String signature) { Agent.getInstance().getHotSwapper().intercept(className, method, signature); }

    protected IInterceptor getInterceptor(String className) { return TransactionDispatcher.getInterceptor(className); }

    /**
     * Returns the simple name after the last dot; a proxy uses its first interface, and a null src
     * falls back to className. Example: "a.b.Foo" gives "Foo", while a name with no dot is
     * returned whole.
     */
    protected String getFriendlyClassName(Object src, String className) {
        String ret;
        if (src == null) ret = className;
        else if (Proxy.isProxyClass(src.getClass())) ret = src.getClass().getInterfaces()[0].getName();
        else ret = src.getClass().getName();
        int idx = ret.lastIndexOf('.');
        return idx == -1 ? ret : ret.substring(idx+1);
    }

    /**
     * Sends msg through JMSAgentClient as a Notification with code 5; err uses code 3 and attaches
     * the throwable's text.
     */
    protected void out(String msg) { JMSAgentClient.sendNotification(new Notification(5, msg)); }

    protected void err(String msg, Throwable t) { JMSAgentClient.sendNotification(new Notification(3, msg, StringUtils.toString(t))); }

}
