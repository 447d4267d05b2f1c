package com.obvelor.lisa.remote.plumbing;

import bsh.Interpreter;
import bsh.Primitive;
import bsh.TargetError;

import com.obvelor.lisa.remote.transactions.serializers.JMSMethodInvocationMarshaller;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A remote call over the agent broker: BeanShell code run in the receiving process (agent or
 * broker) with the arguments bound to <code>$1</code>, <code>$2</code>, ... The same object
 * travels back with the value of the code (or the exception it threw, as a
 * {@link JMSInvocationException}) as its return.
 */
public class JMSMethodInvocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Milliseconds a caller waits for the answer when no timeout is given. */
    public static final long DEFAULT_TIMEOUT = 60 * 1000;

    private static volatile long s_defaultTimeout = DEFAULT_TIMEOUT;

    private String m_code;
    private Serializable[] m_arguments;
    private Object m_return;
    private long m_timeout;
    private String m_token;
    private boolean m_inspect;
    private String m_useLoaderForClass;

    public JMSMethodInvocation() {
        this(null, null, s_defaultTimeout);
    }

    public JMSMethodInvocation(String code) {
        this(code, null, s_defaultTimeout);
    }

    public JMSMethodInvocation(String code, Serializable[] args) {
        this(code, args, s_defaultTimeout);
    }

    /**
     * @param code    the BeanShell code
     * @param args    values of $1, $2, ...
     * @param timeout milliseconds to wait for the answer (0: do not wait for one)
     */
    public JMSMethodInvocation(String code, Serializable[] args, long timeout) {
        m_code = code;
        m_arguments = args == null ? new Serializable[0] : args;
        m_timeout = timeout;
    }

    /** Sets the milliseconds new invocations wait for their answer when no timeout is given. */
    public static void setDefaultTimeout(long timeout) {
        s_defaultTimeout = timeout;
    }

    /** Runs the code in the given interpreter and keeps its value (or failure) as the return. */
    public void invoke(Interpreter i) {
        try {
            for (int n = 0; n < m_arguments.length; n++) {
                i.set("$" + (n + 1), m_arguments[n]);
            }
            if (m_useLoaderForClass != null && m_useLoaderForClass.length() > 0) {
                ClassLoader cl = loaderFor(m_useLoaderForClass);
                if (cl != null) {
                    i.setClassLoader(cl);
                }
            }
            Object r = i.eval(m_code);
            m_return = (r instanceof Primitive) ? Primitive.unwrap(r) : r;
            if (m_return == Primitive.VOID || m_return == Primitive.NULL) {
                m_return = null;
            }
        } catch (TargetError te) {
            m_return = new JMSInvocationException(m_code, te.getTarget());
        } catch (Throwable t) {
            m_return = new JMSInvocationException(m_code, t);
        }
    }

    private static ClassLoader loaderFor(String className) {
        ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), JMSMethodInvocation.class.getClassLoader() };
        for (ClassLoader l : loaders) {
            try {
                return Class.forName(className, false, l).getClassLoader();
            } catch (Throwable t) {
                // try the next one
            }
        }
        return null;
    }

    /** Whether the caller waits for the result. */
    public boolean expectsAnswer() {
        return m_timeout > 0;
    }

    public String getCode() {
        return m_code;
    }

    public void setCode(String code) {
        m_code = code;
    }

    public Serializable[] getArguments() {
        return m_arguments;
    }

    public void setArguments(Serializable[] args) {
        m_arguments = args == null ? new Serializable[0] : args;
    }

    public Object getReturn() {
        return m_return;
    }

    public void setReturn(Object ret) {
        m_return = ret;
    }

    public long getTimeout() {
        return m_timeout;
    }

    public void setTimeout(long timeout) {
        m_timeout = timeout;
    }

    public String getToken() {
        return m_token;
    }

    public void setToken(String token) {
        m_token = token;
    }

    public boolean isInspect() {
        return m_inspect;
    }

    public void setInspect(boolean inspect) {
        m_inspect = inspect;
    }

    public String getUseLoaderForClass() {
        return m_useLoaderForClass;
    }

    /** Runs the code with the class loader of the named class (when it can be found). */
    public void setUseLoaderForClass(String className) {
        m_useLoaderForClass = className;
    }

    /** XML form, for agents that do not read Java serialization (.NET). */
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        JMSMethodInvocationMarshaller.toXML(sb, this);
        return sb.toString();
    }

    /** Reads the XML form into this invocation. */
    public JMSMethodInvocation fromXML(String xml) {
        JMSMethodInvocationMarshaller.fromXML(xml, this);
        return this;
    }

    public String toDebugString() {
        return "[" + m_code + "] args=" + Arrays.toString(m_arguments) + " timeout=" + m_timeout + " return=" + m_return;
    }

    @Override
    public String toString() {
        String c = String.valueOf(m_code);
        int nl = c.indexOf('\n');
        return nl < 0 ? c : c.substring(0, nl) + "...";
    }
}
