package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A request sent to a server object: the target's name, what to run ("code", e.g. a method
 * name), its arguments, and, once run, the result. The same object travels to the server in the
 * request message and its result travels back in the reply.
 */
public abstract class RemoteExecBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How the request (and its reply) is encoded in the JMS message. */
    public enum MessageFormat {
        /** The sender's default: Java serialization in an ObjectMessage. */
        DEFAULT,
        /** XStream XML in a TextMessage. */
        MSG_FORMAT_TEXT,
        /** Java serialization in an ObjectMessage. */
        MSG_FORMAT_OBJECT
    }

    private final ServiceName target;
    private final String code;
    protected Serializable[] arguments;
    private final boolean async;
    private Serializable ret;
    private transient MessageFormat messageFormat = MessageFormat.DEFAULT;

    /**
     * @param target the server object to run against
     * @param code   what to run on it
     * @param args   the arguments
     * @param async  if true no reply is sent back
     */
    protected RemoteExecBase(ServiceName target, String code, Serializable[] args, boolean async) {
        this.target = target;
        this.code = code;
        this.arguments = args;
        this.async = async;
    }

    /** Runs the request against the server object and stores the result with setReturn. */
    public abstract void execute(LisaServerObject serverObject) throws RemoteException;

    public ServiceName getTarget() {
        return target;
    }

    public String getCode() {
        return code;
    }

    public Serializable[] getArguments() {
        return arguments;
    }

    public boolean isAsync() {
        return async;
    }

    public Serializable getReturn() {
        return ret;
    }

    public void setReturn(Serializable aReturn) {
        this.ret = aReturn;
    }

    /** Format of the message this request arrived in (DEFAULT before it was sent). */
    public MessageFormat getMessageFormat() {
        return messageFormat == null ? MessageFormat.DEFAULT : messageFormat;
    }

    public void setMessageFormat(MessageFormat messageFormat) {
        this.messageFormat = messageFormat;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [target=" + target + ", code=" + code + ", async=" + async + "]";
    }
}
