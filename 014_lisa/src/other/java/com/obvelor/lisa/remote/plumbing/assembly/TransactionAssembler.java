package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.jms.JMSException;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.IAssemblyExtension;
import com.obvelor.lisa.remote.plumbing.JMSBrokerClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.TransactionsExtensions;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs the stitching of incoming transaction fragments into a single,
 * transactional call graph
 * 
 */
public class TransactionAssembler {
    private static final Log s_logger = Log.getLogger(TransactionAssembler.class.getName());

    /**
     * tunable expiration time in milliseconds for incomplete transactions.
     * Defaults to 30 seconds; can be overridden by the
     * TRANSACTION_ASSEMBLY_EXPIRY rule
     */
    private static long TX_ASSEMBLY_EXPIRY = Rules.getLong("TRANSACTION_ASSEMBLY_EXPIRY", 30 * 1000);

    /**
     * tunable configuration of incomplete transaction storage. Defaults to true.
     * Set to false to not archive incomplete transactions
     */
    private static boolean TRANSACTION_SAVE_ORPHANS = Rules.getBoolean("TRANSACTION_SAVE_ORPHANS", true);

    /**
     * tunable configuration of transaction assembly. Defaults to false.
     * Set to true to always hold incoming frames and leaves in the staging areas waiting for their
     * counterparts, instead of dispatching server complete transactions immediately.
     */
    private static boolean TRANSACTION_ALWAYS_WAIT = Rules.getBoolean("TRANSACTION_ALWAYS_WAIT", false);

    /* addresses of the known load balancers */
    private static final Set LOAD_BALANCERS = Rules.getLoadBalancers();

    /* the storage areas for the frames */
    private static final Map s_stagingAreaById = Collections.synchronizedMap(new HashMap(1000));
    private static final Map s_stagingAreaByParentId = Collections.synchronizedMap(new HashMap(1000));
    private static final Map s_clientserverArea = Collections.synchronizedMap(new HashMap(1000));

    private static long s_transCount = 0; /* count of dispatched transactions */
    private static boolean s_forceTimeout = false; /* interrupts sleeper to clean up */

    /** used to synchronize assembly structures */
    private static final Object s_assemblyMonitor = new Object();
    /** used to synchronize timeout loop */
    private static final Object s_timeoutMonitor = new Object();
    private static boolean s_expiryEnabled = true;
    private static boolean s_disabled = false;

    static {
        if (JMSConnectionConstants.isBrokerProcess()) {
            TransactionsExtensions.loadExtensions();
        }

        // set up the timeout thread which performs the
        // loop over all partial transactions and times them out if they
        // are too old.
        Thread expiry = new Thread("Transaction Assembly Expiry") {
            public void run() {
                while (s_expiryEnabled) {
                    // reset the transaction count shortly after midnight
                    long nowInDay = System.currentTimeMillis() % (1000 * 60 * 60 * 24);
                    // This test is true only in the first TX_ASSEMBLY_EXPIRY milliseconds of each
                    // UTC day. With the 30 second default, the loop only catches that window if it
                    // wakes up in time. The count may be reset more than once within the window.
                    if (nowInDay < TX_ASSEMBLY_EXPIRY) {
                        synchronized (s_assemblyMonitor) {
                            s_transCount = 0;
                        }
                    }
                    // do the expiry, releasing the lock between runs
                    int maxSize = 0;
                    synchronized (s_assemblyMonitor) {
                        try {
                            maxSize = expiryLoop(s_stagingAreaById, s_stagingAreaByParentId, s_clientserverArea);
                        }
                        catch (Exception e) {
                            s_logger.error("Expiry Loop", e);
                        }
                    } // synchronized
                    // The wait runs outside s_assemblyMonitor, so incoming frames can be assembled
                    // between expiry runs.
                    try {
                        synchronized (s_timeoutMonitor) {
                            // The wait shrinks as TX_ASSEMBLY_EXPIRY / 2 scaled by the size of the
                            // largest staging area left. With the default this base is 15000 ms. A
                            // notify from timeoutPartialTransactions ends the wait early.
                            s_timeoutMonitor.wait(TransactionAssemblerUtils.getExpiryMultiplier(TX_ASSEMBLY_EXPIRY / 2, maxSize));
                        }
                    }
                    catch (InterruptedException ex) {
                        // allow yourself to be interrupted
                        // and go back to work
                    }
                } // while
            } // run()
        }; // class
        // This is a daemon thread, so it does not keep the JVM alive. It exits once
        // s_expiryEnabled is false, but only after its current wait ends.
        expiry.setPriority(Thread.MAX_PRIORITY);
        expiry.setDaemon(true);
        expiry.start();
    }

