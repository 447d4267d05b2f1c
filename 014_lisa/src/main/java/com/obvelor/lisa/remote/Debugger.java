package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.plumbing.JMSStub;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.utils.BreakPointInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The agent's side of the console debugger (<code>$d</code> in agent scripts): the break points of
 * this agent and its live instances. Stopping threads, stepping and reading frame variables need
 * the native agent's debugging support; without a stopped thread those calls fail.
 */
public class Debugger {

    private final Set<BreakPointInfo> m_breakPoints = new LinkedHashSet<BreakPointInfo>();
    private boolean m_session;

    public synchronized void startDebuggingSession() {
        m_session = true;
    }

    public synchronized void stopDebuggingSession() {
        m_session = false;
    }

    public synchronized boolean isDebugging() {
        return m_session;
    }

    public synchronized List<BreakPointInfo> getBreakPoints() {
        return new ArrayList<BreakPointInfo>(m_breakPoints);
    }

    public synchronized void setBreakPoint(BreakPointInfo bp) {
        m_breakPoints.add(bp);
    }

    /** A "*" class, method or signature or a line below 0 matches any. */
    public synchronized void clearBreakPoint(BreakPointInfo bp) {
        for (Iterator<BreakPointInfo> i = m_breakPoints.iterator(); i.hasNext();) {
            BreakPointInfo b = i.next();
            if (matches(bp.getClassName(), b.getClassName()) && matches(bp.getMethod(), b.getMethod())
                    && matches(bp.getSignature(), b.getSignature()) && (bp.getLineNo() < 0 || bp.getLineNo() == b.getLineNo())) {
                i.remove();
            }
        }
    }

    private static boolean matches(String pattern, String value) {
        return "*".equals(pattern) || (pattern == null ? value == null : pattern.equals(value));
    }

    public void resume() {
        throw noStoppedThread();
    }

    public void step(int type) {
        throw noStoppedThread();
    }

    public StackView getStackView(int depth) {
        throw noStoppedThread();
    }

    public List getMemberVariables(int depth, String path) {
        throw noStoppedThread();
    }

    public String evaluate(int depth, String expression) {
        throw noStoppedThread();
    }

    private static IllegalStateException noStoppedThread() {
        return new IllegalStateException("No thread is stopped at a break point");
    }

    /**
     * @param query a class name; OQL needs the native agent's heap walker
     * @return stubs of the live instances of the class (heap walking must be on)
     */
    public List<JMSStub> getLiveInstances(String query) {
        if (HeapWalker.isOQL(query)) {
            throw new UnsupportedOperationException("OQL queries are only supported on native agents started with the heap=true switch");
        }
        IAgentInfo info = new AgentInfo2();
        List<JMSStub> ret = new ArrayList<JMSStub>();
        for (Iterator i = Agent.getInstance().getInstances(query.trim()).iterator(); i.hasNext();) {
            Object o = i.next();
            Class c = o.getClass();
            ret.add(new JMSStub(info, c.getName() + "@" + Integer.toHexString(System.identityHashCode(o)), query.trim(), c.getName(),
                    String.valueOf(o), c.isPrimitive(), c.isArray(), false, false));
        }
        return ret;
    }

    public List<JMSStub> getMemberVariables(JMSStub stub, String path) {
        throw new UnsupportedOperationException("Member variables of live instances need the native agent");
    }
}
