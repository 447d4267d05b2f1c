package com.obvelor.lisa.remote.plumbing.assembly;

import com.obvelor.jms.JMSException;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.JMSBrokerClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.TransactionsExtensions;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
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
import java.util.concurrent.atomic.AtomicLong;

/**
 * The TransactionAssembler is a batch processor which builds TransactionFrame
 * objects out of constituent fragments and buffers them for transmission to the
 * Recorder. Assembly happens using a fragment stitching algorithm which unions
 * individual nodes together in a parent/child relationship based on expected
 * interaction patterns such as client&rarr;server,
 * parent&rarr;child/child&rarr;parent, send&rarr;recv, etc. In addition to the
 * plain <b>primary</b> assembler described above, there's also a <b>expiry</b>
 * assembler that expires partial (i.e. incomplete)
 * transactions which have not done a recv query after
 * Rules.transaction_assembly_expiry milliseconds. The expiry assembler also
 * contains secondary logic which can be used to piece together foreign
 * transactions or agentless transactions it has no explicit knowledge of.
 */
public class TransactionAssembler {

   private static final Log s_logger = Log.getLogger(TransactionAssembler.class.getName());

   // Assembly maps for in-construction transactions
   public static final Set LOAD_BALANCERS = Rules.getLoadBalancers();
   private static final Map<String, TransactionFrame> s_stagingAreaById = Collections.synchronizedMap(new HashMap<String, TransactionFrame>(1000));
   private static final Map<String, TransactionFrame> s_stagingAreaByParentId = Collections.synchronizedMap(new HashMap<String, TransactionFrame>(1000));
   private static final Map<String, TransactionFrame> s_clientserverArea = Collections.synchronizedMap(new HashMap<String, TransactionFrame>(1000));

   // Assembly extensions are only loaded inside the broker process
   static {
      if (JMSConnectionConstants.isBrokerProcess()) TransactionsExtensions.loadExtensions();
   }
   // Expiry controls
   private static long s_transCount = 0;
   private static boolean s_forceTimeout = false;
   private static final Object s_assemblyMonitor = new Object();
   private static final Object s_timeoutMonitor = new Object();
   private static boolean s_expiryEnabled = true;
   private static boolean s_disabled = false;

   private static AtomicLong s_totalReceived = new AtomicLong();

   static {
      Thread expiry = new Thread(IAgent.AGENT_GROUP, "Transaction Assembly Expiry") {
         public void run() {
            while (s_expiryEnabled) {
               // Milliseconds since midnight UTC. When that falls inside the first expiry window
               // of the day, the running count resets. Example: with a 5000 ms expiry, any pass
               // between 00:00:00.000 and 00:00:04.999 zeroes the count, so it counts frames sent
               // since about midnight.
               long nowInDay = System.currentTimeMillis() % 86400000;
               if (nowInDay < Rules.transaction_assembly_expiry.get()) {
                  synchronized (s_assemblyMonitor) {
                     s_transCount = 0;
                  }
               }

               // run the expiry loop
               int maxSize = 0;
               // Expiry holds the same monitor as addPartialTransaction. That way no fragment is
               // stitched while the three maps are being scanned and trimmed.
               synchronized (s_assemblyMonitor) {
                  try {
                     maxSize = expiryLoop(s_stagingAreaById, s_stagingAreaByParentId, s_clientserverArea);
                  } catch (Exception e) {
                     s_logger.error("Expiry Loop", e);
                  }
               }

               // wait wait wait
               try {
                  synchronized (s_timeoutMonitor) {
                     // Wait half the expiry period, scaled by the largest staging map the pass
                     // left behind. timeoutPartialTransactions() calls notify on this monitor to
                     // end the wait early. A spurious or interrupted wakeup just starts another
                     // pass.
                     s_timeoutMonitor.wait(TransactionAssemblerUtils.getExpiryMultiplier(Rules.transaction_assembly_expiry.get() / 2, maxSize));
                  }
               } catch (InterruptedException e) {}
            }
         }
      };
      // Expiry runs as a daemon, so it never keeps the JVM alive. It stops only when
      // enableExpiry(false) is seen at the top of the loop.
      expiry.setPriority(Thread.MAX_PRIORITY);
      expiry.setDaemon(true);
      expiry.start();
   }