    /**
     * The method called by the BrokerThreads when a TransactionFrame is ready to
     * be assembled into the graph. This is the method that holds the lock on
     * the transaction assembly areas
     * 
     * @param frame
     *                the incoming TransactionFrame
     */
    public static void addPartialTransaction(TransactionFrame frame) {
        if (s_disabled) {
            return;
        }
        // add the partial transaction
        synchronized (s_assemblyMonitor) {
            // Every extension is called, even after one has claimed the frame, because |= does not
            // short-circuit. If any extension returns true, the frame never enters the staging
            // areas.
            boolean manualAssembly = false;
            for (int i = 0; i < TransactionsExtensions.getExtensions().size(); i++) {
                manualAssembly |= ((IAssemblyExtension) TransactionsExtensions.getExtensions().get(i)).onTransactionReceived(frame);
            }
            if (manualAssembly) {
                return;
            }
            // The frame is compressed before any map holds it, so staged frames are always in
            // compressed form.
            frame.compress();
            if (frame.isClient()) {
                clientServerAssembly(frame, s_clientserverArea);
            }
            else {
                primaryServerAssembly(frame, s_stagingAreaById, s_stagingAreaByParentId);
                // A frame is dispatched here only if it was just assembled and its whole tree is
                // server complete. The root is dispatched, not the incoming frame, because
                // stitching may have hung this frame under an earlier parent.
                if (!TRANSACTION_ALWAYS_WAIT && frame.isServerComplete(LOAD_BALANCERS)) {
                    TransactionFrame root = frame.getRoot();
                    s_logger.debug("TransactionFrame " + root + " [" + root.getFrameId() + "] is server complete");
                    try {
                        JMSBrokerClient.sendFullTransaction(root);
                    }
                    catch (JMSException exc) {
                        s_logger.error("onTransactionFull", exc);
                    }
                    // The count is raised even when the send failed, so it counts attempts and not
                    // confirmed deliveries.
                    s_transCount++;
                    // The root is offered for client/server assembly right after dispatch, so
                    // client-side pairing sees the full server tree.
                    clientServerAssembly(root, s_clientserverArea);
                }
            }
        }
    }

