/*
 * The native-mode variant of the Java engine. prepare opens the shared RV library in native mode
 * through the manager's reference count and then runs the common setup. sendReceive builds an RVD
 * transport and may wrap it in a certified transport. It then publishes by a plain send, an inbox
 * reply or an inbox request, and for certified publishing it waits on a confirmation advisory
 * until the sent message's sequence number arrives. When a subscribe queue is set, it attaches a
 * TibcoRVMsgListener and starts a dispatcher thread on that queue. Any exception closes the RV
 * resources, and RV or Lisa exceptions also mark the engine dirty.
 */
package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tibco-RV native engine
 *
 *
 */
public class TibcoRVNativeEngine extends TibcoRVJavaEngine
{
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.tibco.TibcoRVNativeEngine");

    @Override
    public void  prepare()
        throws Exception
    {
        // Adds to the manager's open count, so it needs a matching close. It throws LisaException
        // if the library is already open in pure Java mode.
        TibcoRVManager.getInstance().open(true);
        tibrvCoreSetup();

        if (log.isDebugEnabled())
        {
            log.debug("TIBCO-RV Executing NATIVE Mode..."); // $NON-NLS-1$
        }

    }

    @Override
    public synchronized Object sendReceive()
        throws Exception
    {
        // Non-null only between creating the confirmation listener and the end of the confirmation
        // wait, so the finally block knows whether it must still stop waiting.
        TibcoRVManager.WaitingCallback callback = null;
        boolean success = false;
        try
        {
            if (log.isDebugEnabled())
                log.debug("TIBCO API CALL: new TibrvRvdTransport(" + service + ", " + network + ", " + daemon + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
            // The plain daemon transport is always built first, and the certified branch wraps it
            // and replaces the field.
            transport = new TibrvRvdTransport(service, network, daemon);

            if (getCertified())
            {
                // create a CM transport
                boolean requestOld = n.isTibRvCmRequestOld();
                // Each option is resolved against test state, and an empty result becomes null, so
                // an unset option reaches the certified constructor as null.
                String ledgerFile = safeString(n.getTibRvCmLedgerName());
                boolean ledgerSync = n.isTibRvCmLedgerSync();
                String relayAgent = safeString(n.getTibRvCmRelayAgent());
                String preregisterListener = safeString(n.getTibRvCmPreRegisterListener());

                // Only when both ledger file and relay agent are unset is the short constructor
                // used. If either is set, the full constructor also gets ledgerSync.
                if (StrUtil.isEmpty(ledgerFile) && StrUtil.isEmpty(relayAgent))
                {
                    if (log.isDebugEnabled())
                        log.debug(
                            "TIBCO API CALL: new TibrvCmTransport(TibrvRvdTransport, " + cmName + ", " + requestOld + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$
                    transport = new TibrvCmTransport((TibrvRvdTransport) transport, cmName, requestOld);
                }
                else
                {
                    log.info("Using additional TIBCO RV certified transport options"); // $NON-NLS-1$
                    if (log.isDebugEnabled())
                        log.debug(
                            "TIBCO API CALL: new TibrvCmTransport(TibrvRvdTransport, " + cmName + ", " + requestOld + ", " + ledgerFile + ", " + ledgerSync + ", " + relayAgent + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$ // $NON-NLS-5$ // $NON-NLS-6$ // $NON-NLS-7$ // $NON-NLS-8$
                    transport = new TibrvCmTransport((TibrvRvdTransport) transport, cmName, requestOld, ledgerFile,
                            ledgerSync, relayAgent);
                }

                // The pre-registered listener is added only when a name is given and there is a
                // message whose send subject can be used.
                if (!StrUtil.isEmpty(preregisterListener))
                {
                    if (sendMsg != null)
                    {
                        log.info("Using Pre-registe Listener TIBCO RV certified transport option"); // $NON-NLS-1$
                        if (log.isDebugEnabled())
                            log.debug(
                                "TIBCO API CALL: TibrvCmTransport.addListener(" + preregisterListener + ", " + sendMsg.getSendSubject() + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$ // $NON-NLS-5$
                        ((TibrvCmTransport) transport).addListener(preregisterListener, sendMsg.getSendSubject());
                    }
                }

                if (sendMsg != null)
                {
                    if (log.isDebugEnabled())
                        log.debug("TIBCO API CALL: TibrvCmMsg.setTimeLimit(TibrvMsg, " + cmTimeLimitSeconds + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
                    // The time limit, in seconds, is set on the outgoing message itself, and the
                    // same value later bounds the confirmation wait.
                    TibrvCmMsg.setTimeLimit(sendMsg, cmTimeLimitSeconds);

                    savePublishedMessage(sendMsg);
                }
                else
                {
                    if (log.isDebugEnabled())
                        log.debug(
                            "The send message was null so we could not set the timeout to: " + cmTimeLimitSeconds + " seconds..."); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
                }
            }

            if (pubQueue != null)
            {

                if (getCertified())
                {
                    String confirmSubject = safeString(n.getTibRvCmConfirmAdvisorySubject());
                    // The callback and its listener exist before the send. startWaiting runs
                    // before sending too, because the callback drops sequence numbers while no one
                    // is waiting, so an early confirmation would otherwise be lost.
                    callback = TibcoRVManager.getInstance().createWaitingCallback();
                    TibrvQueue queue = TibcoRVManager.getInstance().getQueue();
                    if (log.isDebugEnabled())
                        log.debug(
                            "TIBCO API CALL: new TibrvListener(" + queue + ", TibrvMsgCallback, TibrvTransport, " + confirmSubject + ", null)"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$ // $NON-NLS-5$
                    // Registered on the manager's default queue, which the manager's shared
                    // dispatcher thread serves, not on this engine's queues.
                    new TibrvListener(queue, callback, transport, confirmSubject, null);
                    callback.startWaiting();
                }

                // Three publish modes: a plain send when inbox type is off, otherwise a reply to a
                // received message or a request on a new inbox.
                if (!n.isTibRvInboxType())
                {
                    // send a simple message
                    if (log.isDebugEnabled())
                        log.debug("TIBCO API CALL: TibrvTransport.send(TibrvMsg)"); // $NON-NLS-1$
                    transport.send(sendMsg);
                }
                else
                {
                    if (n.isTibRvInBoxReplyMode())
                    {
                        // Reply mode needs a received TibrvMsg with a reply subject. Its subject
                        // is copied onto the outgoing message, and sendReply targets that received
                        // message.
                        if (inboxReplyObject != null && (inboxReplyObject instanceof com.tibco.tibrv.TibrvMsg))
                        {

                            com.tibco.tibrv.TibrvMsg trvm = (com.tibco.tibrv.TibrvMsg) inboxReplyObject;
                            String repto = trvm.getReplySubject();
                            if (StrUtil.isEmpty(repto))
                            {
                                String errMsg = ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.3", new String[0]); // $NON-NLS-1$

                                throw new TestRunException(ts.getCurrentNodeName(), errMsg, null);
                            }

                            if (log.isDebugEnabled())
                                log.debug(
                                    "TIBCO API CALL: TibrvMsg.setReplySubject(" + repto + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
                            sendMsg.setReplySubject(repto);
                            ts
                                .raiseEvent(
                                    22,
                                    ModuleESB.resources.get(
                                        "autogen.jms.tibco.TibcoRVJavaEngine.str.2", new String[]{n.getName()}), // $NON-NLS-1$
                                    repto);

                            if (log.isDebugEnabled())
                                log.debug(
                                    "TIBCO API CALL: TibrvTransport.sendReply(TibrvMsg, TibRvMsg)"); // $NON-NLS-1$
                            transport.sendReply(sendMsg, (com.tibco.tibrv.TibrvMsg) inboxReplyObject);
                        }
                        else
                        {

                            String msg = ModuleESB.resources.get("autogen.jms.tibco.TibcoRVJavaEngine.str.4", new String[0]); // $NON-NLS-1$
                            log.error(msg);

                            throw new TestRunException(ts.getCurrentNodeName(), msg, null);
                        }
                    }
                    else
                    {
                        // The timeout is text in seconds, with "20" when unset. parseDouble
                        // accepts values such as "2.5" and throws NumberFormatException for
                        // non-numeric text, which still closes the transport in the finally block.
                        String tout = n.getTibRvInBoxTimeOut();
                        if (StrUtil.isEmpty(tout))
                        {
                            tout = "20"; // default to 20 seconds // $NON-NLS-1$
                            log.warn("Using default RV Inbox timeout of " + tout); // $NON-NLS-1$
                        }

                        if (log.isDebugEnabled())
                            log.debug("TIBCO API CALL: TibrvTransport.createInbox()"); // $NON-NLS-1$
                        inbox = transport.createInbox();
                        if (log.isDebugEnabled())
                            log.debug("TIBCO API CALL: TibrvTransport.createInbox()"); // $NON-NLS-1$
                        sendMsg.setReplySubject(inbox);
                        // Stores the inbox under the state key "lisa.<current node>.rv.inbox", so
                        // later steps can read it.
                        ts.setStateValue("lisa." + ts.getCurrentNodeName() + ".rv.inbox", inbox); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$

                        ts
                            .raiseEvent(
                                22,
                                ModuleESB.resources.get(
                                    "autogen.jms.tibco.TibcoRVJavaEngine.str.5", new String[]{n.getName()}), // $NON-NLS-1$
                                inbox);

                        if (log.isDebugEnabled())
                            log.debug(
                                "TIBCO API CALL: TibrvTransport.sendRequest(TibrvMsg, " + tout + ")"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
                        // Blocks for up to the parsed number of seconds. The result becomes this
                        // call's return value unless a later step replaces it.
                        respMsg = transport.sendRequest(sendMsg, Double.parseDouble(tout));
                    }
                }
                if (callback != null)
                {
                    try
                    {
                        // The wait is in milliseconds, so a 30 second limit waits 30000 ms for the
                        // sent message's sequence number. autoStop true ends the waiting state
                        // either way.
                        if (!callback.waitForSequenceNumber(TibrvCmMsg.getSequence(sendMsg),
                            cmTimeLimitSeconds * 1000, true))
                        {
                            throw new LisaException(
                                ModuleESB.resources.get(
                                    "autogen.jms.tibco.TibcoRVNativeEngine.str.0", new Object[]{Integer.valueOf(cmTimeLimitSeconds)}), //$NON-NLS-1$ 
                                null);
                        }
                    }
                    finally
                    {
                        // Cleared because autoStop has already called stopWaiting, so the finally
                        // block must not call it a second time.
                        callback = null;
                    }
                }
            }

            if (subQueue != null)
            {
                // Used here only in the debug log that follows.
                int wait = n.getSubscribeWaitInt(ts);

                if (log.isDebugEnabled())
                {
                    log.debug(
                        "In wait for " + "TIBCO-RV-NATIVE " + instanceName + " response notification: wait [" + wait + "] "); // $NON-NLS-1$ // $NON-NLS-2$
                }

                if (n.isAsyncReceiver())
                {
                    // For async receivers, a wrapper bound to this engine is created, and the
                    // listener below forwards every message to it.
                    AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
                    setAsyncQueueWR(
                        aqc.instanceAsyncQueueWrapper(n.getAsyncPropKey(), ts, 2, this));
                }

                TibcoRVMsgListener tListener = new TibcoRVMsgListener(this, getAsyncQueueWR(), this.instanceName);

                if (this.getCertified())

                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(
                            "TIBCO API CALL: new TibrvCmListener(" + subQueue + ", TibrvMsgCallback, TibrvCmTransport, " + subSubject + ", null)"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$ // $NON-NLS-1$
                    }
                    // The cast holds because the certified branch above replaced the transport
                    // with a TibrvCmTransport.
                    tibRvListener = new TibrvCmListener(subQueue, tListener, (TibrvCmTransport) transport, subSubject, null);
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(
                            "TIBCO API CALL: new TibrvListener(" + subQueue + ", TibrvMsgCallback, TibrvCmTransport, " + subSubject + ", null)"); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$ // $NON-NLS-1$
                    }
                    tibRvListener = new TibrvListener(subQueue, tListener, transport, subSubject, null);
                }

                // Get message from queue and close (do outside of synch block)
                Thread t = new Thread(new TibcoRVDispatcherThread(subQueue, this));
                t.start();

                ts.getRobot();
                ts.getInstance();
                if (n.isAsyncReceiver())
                {
                    // Async receivers return null, because their messages go to the queue wrapper.
                    respMsg = null;
                }

            }
            success = true;
        }
        catch (TibrvException e)
        {
            // The engine is marked dirty on RV and Lisa errors only; other exceptions still close
            // resources but leave this flag alone.
            dirtyEngine = true;
            throw e;
        }
        catch (LisaException e)
        {
            dirtyEngine = true;
            throw e;
        }
        finally
        {
            if (callback != null)
            {
                // Reached with a callback set only when the exchange failed before the
                // confirmation wait, so the waiting count is still released.
                callback.stopWaiting();
            }

            // Any exception, including runtime ones, leaves success false and closes the RV
            // resources before it propagates.
            if (!success)
                closeTibcoRv();
        }

        return respMsg;

    }

    /**
     * Parses the value against test state and maps an empty result to null.
     */
    private String safeString(String s)
    {
        s = ts.parseInState(s);
        return StrUtil.isEmpty(s) ? null : s;
    }
}