   /**
    * Assemble incoming partial transactions. Incomplete transactions are placed
    * in a holding area to allow time for their pairs to be transmitted. When a
    * transaction is server complete it is sent as a full transaction and
    * passed on to client/server matching.
    *
    * @param frame
    *            Populated Fragment
    */
   public static void addPartialTransaction(TransactionFrame frame) {
      s_totalReceived.incrementAndGet();
      if (s_disabled) return; // silently swallow transactions when disabled

      synchronized (s_assemblyMonitor) {
         boolean manualAssembly = false;
         // Every extension is asked, even after one has claimed the frame, because the results are
         // OR-ed rather than short-circuited. If any extension returns true, built-in assembly is
         // skipped completely.
         for (int i = 0; i < TransactionsExtensions.getExtensions().size(); i++)
            manualAssembly |= TransactionsExtensions.getExtensions().get(i).onTransactionReceived(frame);
         if (manualAssembly) return;

         // Section 0: Initial Prunning
         frame.compress();
         s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is about to be assembled...");

         if (frame.isClient()) {
            // Section I. Client -> Server matching
            clientServerAssembly(frame, s_clientserverArea);
         } else {
            // Section II. Forward Stitch
            primaryServerAssembly(frame, s_stagingAreaById, s_stagingAreaByParentId);

            // Test if we are complete
            if (!Rules.transaction_always_wait.get() && frame.isServerComplete(LOAD_BALANCERS)) {
               // we are complete
               TransactionFrame root = frame.getRoot();
               s_logger.debug("TransactionFrame " + root + " [" + root.getFrameId() + "] is server complete");
               try {
                  // A failed send is only logged. The root still goes on to client/server matching
                  // below and is still counted.
                  JMSBrokerClient.sendFullTransaction(root);
               } catch (JMSException e) {
                  s_logger.error("onTransactionFull", e);
               }
               s_transCount++;
               clientServerAssembly(root, s_clientserverArea);
            }
         }
      }
   }