    /**
     * the primary transaction stitcher. This handles the trickiest of the
     * problems, stitching the local server parts together with inside data and
     * looking for client parts
     * 
     * @param frame
     *                the incoming TransactionFrame
     * @param stagingAreaById
     *                the staging area for requests
     * @param stagingAreaByParentId
     *                the staging area for response
     */
    public static void primaryServerAssembly(TransactionFrame frame, Map stagingAreaById, Map stagingAreaByParentId) {
        // One timestamp is used for every frame staged in this call, so a frame and its leaves
        // expire together.
        Long now = new Long(System.currentTimeMillis());

        // take this frame's parent id
        String pid = frame.getParentId();
        // look to see if its parent is in the stagingAreaById
        TransactionFrame parent = (TransactionFrame) stagingAreaById.get(pid);
        // Only frames whose parent is not already staged by id go through the placement rules
        // below. Each branch either stages the frame by its parent id or marks it as the global
        // root.
        if (parent == null) {
            if (frame.isAlwaysWait()) {
                // the parent has not arrived yet, so hold this one until it does
                stagingAreaByParentId.put(pid, frame);
                // mark it as arriving
                frame.setTransientState(now);
            }
            else if (frame.getQueue() != null) {
                // The key is "agentGuid:queue". With no other live agent on the queue, or only a
                // console, no other agent can report the parent.
                IAgentInfo info = AgentTopology.getOtherLiveAgentForQueue(frame.getAgentGuid() + ":" + frame.getQueue());
                if (info == null || info.isConsole() || !frame.isIncoming()) {
                    if (frame.isIncoming()) {
                        // this is an incoming messaging frame with no other live agent on the queue;
                        // determine if it is a response to a request seen earlier
                        MessagingTransactionHelper.Info mti = MessagingTransactionHelper.collectExtraMessagingInfoFromFrame(frame);
                        if (mti != null && mti.isResponse() && !mti.getIds().isEmpty()) {
                            // this is a response, look for a matching request
                            MessagingTransactionHelper.Info request = MessagingTransactionHelper.findMatchingRequest(mti);
                            if (request != null) {
                                parent = request.getFrame();
                                // The matched request was staged under its own frame id, so it is
                                // removed before stitching. The shared removal after stitching
                                // uses pid, which may be a different key here.
                                stagingAreaById.remove(parent.getFrameId()); // it matched, so stitch as normal
                                s_logger.dev("Matched request " + parent + " [" + parent.getFrameId() + "] to response " + frame + " [" + frame.getFrameId() + "]");
                            }
                            else {
                                // no matching request, so put it on the shelf with its info in order to match later
                                s_logger.dev("Waiting for a matching request for response " + frame + " [" + frame.getFrameId() + "]");
                                MessagingTransactionHelper.setExtraMessageFrameInfo(frame, mti);
                                MessagingTransactionHelper.registerResponseMessageIds(mti);
                                // The frame is keyed by its parent id, so a later leaf with that
                                // id finds it directly. Otherwise the registered message ids let a
                                // later request match it.
                                stagingAreaByParentId.put(frame.getParentId(), frame);
                                frame.setTransientState(now);
                            }
                        }
                        else {
                            // this is not a response, so this frame starts the transaction
                            frame.setGlobalRoot(true);
                        }
                    }
                    else {
                        // an outgoing messaging frame without a parent starts the transaction
                        frame.setGlobalRoot(true);
                    }
                }
                else {
                    // the parent is not here, so register this one for the parent to find it later
                    stagingAreaByParentId.put(pid, frame);
                    // mark it as arriving and set the state to the time
                    frame.setTransientState(now);
                }
            }
            else if (frame.isInstrumented()) {
                if (!frame.isGlobalRoot()) {
                    if (frame.isIncoming()) {
                        stagingAreaByParentId.put(pid, frame);
                        frame.setTransientState(now);
                    }
                    else {
                        // outgoing instrumented frames without a parent become their own transaction
                        frame.setGlobalRoot(true);
                    }
                }
            }
            else {
                // there is a parent and it is not local.
                // check to see if it was running on a load balancer and therefore may have been
                // split - only do this for incoming
                IAgentInfo info = AgentTopology.getLiveAgent(frame.getRemoteAddress());
                // Only incoming frames wait for a remote parent. Waiting is needed when everything
                // always waits, when the frame came through a known load balancer, or when a
                // non-console agent runs at the remote address.
                if (frame.isIncoming() && (TRANSACTION_ALWAYS_WAIT || LOAD_BALANCERS.contains(frame.getRemoteIP()) || (info != null && !info.isConsole()))) {
                    // wait for a while for the parent to arrive
                    stagingAreaByParentId.put(pid, frame);
                    // mark it as arriving
                    frame.setTransientState(now);
                }
                else {
                    // ok, there IS no parent (not here, not on a load balancer).
                    // This has to be the global root
                    frame.setGlobalRoot(true);
                }
            }
        }

        // if the parent was found link the two together
        // and remove the parent's old id from the staging area
        if (parent != null) {
            TransactionAssemblerUtils.stitch(parent, frame);
            stagingAreaById.remove(pid);
        }

        // get the leaves of this frame
        List leaves = frame.selectAll(new OutboundTraversal());
        // run all of the leaves
        for (Iterator leafIterator = leaves.iterator(); leafIterator.hasNext();) {
            // get the children of this leaf from the process by parent id map
            TransactionFrame leaf = (TransactionFrame) leafIterator.next();
            // Leaves with category 50 are never staged or stitched. They stay as plain leaves.
            if (leaf.getCategory() == 50) {
                continue;
            } // leaves of this category are not stitched
            String lid = leaf.getFrameId();
            TransactionFrame child = (TransactionFrame) stagingAreaByParentId.get(lid);
            if (child == null) {
                if (leaf.isAlwaysWait()) {
                    // the child has not arrived yet, so hold this one until it does
                    stagingAreaById.put(lid, leaf);
                    // mark it as arriving
                    leaf.setTransientState(now);
                }
                else if ((leaf.isInstrumented() && leaf.isAsynchronous()) || leaf.isForwarded()) {
                    leaf.setTransientState(now);
                    stagingAreaById.put(lid, leaf);
                }
                else if (leaf.getQueue() != null) {
                    IAgentInfo info = AgentTopology.getOtherLiveAgentForQueue(leaf.getAgentGuid() + ":" + leaf.getQueue());
                    if (info != null && !info.isConsole()) {
                        // put on shelf for the child to match
                        stagingAreaById.put(lid, leaf);
                        // set the timestamp
                        leaf.setTransientState(now);
                    }
                    else {
                        // no other agent reports the child, so try to match the request to its response
                        MessagingTransactionHelper.Info mti = MessagingTransactionHelper.collectExtraMessagingInfoFromFrame(leaf);
                        if (mti != null && !mti.isResponse() && !mti.getIds().isEmpty()) {
                            // look in the own transaction first
                            MessagingTransactionHelper.Info response = MessagingTransactionHelper.findMatchingResponseInTransaction(leaf.getRoot(), mti);
                            if (response != null) {
                                child = response.getFrame();
                                // A matched response with no parent is this transaction's own
                                // root. Detaching it would break the tree, so the leaf is marked
                                // not outgoing instead.
                                if (child.getParent() == null) {
                                    s_logger.warn("Leaf request matched the root response, transaction is probably malformed");
                                    leaf.setOutgoing(false); // let it leave
                                    child = null;
                                }
                                else {
                                    // detach the response so it can be stitched under the request
                                    child.getParent().getChildren().remove(child);
                                    child.setParent(null);
                                }
                            }
                            else {
                                response = MessagingTransactionHelper.findMatchingResponse(mti);
                                if (response != null) {
                                    child = response.getFrame();
                                    // A staged response was stored under its parent id, so that
                                    // entry is removed before it is stitched in.
                                    stagingAreaByParentId.remove(child.getParentId());
                                    s_logger.dev("Matched request " + leaf + " [" + leaf.getFrameId() + "] to response " + child + " [" + child.getFrameId() + "]");
                                }
                                else {
                                    // no matching response, so put it on the shelf with its info in order to match
                                    s_logger.dev("Waiting for a matching response for request " + leaf + " [" + leaf.getFrameId() + "]");
                                    MessagingTransactionHelper.setExtraMessageFrameInfo(leaf, mti);
                                    MessagingTransactionHelper.registerRequestMessageIds(mti);
                                    stagingAreaById.put(leaf.getFrameId(), leaf);
                                    leaf.setTransientState(now);
                                }
                            }
                        }
                        else {
                            // no child will show up here or on any other agent
                            leaf.setFrameId(UUID.newUUID());
                            leaf.setOutgoing(false);
                        }
                    }
                }
                else {
                    // i.e., there is no child and the leaf is not alwaysWait, no child on an agent for the queue
                    // the only time we still wait is if this frame went through a load balancer, or there really is an agent here
                    IAgentInfo info = AgentTopology.getLiveAgent(leaf.getRemoteAddress());
                    // The load-balancer test reads the remote IP of this leaf, as the live-agent
                    // test does.
                    if (TRANSACTION_ALWAYS_WAIT || LOAD_BALANCERS.contains(leaf.getRemoteIP()) || (info != null && !info.isConsole())) {
                        // put on shelf for the child to match
                        stagingAreaById.put(lid, leaf);
                        // set the timestamp
                        leaf.setTransientState(now);
                    }
                    else {
                        // no child will show up here or on any other agent,
                        // so set the id back to a new UUID
                        leaf.setFrameId(UUID.newUUID());
                        leaf.setOutgoing(false);
                    }
                }
            }
            if (child != null) {
                // if the child arrived, stitch them together
                TransactionAssemblerUtils.stitch(leaf, child);
                // The child is removed by the leaf's id. This is the key it was found under, or a
                // no-op when the match came from another source.
                stagingAreaByParentId.remove(lid);
            }
        }
    }

