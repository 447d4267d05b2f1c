package com.obvelor.lisa.net;

import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.lisa.coordinator.ServiceName;

import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one remote request: hands it to the {@link Transporter} of the target's broker and, unless
 * the request is one-way, waits for the reply and returns the result it carries.
 */
public class Transactor {
    private static final Log LOG = LogFactory.getLog(Transactor.class);
    /** Logger of the per-call timings; debug level switches them on. */
    public static final Log STATS_LOGGER = LogFactory.getLog(Transactor.class.getName() + ".stats");

    private final ServiceName sn;

    public Transactor(ServiceName sn) {
        this.sn = sn;
    }

    /**
     * Sends the request and waits for its result.
     *
     * @param exec    the request
     * @param timeout milliseconds to wait for the reply
     * @return the result (which may be an exception the server method threw), or null for a
     *         one-way request
     * @throws RemoteException if the request cannot be sent, no reply comes in time, or the
     *                         server answers with a RemoteException
     */
    public Object transact(RemoteExecBase exec, long timeout) throws RemoteException {
        long t0 = System.currentTimeMillis();
        if (exec.isAsync()) {
            Transporter.transport(sn, exec, null);
            return null;
        }
        BlockingQueue<Message> holder = new LinkedBlockingQueue<Message>(1);
        Transporter.transport(sn, exec, holder);
        Message reply;
        try {
            reply = holder.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("Interrupted waiting for " + exec.getCode() + " on " + sn, e);
        }
        if (reply == null) {
            throw new RemoteException("No reply from " + sn + " to " + exec.getCode() + " within " + timeout + " ms");
        }
        Object result;
        try {
            result = MessageHandler.getObjectFromMessage(reply);
        } catch (JMSException e) {
            throw new RemoteException("Could not read the reply of " + sn + " to " + exec.getCode(), e);
        }
        if (STATS_LOGGER.isDebugEnabled()) {
            STATS_LOGGER.debug(sn + " " + exec.getCode() + " " + (System.currentTimeMillis() - t0) + " ms");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Reply of " + sn + " to " + exec.getCode() + ": " + result);
        }
        if (result instanceof RemoteException) {
            throw (RemoteException) result;
        }
        return result;
    }
}
