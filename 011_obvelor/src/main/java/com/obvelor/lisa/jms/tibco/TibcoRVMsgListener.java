/*
 * Receives RV messages on a listener callback and sends each one either to an async queue wrapper,
 * tagged with the engine node's name, or, in synchronous mode, keeps only the first message as the
 * engine's response. For a certified engine it also reads the certified sequence number from that
 * first message and stores it on the engine as a string, using a resource text instead when the
 * read fails. disconnect() marks the listener inactive and drops its references, so later
 * callbacks return without doing anything.
 */
package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TIBCO callback for message receipt
 *
 */
public class TibcoRVMsgListener
    implements TibrvMsgCallback
{
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.tibco.TibcoRVMsgListener");

    /**
     * Volatile so that a disconnect() on another thread is seen by the thread that calls onMsg.
     */
    private volatile AsyncQueueWrapper asyncQueueWR;
    /**
     * Set once by the first synchronous message and never cleared, so every later message on this
     * listener is only logged and ignored.
     */
    private TibrvMsg respMsg;
    private volatile TibcoRVJavaEngine engine;
    private String instanceName;
    private volatile boolean disconnected;

    public TibcoRVMsgListener(TibcoRVJavaEngine engine, AsyncQueueWrapper asyncQueueWR, String instanceName)
    {
        this.asyncQueueWR = asyncQueueWR;
        this.engine = engine;
        this.instanceName = instanceName;
    }

    public void onMsg(TibrvListener listener, TibrvMsg msg)
    {
        if (log.isDebugEnabled())
            log.debug("TIBCO API CALLBACK: TibrvMsgCallback.onMsg(TibrvListener, TibrvMsg)");

        // Fields are copied into locals first, so a concurrent disconnect() cannot null them
        // between the check and their use below.
        AsyncQueueWrapper asyncQueueWR = this.asyncQueueWR;
        TibcoRVJavaEngine engine = this.engine;
        if (this.disconnected || engine == null)
            return;
        // The wrapper must be an AsyncTibcoRVQueueWrapper, or the cast throws ClassCastException.
        if (asyncQueueWR != null)
            ((AsyncTibcoRVQueueWrapper) asyncQueueWR).addMessage(msg, engine.getNode().getName());
        else
            if (this.respMsg == null)
            {
                this.respMsg = msg;
                engine.setMessageResponse(this.respMsg);

                if (log.isDebugEnabled())
                {
                    log.debug(instanceName + " >>> receive returned: "); //$NON-NLS-1$
                    log.debug(this.respMsg);
                }

                if (engine.getCertified())
                {
                    try
                    {
                        if (log.isDebugEnabled())
                            log.debug("TIBCO API CALL: TibrvCmMsg.getSequence(TibrvMsg)");
                        long seqno = TibrvCmMsg.getSequence(this.respMsg);
                        // The long sequence is stored as text, e.g. 42 becomes "42".
                        engine.setCmSeqNum(seqno + ""); // $NON-NLS-1$
                    }
                    catch (Exception e)
                    {
                        log.error(
                            "RV expected a CM SeqNumber to be present but we got an error: ", e); // $NON-NLS-1$
                        // Any failure while reading the sequence, not only a missing field, stores
                        // this fallback text in its place.
                        engine.setCmSeqNum(ModuleESB.resources.get("autogen.jms.tibco.TibcoRVMsgListener.str.0", new String[0])); //$NON-NLS-1$
                    }
                }
            }
            else
                log.debug(
                    "TIBCO-RV: We are receiving messages after getting our first message so we are ignoring new ones.  Async Function is not currently enabled."); // $NON-NLS-1$

    }

    /**
     * nullify refs to facilitate GC
     */
    public void disconnect()
    {
        this.disconnected = true;
        this.engine = null;
        this.asyncQueueWR = null;
    }
}
