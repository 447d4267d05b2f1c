package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.IDebugListener;
import com.obvelor.lisa.remote.plumbing.INotificationListener;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSStub;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.transactions.StackFrameView;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.utils.BreakPointInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Debugging API: break points, stepping, stack and variable inspection of an agent (run by the
 * agent's debugger, <code>$d</code> in agent scripts), and live instances / OQL queries of its heap.
 * A break point hit arrives as a notification whose payload is the stack view of the stopped thread.
 */
public class DebuggingClient extends AbstractClient {

    private final List<IDebugListener> m_listeners = new CopyOnWriteArrayList<IDebugListener>();

    private boolean m_registered;

    DebuggingClient(AgentClient ac) {
        super(ac);
    }

    public synchronized void addListener(IDebugListener listener) {
        m_listeners.add(listener);
        if (m_registered) {
            return;
        }
        m_registered = true;
        JMSConsoleClient.addNotificationListener(new INotificationListener() {
            public void onNotificationReceived(Notification n) {
                if (n.getPayload() instanceof StackView) {
                    StackView view = (StackView) n.getPayload();
                    BreakPointInfo bp = new BreakPointInfo(view.getClazz(), view.getMethod(), "*", view.getLocation());
                    for (IDebugListener l : m_listeners) {
                        l.onBreakPointHit(n.getSource(), bp, view);
                    }
                }
            }
        });
    }

    public void removeListener(IDebugListener listener) {
        m_listeners.remove(listener);
    }

    public void startDebuggingSession(IAgentInfo info) throws JMSInvocationException {
        m_agentClient.eval(info, "$d.startDebuggingSession();", new Serializable[0]);
    }

    public void stopDebuggingSession(IAgentInfo info) throws JMSInvocationException {
        m_agentClient.eval(info, "$d.stopDebuggingSession();", new Serializable[0]);
    }

    /** The break points set in the agent; none when the agent cannot be asked. */
    public List<BreakPointInfo> getBreakPoints(IAgentInfo info) {
        Collection bps;
        try {
            bps = (Collection) m_agentClient.eval(info, "return $d.getBreakPoints();", new Serializable[0]);
        } catch (JMSInvocationException e) {
            bps = null;
        }
        List<BreakPointInfo> ret = new ArrayList<BreakPointInfo>();
        if (bps != null) {
            for (Object bp : bps) {
                ret.add((BreakPointInfo) bp);
            }
        }
        return ret;
    }

    public void setBreakPoint(IAgentInfo info, BreakPointInfo bp) throws JMSInvocationException {
        m_agentClient.eval(info, "$d.setBreakPoint($1);", new Serializable[] { bp });
    }

    /** A "*" class, method or signature and line -1 clear every matching break point. */
    public void clearBreakPoint(IAgentInfo info, BreakPointInfo bp) throws JMSInvocationException {
        m_agentClient.eval(info, "$d.clearBreakPoint($1);", new Serializable[] { bp });
    }

    public void resume(IAgentInfo info) throws JMSInvocationException {
        m_agentClient.eval(info, "$d.resume();", new Serializable[0]);
    }

    /** @param type 1 step into, 2 step over, 3 step out */
    public void step(IAgentInfo info, int type) throws JMSInvocationException {
        m_agentClient.eval(info, "$d.step($1);", new Serializable[] { Integer.valueOf(type) });
    }

    /** The stack of the stopped thread, with the variables of the frame at the depth. */
    public StackView getStackView(IAgentInfo info, int depth) throws JMSInvocationException {
        return (StackView) m_agentClient.eval(info, "return $d.getStackView($1);", new Serializable[] { Integer.valueOf(depth) });
    }

    /** The members of the variable at the dotted path in the stack frame at the depth. */
    public List<StackFrameView.StackFrameVariable> getMemberVariables(IAgentInfo info, int depth, String path) throws JMSInvocationException {
        return toList(m_agentClient.eval(info, "return $d.getMemberVariables($1, $2);", new Serializable[] { Integer.valueOf(depth), path }));
    }

    /** The members of the object at the dotted path below a live instance. */
    public List<JMSStub> getMemberVariables(IAgentInfo info, JMSStub stub, String path) throws JMSInvocationException {
        return toList(m_agentClient.eval(info, "return $d.getMemberVariables($1, $2);", new Serializable[] { stub, path }));
    }

    /** Evaluates the expression in the stack frame at the depth; returns its value as text. */
    public String evaluate(IAgentInfo info, int depth, String expression) throws JMSInvocationException {
        Object ret = m_agentClient.eval(info, "return $d.evaluate($1, $2);", new Serializable[] { Integer.valueOf(depth), expression });
        return ret != null ? ret.toString() : null;
    }

    /**
     * @param query a class name, or an OQL query (see HeapWalker.isOQL)
     * @return the live instances found
     */
    public List<JMSStub> getLiveInstances(IAgentInfo info, String query) throws JMSInvocationException {
        return toList(m_agentClient.eval(info, "return $d.getLiveInstances($1);", new Serializable[] { query }));
    }

    private static List toList(Object o) {
        if (o == null) {
            return new ArrayList();
        }
        if (o instanceof Object[]) {
            List ret = new ArrayList();
            for (Object e : (Object[]) o) {
                ret.add(e);
            }
            return ret;
        }
        return new ArrayList((Collection) o);
    }
}
