package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.HotSwapper;
import com.obvelor.lisa.remote.instrument.IHotSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * A protocol that the agent can record and play back (EJB, RMI, JCA, JDBC, ...). The
 * {@link VSEDispatcher} hands every recorded or hijacked call to each manager in turn; a manager
 * that does not handle the call answers {@link Rules#NO_HIJACK} when recording and
 * {@link Rules#PROCEED} when hijacking.
 */
public abstract class VSEProtocolManager {

    public abstract String getName();

    /** The URI scheme handled by {@link #virtualizeURI}; null for none. */
    public String getScheme() {
        return null;
    }

    /** Adds the classes and configuration entries of this protocol. */
    protected void fillInInfo(VSEProtocolInfo info) {
    }

    public VSEProtocolInfo getInfo() {
        VSEProtocolInfo info = new VSEProtocolInfo(getName());
        fillInInfo(info);
        return info;
    }

    /** Virtualizes the classes named by {@link #fillInInfo}. */
    protected void virtualizeRegisteredClassNames() {
        for (Iterator it = getInfo().getClassNameList().iterator(); it.hasNext();) {
            VSEDispatcher.virtualize((String) it.next());
        }
    }

    public void virtualize(Map properties) {
        virtualizeRegisteredClassNames();
    }

    public void unvirtualize(Map properties) {
    }

    public void virtualizeURI(String scheme, String data) {
    }

    public void unvirtualizeURI(String scheme, String data) {
    }

    /** The frame of a recorded call kept to be sent once its result is known; none by default. */
    public VSEFrame getStoredFrame() {
        return null;
    }

    public void onVSERecording() {
    }

    public void onVSEPlayback() {
    }

    public void onVSEValidate() {
    }

    public void onVSEPassthrough() {
    }

    public Object onPreRecord(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args, Object ret) {
        return Rules.NO_HIJACK;
    }

    public Object onPostRecord(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args, Object ret) {
        return Rules.NO_HIJACK;
    }

    public Object onHijack(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args) throws Exception {
        return Rules.PROCEED;
    }

    /** Virtualizes one method of a class (and of its subtypes when asked). */
    protected void virtualizeMethod(String className, String method, String signature, boolean subtypes) {
        IHotSwapper hotSwapper = Agent.getInstance().getHotSwapper();
        if (hotSwapper instanceof HotSwapper) {
            ((HotSwapper) hotSwapper).virtualizeOneMethod(className, method, signature, subtypes);
        } else {
            hotSwapper.virtualizeOneMethod(className, method, signature);
        }
    }

    /**
     * Adds a frame for a virtualized call under the current transaction frame; null when no
     * transaction is being recorded. Its durations hold the start readings until the caller
     * subtracts them from the end readings.
     */
    protected TransactionFrame attachTransactionFrame(Object src, String clazz, String method, String signature) {
        TransactionFrame currentFrame = TransactionDispatcher.getCurrentFrame();
        if (currentFrame == null) {
            return null;
        }
        TransactionFrame frame = new TransactionFrame();
        frame.setAgentGuid(Agent.getInstance().getGuid());
        frame.setClassName(clazz);
        frame.setSource(src);
        frame.setMethod(method);
        frame.setSignature(signature);
        frame.setTime(System.currentTimeMillis());
        frame.setClockDuration(TimerUtils.getWallClockTime());
        frame.setCpuDuration(TimerUtils.getThreadCpuTime());
        frame.setVSEPlayback(true);
        currentFrame.getChildren().add(frame);
        frame.setParent(currentFrame);
        return frame;
    }

    /** Calls the real method on the target; exceptions of the call are thrown unwrapped. */
    protected Object invoke(Object target, String clazz, String method, String signature, Object[] args)
            throws Exception {
        Method m = ClassUtils.getMethod(target.getClass(), method, signature);
        if (m == null) {
            throw new NoSuchMethodException(clazz + "." + method + signature);
        }
        m.setAccessible(true);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof Exception ? (Exception) t : e;
        }
    }

    protected static boolean isVoid(String signature) {
        return signature != null && signature.endsWith(")V");
    }

    protected static boolean isBoolean(String signature) {
        return signature != null && signature.endsWith(")Z");
    }

    protected static boolean isInt(String signature) {
        return signature != null && signature.endsWith(")I");
    }

    protected static boolean isIntArray(String signature) {
        return signature != null && signature.endsWith(")[I");
    }
}