   /**
    * Stitches a server frame in two directions. Upward, it attaches to a staged parent keyed by
    * its parent id, or stages itself to wait for one. Downward, each outbound leaf picks up a
    * staged child keyed by the leaf's frame id, or stages itself to wait for one. Keys in
    * stagingAreaById are frame ids of waiting leaves. Keys in stagingAreaByParentId are parent ids
    * of waiting frames.
    */
   public static void primaryServerAssembly(TransactionFrame frame, Map<String, TransactionFrame> stagingAreaById, Map<String, TransactionFrame> stagingAreaByParentId) {
      // frame is not inside completion map, so leave this one out
      long now = System.currentTimeMillis();
      String pid = frame.getParentId();
      TransactionFrame parent = stagingAreaById.get(pid);
      // With no parent staged yet, the frame waits only when a parent is expected to arrive:
      // always-wait frames, incoming instrumented frames, or incoming calls from a load balancer
      // or a live agent. Any other frame is declared a global root.
      if (parent == null) {
         if (frame.isAlwaysWait()) {
            stagingAreaByParentId.put(pid, frame);
            frame.setTransientState(now);
         } else if (frame.getQueue() != null) {
            parent = QueueBasedAssembler.childParentAssembly(frame, stagingAreaById, stagingAreaByParentId);
         } else {
            if (frame.isInstrumented()) {
               if (!frame.isGlobalRoot()) {
                  if (frame.isIncoming()) {
                     stagingAreaByParentId.put(pid, frame);
                     frame.setTransientState(now);
                  } else {
                     // we have no parent and we're not incoming
                     frame.setGlobalRoot(true);
                  }
               } // we're a NOOP, we are global root already
            } else { // not instrumented
               // we have no parent and we're not instrumented
               IAgentInfo info = AgentTopology.getLiveAgent(frame.getRemoteAddress());
               if (frame.isIncoming() && (Rules.transaction_always_wait.get() || LOAD_BALANCERS.contains(frame.getRemoteIP()) || (info != null && info.isAgent()))) {
                  stagingAreaByParentId.put(pid, frame);
                  frame.setTransientState(now);
               } else { // we are assumed global root
                  frame.setGlobalRoot(true);
               }
            }
         }
      }
      if (parent != null) {
         TransactionAssemblerUtils.stitch(parent, frame);
         // Once a parent is matched it leaves the map, so a second fragment with the same parent
         // id is staged or rooted instead of being stitched twice.
         stagingAreaById.remove(pid);

         // Section V. Post Stitch Surgery
         doPostStitchSurgery(parent.getRoot(), stagingAreaById, stagingAreaByParentId);
      }

      // static-agent search all leaves for parentage
      List leaves = frame.selectAll(new OutboundTraversal());
      for (Object leaveObj : leaves) {
         TransactionFrame leaf = (TransactionFrame) leaveObj;
         // Leaves of category 50 never wait for or receive children.
         if (leaf.getCategory() == TransactionFrame.CATEGORY_JDBC) continue;
         String lid = leaf.getFrameId();
         TransactionFrame child = stagingAreaByParentId.get(lid);
         if (child == null) {
            if (leaf.isAlwaysWait()) {
               stagingAreaById.put(lid, leaf);
               leaf.setTransientState(now);
            } else if (leaf.isInstrumented() && leaf.isAsynchronous() || (leaf.isForwarded())) {
               leaf.setTransientState(now);
               stagingAreaById.put(lid, leaf);
            } else if (leaf.getQueue() != null) {
               child = QueueBasedAssembler.leafChildAssembly(leaf, stagingAreaById, stagingAreaByParentId);
            } else {
               IAgentInfo info = AgentTopology.getLiveAgent(leaf.getRemoteAddress());
               // This tests the remote IP of the leaf, matching the agent lookup just above.
               if (Rules.transaction_always_wait.get() || LOAD_BALANCERS.contains(leaf.getRemoteIP()) || (info != null && info.isAgent())) {
                  stagingAreaById.put(lid, leaf);
                  leaf.setTransientState(now);
               } else {
                  // The leaf gets a new frame id and is marked not outgoing when it is
                  // unmatched and has nobody to wait for.
                  leaf.setFrameId(UUID.newUUID());
                  leaf.setOutgoing(false);
               }
            }
         }
         if (child != null) {
            TransactionAssemblerUtils.stitch(leaf, child);
            stagingAreaByParentId.remove(lid);

            // Section V. Post Stitch Surgery
            doPostStitchSurgery(leaf.getRoot(), stagingAreaById, stagingAreaByParentId);
         }
      }
   }