    /**
     * Joins a server fragment to a client fragment
     * 
     * @param frame
     *                the finished frame
     * @param clientserverArea
     *                the client/server staging area
     */
    public static void clientServerAssembly(TransactionFrame frame, Map clientserverArea) {
        Long now = new Long(System.currentTimeMillis());
        if (frame.isClient()) {
            // A client fragment is keyed by its own frame id. A server fragment is keyed by its
            // parent id, so a client's id meets its server part's parent id.
            TransactionFrame serverFrame = (TransactionFrame) clientserverArea.remove(frame.getFrameId());
            if (serverFrame != null) {
                TransactionAssemblerUtils.stitch(frame, serverFrame);
                // turn the client frame into the final tx
                frame.setTransactionId(serverFrame.getTransactionId());
                s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is client complete");
                TransactionArchival.bufferTransaction(frame);
            }
            else {
                frame.setTransientState(now);
                clientserverArea.put(frame.getFrameId(), frame);
            }
        }
        else {
            TransactionFrame clientFrame = (TransactionFrame) clientserverArea.remove(frame.getParentId());
            if (clientFrame != null) {
                TransactionAssemblerUtils.stitch(clientFrame, frame);
                // turn the client frame into the final tx
                clientFrame.setTransactionId(frame.getTransactionId());
                s_logger.debug("TransactionFrame " + clientFrame + " [" + clientFrame.getFrameId() + "] is client complete");
                TransactionArchival.bufferTransaction(clientFrame);
            }
            else {
                // An incoming, instrumented, non-messaging server frame waits for its client part.
                // An outgoing one is archived at once.
                if (frame.isInstrumented() && frame.getQueue() == null) {
                    if (frame.isIncoming()) {
                        // the client side has not arrived yet, so hold this one until it does
                        frame.setTransientState(now);
                        clientserverArea.put(frame.getParentId(), frame);
                    }
                    else {
                        s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is outgoing noclient complete");
                        TransactionArchival.bufferTransaction(frame);
                    }
                }
                else {
                    IAgentInfo info = AgentTopology.getLiveAgent(frame.getRemoteAddress());
                    // A frame that is not messaging and whose remote side is a console waits for
                    // the client part. All other frames are archived without a client.
                    if (info != null && info.isConsole() && frame.getQueue() == null) {
                        // not a messaging frame and the remote side is a console, so wait for the client part
                        frame.setTransientState(now);
                        clientserverArea.put(frame.getParentId(), frame);
                    }
                    else {
                        s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is noclient complete");
                        TransactionArchival.bufferTransaction(frame);
                    }
                }
            }
        }
    }

    /**
     * Method that goes back and combines all the remaining partial transactions
     * together coalescing all the unmatched server and local parts of the
     * transactions with each other before the transactions are timed out.
     * 
     * @param keys
     *                the keys of the frame properties to compare.
     *                Secondary assembly may need a couple of
     *                rounds of comparison, _longest_ first. ISSUE - if you use this
     *                step there is a small chance that you will join server
     *                transactions that originate
     *                 from the same port on different machines
     * @param stagingAreaById
     *                the staging area for requests
     * @param stagingAreaByParentId
     *                the staging area for responses
     * @param stagingAreaExpiredById
     *                the staging area for expired requests
     * @param stagingAreaExpiredByParentId
     *                the staging area for expired responses
     * @param expiryCandidates
     *                the set of known expiry candidates
     */
    public static void secondaryServerAssembly(String[] keys, Map stagingAreaById, Map stagingAreaByParentId, Map stagingAreaExpiredById, Map stagingAreaExpiredByParentId, Set expiryCandidates) {
        // run a secondary assembly on the expired frames
        // first build helper maps for them to be matched together
        Map stagingAreaByKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaById);
        Map stagingAreaByParentKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaByParentId);
        Map stagingAreaExpiredByKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaExpiredById);
        Map stagingAreaExpiredByParentKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaExpiredByParentId);

        // try to attach parent to child by comparing various properties
        for (Iterator expiredByParentIterator = stagingAreaExpiredByParentKey.entrySet().iterator(); expiredByParentIterator.hasNext();) {
            Map.Entry e = (Map.Entry) expiredByParentIterator.next();
            // locate request for given key
            String key = (String) e.getKey();
            TransactionFrame frame = (TransactionFrame) e.getValue();
            // A parent is looked up first among expired requests, then among live staged requests.
            // Each key is used at most once, because the entry is removed on lookup.
            TransactionFrame parent = (TransactionFrame) stagingAreaExpiredByKey.remove(key);
            if (parent == null) {
                // locate root for given key
                parent = (TransactionFrame) stagingAreaByKey.remove(key);
            }
            // if both exist, the parent transaction is
            // not in error
            if (parent != null && parent != frame) {
                expiryCandidates.remove(frame);
                expiryCandidates.add(parent.getRoot());

                // remove from incomplete staging areas
                stagingAreaById.remove(parent.getFrameId());
                stagingAreaExpiredById.remove(parent.getFrameId());
                stagingAreaExpiredByParentId.remove(frame.getParentId());

                // stitch the two together
                TransactionAssemblerUtils.stitch(parent, frame);
            }
        }

        // try to attach child to orphaned parent
        for (Iterator expiredByKeyIterator = stagingAreaExpiredByKey.entrySet().iterator(); expiredByKeyIterator.hasNext();) {
            Map.Entry e = (Map.Entry) expiredByKeyIterator.next();
            // locate request for given key
            String key = (String) e.getKey();
            TransactionFrame leaf = (TransactionFrame) e.getValue();
            TransactionFrame child = (TransactionFrame) stagingAreaExpiredByParentKey.remove(key);
            if (child == null) {
                // locate root for given key
                child = (TransactionFrame) stagingAreaByParentKey.remove(key);
            }

            // if both exist, the child transaction is
            // not in error
            if (child != null && child != leaf) {
                // On a match, the child's tree is merged under the leaf's root, so only the leaf's
                // root stays a candidate.
                expiryCandidates.remove(child);
                expiryCandidates.add(leaf.getRoot());
                // remove from incomplete staging areas
                stagingAreaByParentId.remove(child.getParentId());
                stagingAreaExpiredByParentId.remove(child.getParentId());
                stagingAreaExpiredById.remove(leaf.getFrameId());

                // stitch the two together
                TransactionAssemblerUtils.stitch(leaf, child);
            }
        }
    }

    /**
     * Expiry workloop method - this is the method where frames are timed out
     * 
     * @param stagingAreaById
     *                the staging area for requests
     * @param stagingAreaByParentId
     *                the staging area for responses
     * @param clientserverArea
     *                the staging area for client incoming fragments
     * @return the size of the largest staging area left over
     */
    public static int expiryLoop(Map stagingAreaById, Map stagingAreaByParentId, Map clientserverArea) {
        long start = System.currentTimeMillis();
        // The total is taken before expiry removes anything. It is used only for the timing log at
        // the end.
        int totalSize = stagingAreaById.size() + stagingAreaByParentId.size() + clientserverArea.size();
        Map expiredById = new HashMap();
        Map expiredByParentId = new HashMap();
        Set expiryCandidates = new HashSet();
        // look through the transactions and determine
        // which ones have expired

        // how much should you back off
        double pmult = TransactionAssemblerUtils.getWaitMultiplier(stagingAreaById.size());
        Iterator byIdIterator = stagingAreaById.entrySet().iterator();
        while (byIdIterator.hasNext()) {
            Map.Entry e = (Map.Entry) byIdIterator.next();
            TransactionFrame frame = (TransactionFrame) e.getValue();
            Long received = (Long) frame.getTransientState();
            long multiplier = (frame.isAsynchronous()) ? 2 : 1; // multiplies wait by 2 if async
            // Asynchronous frames get twice the timeout. With the default of 30000 ms and a
            // multiplier of 1, an async frame expires after 60 seconds.
            if (System.currentTimeMillis() - received > pmult * multiplier * TX_ASSEMBLY_EXPIRY) {
                expiredById.put(e.getKey(), e.getValue());
                expiryCandidates.add(frame.getRoot());
                byIdIterator.remove(); // remove this one from the xxxAreaById
                continue;
            }
        }

        pmult = TransactionAssemblerUtils.getWaitMultiplier(stagingAreaByParentId.size());
        Iterator byParentIdIterator = stagingAreaByParentId.entrySet().iterator();
        while (byParentIdIterator.hasNext()) {
            Map.Entry e = (Map.Entry) byParentIdIterator.next();
            TransactionFrame frame = (TransactionFrame) e.getValue();
            Long received = (Long) frame.getTransientState();
            long multiplier = (frame.isAsynchronous()) ? 2 : 1; // multiplies wait by 2 if async
            if (System.currentTimeMillis() - received > pmult * multiplier * TX_ASSEMBLY_EXPIRY) {
                expiredByParentId.put(e.getKey(), e.getValue());
                expiryCandidates.add(frame.getRoot());
                byParentIdIterator.remove(); // remove this one from the xxxAreaByParentId
                continue;
            }
        }

        // client fragments
        pmult = TransactionAssemblerUtils.getWaitMultiplier(clientserverArea.size());
        for (Iterator clientServerIterator = clientserverArea.entrySet().iterator(); clientServerIterator.hasNext();) {
            Map.Entry e = (Map.Entry) clientServerIterator.next();
            TransactionFrame frame = (TransactionFrame) e.getValue();
            Long received = (Long) frame.getTransientState();
            long multiplier = (frame.isAsynchronous()) ? 2 : 1; // multiplies wait by 2 if async
            if (System.currentTimeMillis() - received > pmult * multiplier * TX_ASSEMBLY_EXPIRY) {
                // Expired client fragments do not take part in secondary assembly. Their roots go
                // straight to dispatch as candidates.
                expiryCandidates.add(frame.getRoot()); // an expired client is painted as orphan
                clientServerIterator.remove(); // remove this one from the client/server area
                continue;
            }
        }

        // A forced timeout takes every staged frame as a candidate, ready to dispatch, without
        // running secondary assembly on it first. The flag is cleared only here, so the force acts
        // on one loop only.
        if (s_forceTimeout) {
            // a forced timeout expires everything that is still staged
            for (Iterator byIdValues = stagingAreaById.values().iterator(); byIdValues.hasNext();) {
                TransactionFrame frame = (TransactionFrame) byIdValues.next();
                expiryCandidates.add(frame.getRoot());
            }
            stagingAreaById.clear();
            for (Iterator byParentIdValues = stagingAreaByParentId.values().iterator(); byParentIdValues.hasNext();) {
                TransactionFrame frame = (TransactionFrame) byParentIdValues.next();
                expiryCandidates.add(frame.getRoot());
            }
            stagingAreaByParentId.clear();
            for (Iterator clientServerValues = clientserverArea.values().iterator(); clientServerValues.hasNext();) {
                TransactionFrame frame = (TransactionFrame) clientServerValues.next();
                expiryCandidates.add(frame.getRoot());
            }
            clientserverArea.clear();
            s_forceTimeout = false;
        }
        // The longer key set runs first, so the stricter match on payload plus bytes wins before
        // the looser match on payload alone.
        secondaryServerAssembly(new String[] { "TCP_PAYLOAD", "TCP_BYTES" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);
        secondaryServerAssembly(new String[] { "TCP_PAYLOAD" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);

        // every expired transaction that is no longer waiting on a staged part
        // is sent as incomplete
        for (Iterator candidateIterator = expiryCandidates.iterator(); candidateIterator.hasNext();) {
            TransactionFrame frame = (TransactionFrame) candidateIterator.next();
            boolean keepAround = false;
            // A candidate is held back while its root or any leaf is still staged. It is tried
            // again in a later loop, once that part times out or gets stitched.
            if (stagingAreaByParentId.containsKey(frame.getParentId()) || clientserverArea.containsKey(frame.getParentId())) {
                keepAround = true;
            }
            if (!keepAround) {
                List leaves = frame.selectAll(new OutboundTraversal());
                for (Iterator leafIterator = leaves.iterator(); leafIterator.hasNext();) {
                    TransactionFrame leaf = (TransactionFrame) leafIterator.next();
                    if (stagingAreaById.containsKey(leaf.getFrameId()) || clientserverArea.containsKey(leaf.getFrameId())) {
                        keepAround = true;
                        break;
                    }
                }
            }
            if (!keepAround) {
                s_logger.dev("Expiring partial transaction " + frame);
                MessagingTransactionHelper.clearData(frame);
                // A tree that is server complete is still sent through the incomplete path, but it
                // is not flagged as incomplete.
                if (!frame.isServerComplete(LOAD_BALANCERS)) {
                    frame.setIncomplete(true);
                }
                try {
                    JMSBrokerClient.sendIncompleteTransaction(frame);
                }
                catch (Exception exc) {
                    s_logger.error("onTransactionIncomplete", exc);
                }
                s_transCount++;
                // Orphans are archived only when TRANSACTION_SAVE_ORPHANS is true. They are sent
                // to the broker either way.
                if (TRANSACTION_SAVE_ORPHANS) {
                    TransactionArchival.bufferTransaction(frame);
                }
            }
        }

        s_logger.dev("Ran expiry loop for " + totalSize + " transactions in " + (System.currentTimeMillis() - start) + "ms");
        // return the largest stagingAreaSize
        return Math.max(stagingAreaById.size(), Math.max(stagingAreaByParentId.size(), clientserverArea.size()));
    }

    /**
     * Report on the incomplete transactions for this agent
     * 
     * @return a List of the root frames of the pending transactions
     */
    public static List getPendingTransactions() {
        // A set is used because several staged frames can share a root, and each pending root
        // should appear once in the list.
        Set pending = new HashSet();
        synchronized (s_assemblyMonitor) {
            for (Iterator i = s_stagingAreaById.values().iterator(); i.hasNext();) {
                TransactionFrame frame = (TransactionFrame) i.next();
                pending.add(frame.getRoot());
            }
            for (Iterator i = s_stagingAreaByParentId.values().iterator(); i.hasNext();) {
                TransactionFrame frame = (TransactionFrame) i.next();
                pending.add(frame.getRoot());
            }
        }
        return new ArrayList(pending);
    }

    /**
     * Count how many transactions have been dispatched
     * 
     * @return the long count
     */
    public static long getRunningTransCount() {
        // The lock makes sure this read sees every increment, since increments happen only while
        // s_assemblyMonitor is held.
        synchronized (s_assemblyMonitor) { // need to synchronize on transcount increments
            return s_transCount;
        }
    }

    /**
     * Force timeout of all partial transactions and wake up the expiry thread
     */
    public static void timeoutPartialTransactions() {
        // The flag is set before the notify, so the woken loop sees it. If the loop is busy
        // instead, the next run picks it up.
        s_forceTimeout = true;
        synchronized (s_timeoutMonitor) {
            s_timeoutMonitor.notify();
        }
    }

    public static void enableExpiry(final boolean enable) {
        synchronized (s_assemblyMonitor) {
            s_expiryEnabled = enable;
        }
    }

    /**
     * If disabled, incoming frames are ignored rather than added to the
     * assembly areas.
     * 
     * @param disabled
     *                true to ignore incoming frames
     */
    public static void setDisabled(boolean disabled) {
        // This flag is read without s_assemblyMonitor, so frames already inside
        // addPartialTransaction may still finish assembly.
        s_disabled = disabled;
    }
}