   /**
    * Client fragments are keyed by their own frame id. Server fragments are keyed by their parent
    * id, which is the client's frame id. The first of a pair waits in clientserverArea and the
    * second stitches it and buffers the result. The transaction id always comes from the server
    * side.
    */
   public static void clientServerAssembly(TransactionFrame frame, Map<String, TransactionFrame> clientserverArea) {
      long now = System.currentTimeMillis();
      if (frame.isClient()) {
         TransactionFrame serverFrame = clientserverArea.remove(frame.getFrameId());
         if (serverFrame != null) {
            TransactionAssemblerUtils.stitch(frame, serverFrame);
            frame.setTransactionId(serverFrame.getTransactionId());
            s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] (client) is client complete");
            // send the client frame. The server frame will be referenced been
            // sent already
            TransactionArchival.bufferTransaction(frame);
         } else {
            frame.setTransientState(now);
            clientserverArea.put(frame.getFrameId(), frame);
         }
      } else {
         // search to see if we are child for a client transaction
         TransactionFrame clientFrame = clientserverArea.remove(frame.getParentId());
         if (clientFrame != null) {
            TransactionAssemblerUtils.stitch(clientFrame, frame);
            clientFrame.setTransactionId(frame.getTransactionId());
            s_logger.debug("TransactionFrame " + clientFrame + " [" + clientFrame.getFrameId() + "] (server) is client complete");
            TransactionArchival.bufferTransaction(clientFrame);
         } else {
            // A server frame with no client waiting holds a slot only when a client may still
            // arrive. That means an incoming instrumented frame, or a frame from a console agent,
            // and never a queue frame. Every other frame is buffered at once as complete without a
            // client.
            if (frame.isInstrumented() && frame.getQueue() == null) {
               if (frame.isIncoming()) {
                  // parent is in a different tracefile, but there may be a
                  // client canned event
                  // which will never surface
                  frame.setTransientState(now);
                  clientserverArea.put(frame.getParentId(), frame);
               } else {
                  // child wandered out the serverarea, apparently no one did a
                  // recv query
                  s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is outgoing noclient complete");
                  TransactionArchival.bufferTransaction(frame);
               }
            } else {
               IAgentInfo info = AgentTopology.getLiveAgent(frame.getRemoteAddress());
               if (info != null && info.isConsole() && frame.getQueue() == null) {
                  // there may be a child to this parent that nobody ever picks
                  // up off the wire
                  frame.setTransientState(now);
                  clientserverArea.put(frame.getParentId(), frame);
               } else {
                  s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is noclient complete");
                  TransactionArchival.bufferTransaction(frame);
               }
            }
         }
      }
   }

   public static void secondaryServerAssembly(String[] keys, Map<String, TransactionFrame> stagingAreaById, Map<String, TransactionFrame> stagingAreaByParentId, Map<String, TransactionFrame> stagingAreaExpiredById, Map<String, TransactionFrame> stagingAreaExpiredByParentId, Set<TransactionFrame> expiryCandidates) {
      // Each pass re-keys the four maps by the given data keys, so fragments whose ids never line
      // up can still be paired by shared payload, correlation id or destination. Live maps are
      // searched only after expired ones are searched first.
      Map stagingAreaByKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaById);
      Map stagingAreaByParentKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaByParentId);
      Map stagingAreaExpiredByKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaExpiredById);
      Map stagingAreaExpiredByParentKey = TransactionAssemblerUtils.buildSecondaryMap(keys, stagingAreaExpiredByParentId);

      for (Object entryObj : stagingAreaExpiredByParentKey.entrySet()) {
         Map.Entry e = (Map.Entry) entryObj;
         String key = (String) e.getKey();
         TransactionFrame frame = (TransactionFrame) e.getValue();

         TransactionFrame parent = (TransactionFrame) stagingAreaExpiredByKey.remove(key);
         // A matched parent is taken out of the key map, so it cannot also be paired as a leaf in
         // the second loop of this pass.
         if (parent == null) parent = (TransactionFrame) stagingAreaByKey.remove(key); // remove
                                                                                       // because
                                                                                       // we
                                                                                       // are
                                                                                       // used
                                                                                       // in
                                                                                       // the
                                                                                       // next
                                                                                       // block
         // pick up while by id -> where by key -> where by parentid
         if (parent != null && parent != frame) {
            // parent is occupying a different space in the map (that space will
            // never be filled)
            long puid = parent.getAgentGuid();
            long fuid = frame.getAgentGuid();
            String ptid = parent.getTransactionId() != null ? parent.getTransactionId() : "";
            String ftid = frame.getTransactionId() != null ? frame.getTransactionId() : "";

            // The same agent and the same transaction id, with a missing id counted as empty,
            // means both fragments already belong to one transaction. They are left unstitched.
            if (puid == fuid && ptid.equals(ftid)) continue;

            // transactionids are different
            expiryCandidates.remove(frame);
            expiryCandidates.add(parent.getRoot());

            stagingAreaById.remove(parent.getFrameId());
            stagingAreaExpiredById.remove(parent.getFrameId());
            stagingAreaExpiredByParentId.remove(frame.getParentId());

            TransactionAssemblerUtils.stitch(parent, frame);
         }
      }

      for (Object entryObj : stagingAreaExpiredByKey.entrySet()) {
         Map.Entry e = (Map.Entry) entryObj;
         String key = (String) e.getKey();
         TransactionFrame leaf = (TransactionFrame) e.getValue();

         TransactionFrame child = (TransactionFrame) stagingAreaExpiredByParentKey.remove(key);
         if (child == null) child = (TransactionFrame) stagingAreaByParentKey.remove(key); // remove
                                                                                           // because
                                                                                           // we
                                                                                           // are
                                                                                           // used
                                                                                           // in
                                                                                           // the
                                                                                           // next
                                                                                           // block
         // pick up while by key -> expired by key -> expired by parentkey ->
         // parentkey

         if (child != null && child != leaf) {
            // child is occupying a different space in the map (that space will
            // never be filled)
            long puid = leaf.getAgentGuid();
            long fuid = child.getAgentGuid();
            String ptid = leaf.getTransactionId() != null ? leaf.getTransactionId() : "";
            String ftid = child.getTransactionId() != null ? child.getTransactionId() : "";

            if (puid == fuid && ptid.equals(ftid)) continue;

            // transactionids are different
            expiryCandidates.remove(child);
            expiryCandidates.add(leaf.getRoot());

            stagingAreaByParentId.remove(child.getParentId());
            stagingAreaExpiredByParentId.remove(child.getParentId());
            stagingAreaExpiredById.remove(leaf.getFrameId());

            TransactionAssemblerUtils.stitch(leaf, child);
         }
      }
   }

   /*
    * Expiry loop processes the transactions staged for assembly and expires any
    * transaction which hasn't received a paired fragment in the allocated time
    * window. We have a primary processes for assembly as well as secondary
    * processes which use "soft" matching for matching foreign or unmanaged
    * transactions.
    */
   public static int expiryLoop(Map<String, TransactionFrame> stagingAreaById, Map<String, TransactionFrame> stagingAreaByParentId, Map<String, TransactionFrame> clientserverArea) {
      long start = System.currentTimeMillis();
      int totalSize = stagingAreaById.size() + stagingAreaByParentId.size() + clientserverArea.size();
      Map<String, TransactionFrame> expiredById = new HashMap<String, TransactionFrame>();
      Map<String, TransactionFrame> expiredByParentId = new HashMap<String, TransactionFrame>();
      Set<TransactionFrame> expiryCandidates = new HashSet<TransactionFrame>();

      // Section 0. Scan for expired stagingArea/clientServerArea transactions
      double pmult = TransactionAssemblerUtils.getWaitMultiplier(stagingAreaById.size());
      Iterator<Map.Entry<String, TransactionFrame>> i = stagingAreaById.entrySet().iterator();
      while (i.hasNext()) {
         Map.Entry<String, TransactionFrame> e = i.next();
         TransactionFrame frame = e.getValue();
         Long received = (Long) frame.getTransientState();
         long multiplier = frame.isAsynchronous() ? 2 : 1;
         if (s_forceTimeout || ((System.currentTimeMillis() - received) > (pmult * multiplier * Rules.transaction_assembly_expiry.get()))) {
            expiredById.put(e.getKey(), e.getValue());
            expiryCandidates.add(frame.getRoot());
            i.remove();
         }
      }

      pmult = TransactionAssemblerUtils.getWaitMultiplier(stagingAreaByParentId.size());
      Iterator<Map.Entry<String, TransactionFrame>> parentIterator = stagingAreaByParentId.entrySet().iterator();
      while (parentIterator.hasNext()) {
         Map.Entry<String, TransactionFrame> e = parentIterator.next();
         TransactionFrame frame = e.getValue();
         Long received = (Long) frame.getTransientState();
         long multiplier = frame.isAsynchronous() ? 2 : 1;

         if (s_forceTimeout || ((System.currentTimeMillis() - received) > (pmult * multiplier * Rules.transaction_assembly_expiry.get()))) {
            expiredByParentId.put(e.getKey(), e.getValue());
            expiryCandidates.add(frame.getRoot());
            parentIterator.remove();
         }

      }

      pmult = TransactionAssemblerUtils.getWaitMultiplier(clientserverArea.size());
      Iterator clientIterator = clientserverArea.entrySet().iterator();
      while (clientIterator.hasNext()) {
         Map.Entry e = (Map.Entry) clientIterator.next();
         TransactionFrame frame = (TransactionFrame) e.getValue();
         Long received = (Long) frame.getTransientState();
         long multiplier = frame.isAsynchronous() ? 2 : 1;

         if (s_forceTimeout || ((System.currentTimeMillis() - received) > (pmult * multiplier * Rules.transaction_assembly_expiry.get()))) {
            // Expired client frames are not kept for secondary matching. Their roots go straight
            // to the expiry candidates.
            expiryCandidates.add(frame.getRoot());
            clientIterator.remove();
         }
      }

      // A forced timeout covers only one pass. The flag is cleared before the soft matching
      // starts.
      s_forceTimeout = false;

      // Section I. Data assisted tuple based search
      secondaryServerAssembly(new String[]{ "TCP_PAYLOAD", "TCP_BYTES" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);
      secondaryServerAssembly(new String[]{ "TCP_PAYLOAD" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);
      secondaryServerAssembly(new String[]{ "TCP_PAYLOAD_WEAK" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);
      secondaryServerAssembly(new String[]{ "CORRELATION_ID" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);
      secondaryServerAssembly(new String[]{ "DESTINATION" }, stagingAreaById, stagingAreaByParentId, expiredById, expiredByParentId, expiryCandidates);

      // Section II. Everyone to the den
      for (Object expiryCandidate : expiryCandidates) {
         TransactionFrame frame = (TransactionFrame) expiryCandidate;
         s_logger.dev("Expiring partial transaction " + frame);
         MessagingTransactionHelper.clearData(frame);
         if (!frame.isServerComplete(LOAD_BALANCERS)) {
            if (!frame.isClient()) frame.setGlobalRoot(true);
            frame.setIncomplete(true);
         }
         try {
            JMSBrokerClient.sendIncompleteTransaction(frame);
         } catch (Exception e) {
            s_logger.error("onTransactionIncomplete", e);
         }
         s_transCount++;

         // A client frame still waiting for this parent id is attached now, so it is not expired
         // later on its own.
         TransactionFrame clientFrame = clientserverArea.remove(frame.getParentId());
         if (clientFrame != null) {
            TransactionAssemblerUtils.stitch(clientFrame, frame);
            clientFrame.setTransactionId(frame.getTransactionId());
            frame = clientFrame;
         }

         // When transaction_save_orphans is off, expired trees are only sent as incomplete, never
         // buffered for archival.
         if (Rules.transaction_save_orphans.get()) {
            s_logger.debug("TransactionFrame " + frame + " [" + frame.getFrameId() + "] is expired");
            TransactionArchival.bufferTransaction(frame);
         }
      }
      s_logger.dev("Ran expiry loop for " + totalSize + " transactions in " + (System.currentTimeMillis() - start) + "ms");

      return Math.max(stagingAreaById.size(), Math.max(stagingAreaByParentId.size(), clientserverArea.size()));
   }

   public static void doPostStitchSurgery(TransactionFrame root, Map<String, TransactionFrame> stagingAreaById, Map<String, TransactionFrame> stagingAreaByParentId) {
      // This runs only for a synchronous root. It moves the first asynchronous incoming frame with
      // a synchronous parent under the asynchronous outgoing leaf with the same CORRELATION_ID in
      // the same tree.
      if (root.isAsynchronous()) return;
      // Reparent an asynchronous receive under the send with the same correlation id

      TransactionFrame recvCandidate = root.selectOne(new ITransactionTraversal() {
         public boolean traverse(TransactionFrame frame) {
            return frame.isAsynchronous() && frame.isIncoming() && (frame.getParent() != null && !frame.getParent().isAsynchronous());
         }
      });

      if (recvCandidate != null && recvCandidate.get("CORRELATION_ID") != null) {
         final String cid = (String) recvCandidate.get("CORRELATION_ID");
         final TransactionFrame sendCandidate = root.selectOne(new ITransactionTraversal() {
            public boolean traverse(TransactionFrame frame) {
               return (frame.isAsynchronous() && frame.isLeaf() && frame.isOutgoing() && cid.equals(frame.get("CORRELATION_ID")));
            }
         });

         // With no matching send in the tree, nothing changes, and a later stitch gets another
         // chance at the move.
         if (sendCandidate == null) return; // continue to wait;

         // The send leaf now has its child, so it no longer waits in the staging area.
         stagingAreaById.remove(sendCandidate.getFrameId());
         recvCandidate.setLocalRoot(true);
         // The thread name is copied before the frame is detached, while getRoot() still returns
         // the original tree's root.
         recvCandidate.setThreadName(recvCandidate.getRoot().getThreadName());
         recvCandidate.getParent().getChildren().remove(recvCandidate);
         recvCandidate.setParent(sendCandidate);
         sendCandidate.getChildren().add(recvCandidate);
         s_logger.dev("Reparented " + recvCandidate + " to " + sendCandidate);
      }
   }

   /**
    * Get a copy of the pending TransactionFrame roots
    *
    * @return Copy of TransactionFrame roots
    */
   public static List<TransactionFrame> getPendingTransactions() {
      // Roots go into a set, so a tree staged under several keys appears once. Client frames
      // waiting in clientserverArea are not included.
      Set<TransactionFrame> s = new HashSet<TransactionFrame>();

      synchronized (s_assemblyMonitor) {
         for (TransactionFrame frame : s_stagingAreaById.values()) {
            s.add(frame.getRoot());
         }
         for (TransactionFrame frame : s_stagingAreaByParentId.values()) {
            s.add(frame.getRoot());
         }
      }
      return new ArrayList<TransactionFrame>(s);
   }

   public static long getRunningTransCount() {
      synchronized (s_assemblyMonitor) {
         return s_transCount;
      }
   }

   /**
    * Blows out the staging maps. Use this with care, otherwise those in-process
    * transactions will be lost.
    */
   public static void clearPendingTransactions() {
      synchronized (s_assemblyMonitor) {
         int total = s_stagingAreaById.size() + s_stagingAreaByParentId.size() + s_clientserverArea.size();
         s_stagingAreaById.clear();
         s_stagingAreaByParentId.clear();
         s_clientserverArea.clear();
         s_logger.info("Cleared " + total + " pending transaction fragments");
      }
   }

   /**
    * Force the timeout thread (cleanup thread) to run immediately. This method
    * is useful for forcing pending transactions into the recorder.
    */
   public static void timeoutPartialTransactions() {
      s_logger.info("Forcing timeout thread to run...");
      // The flag is set without the lock. The next expiry pass reads it, expires every staged
      // frame regardless of age, then clears it.
      s_forceTimeout = true;
      synchronized (s_timeoutMonitor) {
         s_timeoutMonitor.notify();
      }
   }

   public static void enableExpiry(boolean enable) {
      synchronized (s_assemblyMonitor) {
         // Only the loop condition changes. A thread already waiting finishes its current wait and
         // pass before it exits.
         s_expiryEnabled = enable;
      }
   }

   public static void setDisabled(boolean disabled) {
      s_logger.info(disabled ? "Disabled Broker assembly" : "Enabled Broker assembly");
      // When disabled, frames are still counted in the total received, but they are dropped before
      // assembly.
      s_disabled = disabled;
   }

   public static long getTotalReceived() {
      return s_totalReceived.get();
   }

}
