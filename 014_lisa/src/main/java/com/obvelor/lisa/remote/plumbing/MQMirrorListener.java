package com.obvelor.lisa.remote.plumbing;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.obvelor.lisa.parsing.mq.MqHeaderUtils;
import com.obvelor.lisa.parsing.mq.MqMdHeader;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.assembly.TransactionAssembler;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.BoundedList;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Listens for native WebSphere MQ PathFinder messages as an automated agent, and forwards them to the broker.
 *
 */
public class MQMirrorListener implements Runnable {
    private static final Log s_mqLog = Log.getLogger(MQMirrorListener.class.getName());

    /**
     * The prefix for a PathFinder control message.
     */
    private static final String PF_CONTROL_MESSAGE_PREFIX = "pathfinder ";

    /**
     * The string value for the MQ operation 'get'.
     */
    private static final String MQ_OPERATION_GET = "GET ";

    /**
     * The string value for the MQ operation 'put'.
     */
    private static final String MQ_OPERATION_PUT = "PUT ";

    /**
     * The string value for the MQ operation 'put1'.
     */
    private static final String MQ_OPERATION_PUT1 = "PUT1";

    /**
     * The frame signature for a put() operation.
     */
    private static final String MQ_PUT_SIG = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";

    /**
     * The frame signature for a get() operation.
     */
    private static final String MQ_GET_SIG = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;)V";

    /**
     * The name of the single queue this instance is listening on.
     */
    private static String s_qName = Rules.getString("MQMIRROR_QNAME", "ITKO_PATHFINDER");

    /**
     * The MQ queue manager name.
     */
    private static String s_qmName = Rules.getString("MQMIRROR_QMNAME", "QM_" + SocketUtils.getHostName());

    /**
     * The host to connect to for MQ access.
     */
    private static String s_mqHost = Rules.getString("MQMIRROR_HOST", SocketUtils.getLocalIP());

    /**
     * Integer representation of the MQ port to connect to. Default is 1414.
     */
    private static int s_mqPort = Rules.getInt("MQMIRROR_PORT", 1414);

    /**
     * The WebSphere MQ channel to connect to. Default is SYSTEM.DEF.SVRCONN.
     */
    private static String s_mqChannel = Rules.getString("MQMIRROR_CHANNEL", "SYSTEM.DEF.SVRCONN");

    /**
     * The optional user name to use to access the MQ queue.
     */
    private static String s_user = Rules.getString("MQMIRROR_USER", "");

    /**
     * The optional password to use to access the MQ queue.
     */
    private static String s_passwd = Rules.getString("MQMIRROR_PASSWD", "");

    /**
     * The list of queues to include (queues must match this) e.g. "ITKO.PF.*"
     */
    private static String s_includeQueueNames = Rules.getString("MQMIRROR_INCLUDE_QUEUES", null);

    /**
     * The list of queues to exclude (queues must not match this) e.g. ".*SYSTEM.*"
     */
    private static String s_excludeQueueNames = Rules.getString("MQMIRROR_EXCLUDE_QUEUES", null);

    /**
     * The compiled and validated regular expression for inclusion of queue names
     */
    private static Pattern s_includeQueuePattern = null;

    /**
     * The compiled and validated regular expression for exclusion of queue names
     */
    private static Pattern s_excludeQueuePattern = null;

    /**
     * Integer representation of the version number to take from the native MQ Pathfinder. Typical values are 2 or 3,
     * depending on the version of pathfinder run. Default is 0, accepting any int.
     */
    private static int s_onlyVersion = Rules.getInt("MQMIRROR_ONLY_VERSION", 0);

    /**
     * The fully qualified path to a local file that contains the topology definition XML for WebSphere MQ queue manager
     * connections/queue mappings. If this is not provided, the MQMirrorListener will use the values provided in
     * s_mqHost, s_mqChannel, s_qmName, etc. to create the connection that is forwarded up to the broker for use.
     */
    private static String s_topologyFile = Rules.getString("MQMIRROR_TOPOLOGY_FILE", null);

    /**
     * Reusable Hashtable of connection properties; populated based on sundry rules.
     */
    private static final Hashtable s_mqProps = new Hashtable();

    /**
     * The frequency in milliseconds that the MQMirrorListener will attempt to reconnect to WebSphere MQ. Default is
     * 5000.
     */
    private static int s_mqConnectInterval = Rules.getInt("MQMIRROR_CONNECT_INTERVAL", 5000);

    /**
     * The frequency in milliseconds that the stats will be polled to print to the log file.
     */
    private static int MQ_STATS_POLL_INTERVAL = 5000;

    /**
     * If true, only filter PUT operations on the queue. If false, filter GET and PUT operations.
     */
    private static boolean MQMIRROR_ONLY_PUTS = Rules.getBoolean("MQMIRROR_ONLY_PUTS", true);

    private static int s_threadCount = Rules.getInt("MQMIRROR_THREAD_COUNT", 1);

    /**
     * The agent info associated with this instance of the MQ PathFinder listener.
     */
    private static final AgentInfo2 s_agent = new AgentInfo2();

    private static final AtomicLong s_counter = new AtomicLong();
    private static final long s_startTime = System.currentTimeMillis();
    private static boolean s_useReplyTo = false;
    private static final Map s_requestPatterns = Collections.synchronizedMap(new HashMap());
    private static final Map s_responsePatterns = Collections.synchronizedMap(new HashMap());
    private static final Map s_topologyMap = new HashMap();
    private static final List s_visitedIds = Collections.synchronizedList(new BoundedList(20));

    public static final int STATUS_STARTED = 0x01;
    public static final int STATUS_CONNECTED = 0x02;
    public static final int STATUS_LISTENING = 0x04;
    private static volatile int s_status = 0;

    private static List listenerThreads = new ArrayList();

    private static Timer s_statsTimer = null;

    private static synchronized void updateStatus(int set, int clear) {
        s_status = (s_status | set) & ~clear;
    }

    /**
     * Start the WebSphere MQ asset instrumentation PathFinder message listener.
     */
    public static synchronized void start() {
        // start() is idempotent while started. Calling stop() clears the flag, so a later start()
        // spawns a new set of threads and another stats timer.
        if ((s_status & STATUS_STARTED) == STATUS_STARTED) {
            return;
        }

        if (s_includeQueueNames != null) {
            try {
                s_includeQueuePattern = Pattern.compile(s_includeQueueNames);
                s_mqLog.info("Using queue include pattern '" + s_includeQueueNames + "'");
            } catch (PatternSyntaxException e) {
                s_mqLog.error("Invalid include queue pattern '" + s_includeQueueNames + "'");
                // A malformed queue pattern terminates the whole JVM rather than running with no
                // filter.
                System.exit(1);
            }
        } else {
            s_mqLog.info("Using default queue name include pattern (all queues)");
        }

        if (s_excludeQueueNames != null) {
            try {
                s_excludeQueuePattern = Pattern.compile(s_excludeQueueNames);
                s_mqLog.info("Using queue exclude pattern '" + s_excludeQueueNames + "'");
            } catch (PatternSyntaxException e) {
                s_mqLog.error("Invalid exclude queue pattern '" + s_excludeQueueNames + "'");
                System.exit(1);
            }
        } else {
            s_mqLog.info("Using default queue name exclude pattern (no queues excluded)");
        }

        if (s_topologyFile != null) {
            readTopologyFile(s_topologyFile, s_topologyMap);
            Iterator iter = s_topologyMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                s_mqLog.info("Read Queue Manager '" + entry.getKey() + "' from MQ Topology file '" + s_topologyFile +
                    "':\n" + entry.getValue().toString());
            }
        }

        if (s_onlyVersion != 0) {
            s_mqLog.info("Ignoring mirror messages that aren't version " + s_onlyVersion);
        }

        s_status |= STATUS_STARTED;

        s_mqLog.info("Starting native MQ Pathfinder consumer. MQ Host: '" + s_mqHost + "' port: " + s_mqPort +
            " channel:'" + s_mqChannel + "' queueManager:'" + s_qmName + "' queue:'" + s_qName + "'");

        // Credentials go into the connection properties only when a user is set. run() uses the
        // constructor without properties when the table is empty.
        if (s_user.length() > 0) {
            s_mqProps.put("userID", s_user);
            s_mqProps.put("password", s_passwd);
        }

        // MQEnvironment is global to the JVM, so these client settings apply to every
        // MQQueueManager created in this process, including the one in enableCapture.
        MQEnvironment.hostname = s_mqHost;
        MQEnvironment.port = s_mqPort;
        MQEnvironment.channel = s_mqChannel;
        String constantUnique = s_mqHost + "/" + s_mqChannel + "/" + s_qmName + "/" + s_qName;
        s_agent.setName("MQAgent for " + constantUnique);
        s_agent.setIp(s_mqHost);
        // The GUID is the hash of host, channel, queue manager and queue, so it stays stable
        // across restarts for the same configuration.
        s_agent.setGuid(constantUnique.hashCode());
        s_agent.setRunning(true);
        s_agent.setFlags(1);

        for (int i = 0; i < s_threadCount; i++) {
            Thread t = new Thread(new MQMirrorListener());
            t.setName("MQMirrorListener-" + (i + 1));
            t.start();
            listenerThreads.add(t);
        }

        s_statsTimer = new Timer(true);
        s_statsTimer.schedule(new TimerTask() {
            public void run() {
                if (s_mqLog.isDevEnabled()) {
                    long secondsSoFar = (System.currentTimeMillis() - s_startTime) / 1000;
                    long msgSoFar = s_counter.get();
                    // The first tick comes 5 seconds after start, so secondsSoFar is at least 5.
                    // For example, 1000 messages after 10 seconds gives 100 tx/s.
                    s_mqLog.dev("Total MQ messages: " + msgSoFar + " - run rate " + (msgSoFar / secondsSoFar) + " tx/s");
                }
            }
        }, MQ_STATS_POLL_INTERVAL, MQ_STATS_POLL_INTERVAL);
    }

    /**
     * Stop the WebSphere MQ asset instrumentation PathFinder message listener.
     */
    public static synchronized void stop() {
        // Clearing the flag ends the loops in run(). The interrupt is meant to wake threads
        // blocked in an unlimited get or in the reconnect sleep.
        s_status &= ~STATUS_STARTED;
        if (s_statsTimer != null) {
            s_statsTimer.cancel();
            s_statsTimer = null;
        }

        for (int i = 0; i < listenerThreads.size(); i++) {
            Thread t = (Thread) listenerThreads.get(i);
            if (t != null) {
                t.interrupt();
            }
        }
    }

    /**
     * Retrieve the status of this MQMirrorListener.
     *
     * @return status of this MQ listener.
     */
    public static int getStatus() {
        return s_status;
    }

    /**
     * Enables/disables PathFinder capture for the designated queue by putting a control message on the mirror queue.
     *
     * @param enable true to capture, false to ignore
     * @param queue the queue to enable/disable capture on
     * @throws MQException if the control message could not be sent.
     * @throws IOException if the control message could not be written.
     */
    public static void enableCapture(boolean enable, String queue) throws MQException, IOException {
        MQQueueManager qm = new MQQueueManager(s_qmName);
        try {
            MQQueue mirrorQ = qm.accessQueue(s_qName, 16);
            try {
                MQMessage control = new MQMessage();
                // The control message format must match the MQSTR check in decodePathfinderMessage.
                // Otherwise it would be parsed as mirror data.
                control.format = "MQSTR   ";
                // For ignore, the text ends with a trailing space and no queue manager name.
                control.writeString(PF_CONTROL_MESSAGE_PREFIX + (enable ? "capture" : "ignore") + " " + queue + " " +
                    (enable ? s_qmName : ""));
                mirrorQ.put(control);
            } finally {
                mirrorQ.close();
            }
        } finally {
            qm.disconnect();
        }
    }

    /**
     * Main runner method. Connects to the queue manager, reads mirror messages and forwards them, reconnecting when
     * the connection drops.
     */
    public void run() {
        s_mqLog.debug(Thread.currentThread().getName() + " starting");

        MQMessage received = null;
        MQGetMessageOptions gmo = null;
        boolean showWarnings = true;

        // The outer loop reconnects after each failure and waits s_mqConnectInterval between
        // attempts. This pause also happens on the normal exit path through finally.
        while ((s_status & STATUS_STARTED) != 0) {
            MQQueueManager qm = null;
            MQQueue mirrorQ = null;
            try {
                qm = (s_mqProps.isEmpty() ? new MQQueueManager(s_qmName) : new MQQueueManager(s_qmName, s_mqProps));
                updateStatus(STATUS_CONNECTED, 0);
                // Access the Pathfinder queue on the designated Queue Manager
                mirrorQ = qm.accessQueue(s_qName, 2);
                updateStatus(STATUS_LISTENING, 0);

                JMSConsoleClient.registerForwardedAgent(s_agent);

                s_mqLog.debug("Listening for messages on " + s_qmName + "." + s_qName);
                // The following loop exits when the connection is broken and the message-get fails with a reason code
                showWarnings = true;
                while ((s_status & STATUS_STARTED) != 0) {
                    received = new MQMessage();
                    gmo = new MQGetMessageOptions();
                    // wait without limit for the next message
                    gmo.options = 1;
                    gmo.waitInterval = -1;

                    try {
                        mirrorQ.get(received, gmo);
                        s_mqLog.dev("Got message");
                    } catch (MQException e) {
                        // Any get that fails with completion code 2 ends the inner loop and forces
                        // a reconnect. Any other get error is logged and the next message is read
                        // on the same connection.
                        if ((e.completionCode == 2) && ((e.reasonCode == 2059) || (e.reasonCode == 2009))) {
                            Log.getLogger().warn("Connection to " + s_qmName + " dropped. Attempting to reestablish...");
                            break;
                        } else {
                            Log.getLogger().warn("MQ error: " + e);
                            if (e.completionCode == 2) {
                                break;
                            }
                            continue;
                        }
                    }

                    // An exception thrown while decoding leaves the inner loop and is handled by
                    // the outer catch, which disconnects and reconnects after the interval.
                    decodePathfinderMessage(received);
                    s_counter.incrementAndGet();
                }
            } catch (MQException e) {
                // An unresolvable queue is permanent, so this thread clears STARTED and exits. The
                // other listener threads then stop at their next loop check.
                if (e.reasonCode == 2085) { // bogus queue
                    Log.getLogger().error("The queue " + s_qName + " can not be resolved. Exiting MQ forwarding loop...");
                    updateStatus(0, STATUS_STARTED);
                    return;
                } else {
                    if (showWarnings) {
                        Log.getLogger().warn("MQ connectivity issue: " + e);
                        showWarnings = false;
                    }
                }
            } catch (Exception e) {
                Log.getLogger().error("MQMirrorListener", e);
            } finally {
                try {
                    if (qm != null) {
                        qm.disconnect();
                    }
                } catch (Exception e) {
                    // Ignore
                }
                updateStatus(0, STATUS_LISTENING | STATUS_CONNECTED);

                // The forwarded agent is unregistered whenever the connection ends, and registered
                // again after the next successful connect.
                JMSConsoleClient.unregisterForwardedAgent(s_agent);

                ThreadUtils.sleep(s_mqConnectInterval);
            }
        }
    }

    /**
     * Takes an MQMessage and attempts to marshall its contents into a TransactionFrame for broker forwarding. It handles
     * the "PUT ", "PUT1", and "GET " operations, and ignores control or logging messages that are sent over the
     * Pathfinder queue.
     */
    private void decodePathfinderMessage(MQMessage msg) throws IOException, MQException {

        // is it a control or log message?
        if ("MQSTR   ".equals(msg.format)) {
            // The first line decides whether this is a control message, and the correlation id
            // prefix identifies server log messages.
            String line = msg.readLine();
            String cid = new String(msg.correlationId);
            if ((line != null) && line.startsWith(PF_CONTROL_MESSAGE_PREFIX)) {
                s_mqLog.info("Found a control message: " + line);
                return;
            } else if (cid.startsWith("iTKO" + "_logMsg")) {
                s_mqLog.info("Server side log message: " + line);
                return;
            }
            // An MQSTR message that is neither kind is rewound, so the binary parsing below starts
            // from byte 0.
            msg.seek(0);
        }

        AgentQueueConnection q = null;
        int version;
        String operation;

        if ("ITKOMQPF".equals(msg.format)) {
            // An ITKOMQPF body is a fixed-width header: 4 skipped bytes, a 4-byte operation, a
            // 48-byte queue name and a 4-byte version. In V3 it then has three more 48-byte names,
            // after which the lengths and data follow.
            msg.readStringOfByteLength(4); // skip the first four bytes
            // Next four bytes are operation
            operation = msg.readStringOfByteLength(4);

            // Next 48 bytes are the original queue name
            String originalQueueName = msg.readStringOfByteLength(48).trim();

            // Next 4 bytes are mirror version
            version = msg.readInt();

            // Only versions 2 and 3 of this layout are understood. Any other value throws, and the
            // exception ends the current connection in run().
            if ((version < 2) || (version > 3)) {
                throw new IllegalStateException("Don't know how to deal with version " + version);
            }

            // If we have a V3 message, we have some additional queue information
            String originalQueueManagerName;
            String localQueueName;
            String localQueueManagerName;
            if (version >= 3) {
                // Next 48 bytes are the original queue manager
                originalQueueManagerName = msg.readStringOfByteLength(48).trim();

                // Next 48 bytes are the local queue
                localQueueName = msg.readStringOfByteLength(48).trim();

                // Next 48 bytes are the local queue manager
                localQueueManagerName = msg.readStringOfByteLength(48).trim();
            } else { // V2
                // V2 carries no queue manager names, so the configured queue manager stands in for
                // the original one when looking up topology.
                originalQueueManagerName = s_qmName;
                localQueueName = null;
                localQueueManagerName = null;
            }

            // See if the MQ topology mappings can tell us what a good queue to forward to would be.
            MqTopologyEntry tEntry = (MqTopologyEntry) s_topologyMap.get(originalQueueManagerName);
            // The topology lookups are tried in order: original queue name, remote queue mapping,
            // transmission queue, and finally the local queue name. The first non-null result
            // wins.
            if (tEntry != null) { // we have some topology mappings
                // We always prefer using the queue name reported in the mirror message.
                if (!StringUtils.isEmpty(originalQueueName)) {
                    // For a non-empty name this never returns null, so when the original queue
                    // name is present the later lookups are skipped.
                    q = tEntry.getAgentQueueConnectionForLocalQueue(originalQueueName);
                }

                // W/O the orig queue, if we have a remote QM/queue name in the pathfinder message, use it.
                if ((q == null) && !StringUtils.isEmpty(localQueueName) && !StringUtils.isEmpty(localQueueManagerName)) {
                    q = tEntry.getAgentQueueConnectionForRemoteQueue(localQueueName, localQueueManagerName);
                }

                // If no joy yet, maybe it was sent over a transmission queue.
                if ((q == null) && !StringUtils.isEmpty(localQueueName) && !StringUtils.isEmpty(localQueueManagerName)) {
                    q = tEntry.getAgentQueueConnectionForTransmissionQueue(localQueueName, localQueueManagerName);
                }

                // Dunno? Might as well just try a local queue with the given name
                if ((q == null) && !StringUtils.isEmpty(localQueueName)) {
                    q = tEntry.getAgentQueueConnectionForLocalQueue(localQueueName);
                    if (q != null) {
                        s_mqLog.info("Guessing that queue name " + localQueueName +
                            " is used for both the local queue on " + localQueueManagerName + " and remote queue on " +
                            originalQueueManagerName);
                    }
                }
            }

            // Without a topology entry, or a match within it, the connection falls back to the
            // configured host, channel and queue manager.
            if (q == null) {
                q = createDefaultAgentQueueConnection(originalQueueName, s_qmName);
            }
        } else { // V1
            version = 1;

            // first two bytes are endianness and version
            int endian = msg.readByte();
            // V1 messages start with an endian byte of 1 and then a protocol version byte of 1.
            // Anything else is treated as a foreign message: it is either logged and skipped, or
            // it throws.
            if (endian != 1) {
                s_mqLog.warn("Found a message on the pathfinder queue that was not a log message, a control message or an internal pathfinder message");
                return;
            }

            version = msg.readByte();
            if (version != 1) {
                throw new IllegalStateException("Don't know how to deal with protocol version " + version);
            }

            // #4
            operation = msg.readStringOfCharLength(4);

            // #5
            String originalQueueName = msg.readStringOfCharLength(48).trim();

            q = createDefaultAgentQueueConnection(originalQueueName, s_qmName);
        }

        // The version filter is applied after the queue is resolved. Any thrown version error
        // above is not subject to this filter.
        if ((s_onlyVersion != 0) && (s_onlyVersion != version)) {
            s_mqLog.info("Ignoring mirror message with version " + version);
            return;
        }

        // PUT and PUT1 are always kept. A GET is kept only when MQMIRROR_ONLY_PUTS is false. The
        // operation strings are 4 characters wide, so "GET " and "PUT " include a trailing space.
        if (!MQ_OPERATION_PUT.equals(operation) && !MQ_OPERATION_PUT1.equals(operation) &&
            (!MQ_OPERATION_GET.equals(operation) || MQMIRROR_ONLY_PUTS)) {
            s_mqLog.info("Ignoring " + operation + " on " + q.getQueueName());
            return;
        }

        // The include and exclude filters are applied to the resolved queue name, which may differ
        // from the name carried in the mirror message.
        if (!isQueueInteresting(q.getQueueName())) {
            return;
        }

        TransactionFrame frame = new TransactionFrame();
        frame.setForwarded(true);
        frame.setAgentGuid(s_agent.getGuid());
        frame.setCategory(TransactionFrame.CATEGORY_MQ);
        frame.setAsynchronous(true);
        frame.setInstrumented(false);
        frame.setClassName(MQQueue.class.getName());
        frame.setFrameId(UUID.newUUID());
        frame.setParentId(UUID.newUUID());
        frame.setTransactionId(UUID.newUUID());

        frame.setMethod(operation);
        boolean isPut = MQ_OPERATION_PUT.equals(operation) || MQ_OPERATION_PUT1.equals(operation);

        // #5(6) - the number of bytes in the payload
        int origPayloadSize = msg.readInt();

        // #6(10) - the number of bytes in the MQMD
        int sizeofMqMD = msg.readInt();

        // read the payload, then the MQMD that follows it
        int availableDataLength = msg.getDataLength();
        // A negative or oversized payload length means the body cannot be trusted, so the message
        // is dropped rather than read short. For example, a length of 500 with 300 bytes left is
        // rejected.
        if ((origPayloadSize < 0) || (origPayloadSize > availableDataLength)) {
            s_mqLog.warn("Payload length of " + origPayloadSize + " bytes is invalid for remaining data of " + availableDataLength + " bytes.");
            return;
        }
        byte[] originalPayload = new byte[origPayloadSize];
        msg.readFully(originalPayload);

        int remainingDataLength = msg.getDataLength();
        if (sizeofMqMD < 0) {
            s_mqLog.warn("MQMD length of " + sizeofMqMD + " bytes is invalid.");
            return;
        }
        // An MQMD shorter than declared is still parsed from whatever bytes remain. For example, a
        // declared length of 364 with 324 bytes left reads 324 bytes and logs a warning instead of
        // failing.
        if (sizeofMqMD > remainingDataLength) {
            s_mqLog.warn("MQMD length of " + sizeofMqMD + " bytes exceeds remaining data of " + remainingDataLength + " bytes.");
            sizeofMqMD = remainingDataLength;
        }

        byte[] mqMdBytes = new byte[sizeofMqMD];
        msg.readFully(mqMdBytes);

        // A null header ends processing here, before any frame is sent. The frame built above is
        // simply discarded.
        MqMdHeader mqmd = (MqMdHeader) MqHeaderUtils.readHeaderFromBytes(mqMdBytes);
        if (mqmd == null) {
            s_mqLog.error("Failed to read MQMD header");
            return;
        }

        // The payload is decoded with the CCSID from the mirrored MQMD, so the MQMD must be parsed
        // before the payload becomes a string.
        String payload = MqHeaderUtils.readString(ByteBuffer.wrap(originalPayload), originalPayload.length, mqmd.getCcsid(), true);

        // If the payload isn't printable characters, show its binary content
        boolean isBinary = !StringUtils.isSafeXMLString(payload);
        if (isBinary) {
            payload = StringUtils.toSafeXMLString(payload);
        }

        s_mqLog.debug((isPut ? "PUT" : "GET") + " on queue " + q.getQueueName() + ", payload :" + payload);

        if (isPut) {
            frame.setSignature(MQ_PUT_SIG);
        }
        if (!isPut) {
            frame.setSignature(MQ_GET_SIG);
        }

        frame.setSource(new com.obvelor.lisa.remote.transactions.wrappers.mq.MQQueue(q.getQueueName()));
        frame.setQueue(q.getQueueName());

        if (isPut) {
            // The time for a PUT comes from the mirrored MQMD. The time for a GET comes from the
            // mirror message's own put time. Both fall back to the current time when the value is
            // absent.
            frame.setTime(mqmd.getPutDateTime() != null ? mqmd.getPutDateTime().getTime() : ((new Date()).getTime()));
        } else {
            frame.setTime(msg.putDateTime != null ? msg.putDateTime.getTimeInMillis() : ((new Date()).getTime()));
        }

        // The correlation id is preferred as the pairing key, and the message id is used only when
        // the correlation id converts to null. isRequest derives the same key, so the two must
        // stay in step.
        String frameId = StringUtils.toHexString(mqmd.getCorrelationId());
        if (frameId == null) {
            frameId = StringUtils.toHexString(mqmd.getMessageId());
        }

        // isRequest records this id in s_visitedIds as a side effect, so calling it a second time
        // for the same message would turn a request into an inferred response.
        boolean isRequest = isRequest(mqmd, q.getQueueName(), payload);
        boolean isResponse = !isRequest;

        // Set/add to tx frame
        frame.setOutgoing(isPut);
        String state = getMQMDState(mqmd, q, isResponse, isBinary, originalPayload);
        frame.setState(state);

        TransactionFrame synthetic = null;
        // In puts-only mode each PUT also gets a GET child that stands in for the receiving side.
        // It copies the frame's fields as they are at this point, which is before the request or
        // response is set.
        if (MQMIRROR_ONLY_PUTS) {
            synthetic = generateSyntheticGet(frame);
        }

        if (isRequest) {
            // A request shares its correlation or message id as the synthetic GET's frame id, so
            // that a later response can point back to it.
            if (MQMIRROR_ONLY_PUTS && (frameId != null) && (synthetic != null)) {
                synthetic.setFrameId(frameId);
                synthetic.setOutgoing(true);
                synthetic.setSource(new com.obvelor.lisa.remote.transactions.wrappers.mq.MQQueue(q.getQueueName()));
                synthetic.setRequest(payload);
            }
            frame.setRequest(payload);
        }

        // this is a response
        if (isResponse) {
            if (MQMIRROR_ONLY_PUTS && (frameId != null) && (synthetic != null)) {
                // A response is attached to the earlier request by using the shared id as its
                // parent id. This replaces the random parent id set above.
                frame.setParentId(frameId);
                synthetic.setSource(new com.obvelor.lisa.remote.transactions.wrappers.mq.MQQueue(q.getQueueName()));
                synthetic.setResponse(payload);
            }
            frame.setResponse(payload);
        }

        // Only the outer frame is sent. The synthetic GET travels with it as a child added in
        // generateSyntheticGet.
        sendPartialTransaction(frame);
    }

    private static AgentQueueConnection createDefaultAgentQueueConnection(String originalQueueName, String originalQueueManagerName) {
        // The queue manager passed in is also used as the override, so callers must pass the
        // configured name that the connection will actually use.
        AgentQueueConnection q = new AgentQueueConnection(s_agent.getGuid(), originalQueueName, originalQueueManagerName);
        q.setHost(s_mqHost);
        q.setPort(s_mqPort);
        q.setChannel(s_mqChannel);
        q.setUsername(s_user);
        q.setPassword(s_passwd);

        // The queue manager name is taken from the caller, which passes the configured queue manager name.
        q.setOverrideQueueManagerName(originalQueueManagerName);
        return q;
    }

    private boolean isQueueInteresting(String originalQueueName) {
        // Exclusion takes priority over inclusion. A null include pattern accepts every queue that
        // is not excluded. Both patterns must match the whole name.
        if (s_excludeQueuePattern != null) {
            if (s_excludeQueuePattern.matcher(originalQueueName).matches()) {
                s_mqLog.debug(originalQueueName + " matches exclude queue pattern; ignoring");
                return false;
            }
        }

        if (s_includeQueuePattern == null) {
            s_mqLog.debug(originalQueueName + " matches default include pattern (include everything)");
            return true;
        }

        if (s_includeQueuePattern.matcher(originalQueueName).matches()) {
            s_mqLog.debug(originalQueueName + " matches include queue pattern");
            return true;
        }

        s_mqLog.debug(originalQueueName + " does not match include queue pattern; ignoring");
        return false;
    }

    /**
     * Generates a synthetic GET frame as the receiving side of the given PUT frame. The GET is added as a child of the
     * PUT and copies its attributes.
     *
     * @param put
     * @return the synthetic GET frame
     */
    private TransactionFrame generateSyntheticGet(TransactionFrame put) {
        TransactionFrame get = new TransactionFrame();
        // The GET is linked both ways: it is this frame's parent, and it is added to the frame's
        // children.
        get.setParent(put);
        put.getChildren().add(get);
        get.setTransactionId(put.getTransactionId());
        get.setAgentGuid(put.getAgentGuid());
        get.setFlags(put.getFlags());
        get.setCategory(put.getCategory());
        get.setLocalIP(put.getLocalIP());
        get.setLocalPort(put.getLocalPort());
        get.setRemoteIP(put.getRemoteIP());
        get.setRemotePort(put.getRemotePort());
        get.setQueue(put.getQueue());
        get.setThreadName(put.getThreadName());
        get.setClassName(put.getClassName());
        get.setSource(put.getSource());
        get.setMethod("GET");
        get.setSignature(MQ_GET_SIG);
        get.setArguments(put.getArguments());
        get.setResult(put.getResult());
        get.setSessionId(put.getSessionId());
        get.setHits(put.getHits());
        get.setTime(put.getTime());
        get.setClockDuration(put.getClockDuration());
        get.setCpuDuration(put.getCpuDuration());
        get.setState(put.getState());
        get.setRequest(put.getRequest());
        get.setResponse(put.getResponse());
        get.setIncoming(true);
        get.setOutgoing(false);
        return get;
    }

    /**
     * Takes the MQMD header and turns it into an XML string that represents the MQMD together with the connection
     * properties that define this queue.
     *
     * @param mqmd
     * @param q
     * @return
     */
    private String getMQMDState(MqMdHeader mqmd, AgentQueueConnection q, boolean isResponse, boolean isBinary, byte[] binaryData) {
        StringBuffer state = new StringBuffer();

        String msgId = StringUtils.toHexString(mqmd.getMessageId());
        String corId = StringUtils.toHexString(mqmd.getCorrelationId());
        String groupId = StringUtils.toHexString(mqmd.getGroupId());
        String putDateTime = mqmd.getPutDateTime() == null ? "null" : Long.toString(mqmd.getPutDateTime().getTime());
        // The raw payload is always included in Base64 form, whether or not it was printable, so
        // the original bytes can be recovered.
        String binaryPayload = StringUtils.removeWhitespace(Base64.encode(binaryData));

        state.append("<MQMessage>");
        state.append("<MessageType>").append(mqmd.getMessageType()).append("</MessageType>");
        state.append("<MessageId>").append(toXmlString(msgId)).append("</MessageId>");
        state.append("<CorrelationId>").append(toXmlString(corId)).append("</CorrelationId>");
        state.append("<ReplyToQueue>").append(toXmlString(mqmd.getReplyToQueue())).append("</ReplyToQueue>");
        state.append("<ReplyToQueueManager>").append(toXmlString(mqmd.getReplyToQueueManager())).append("</ReplyToQueueManager>");
        state.append("<ApplicationIdData>").append(toXmlString(mqmd.getApplicationIdData())).append("</ApplicationIdData>");
        state.append("<ApplicationOriginData>").append(toXmlString(mqmd.getApplicationOriginData())).append("</ApplicationOriginData>");
        state.append("<Format>").append(toXmlString(mqmd.getFormat())).append("</Format>");
        state.append("<PutApplicationName>").append(toXmlString(mqmd.getApplicationName())).append("</PutApplicationName>");
        state.append("<CharacterSet>").append(mqmd.getCcsid()).append("</CharacterSet>");
        state.append("<BackoutCount>").append(mqmd.getBackoutCount()).append("</BackoutCount>");
        state.append("<Encoding>").append(mqmd.getEncoding()).append("</Encoding>");
        state.append("<Expiry>").append(mqmd.getExpiry()).append("</Expiry>");
        state.append("<Feedback>").append(mqmd.getFeedback()).append("</Feedback>");
        state.append("<OriginalLength>").append(mqmd.getOriginalLength()).append("</OriginalLength>");
        state.append("<MessageFlags>").append(mqmd.getMessageFlags()).append("</MessageFlags>");
        state.append("<MessageSequenceNumber>").append(mqmd.getMessageSequenceNumber()).append("</MessageSequenceNumber>");
        state.append("<OriginalLength>").append(mqmd.getOriginalLength()).append("</OriginalLength>");
        state.append("<Persistence>").append(mqmd.getPersistence()).append("</Persistence>");
        state.append("<Priority>").append(mqmd.getPriority()).append("</Priority>");
        state.append("<PutApplicationType>").append(mqmd.getPutApplicationType()).append("</PutApplicationType>");
        state.append("<Report>").append(mqmd.getReport()).append("</Report>");
        state.append("<PutDateTime>").append(putDateTime).append("</PutDateTime>");
        state.append("<GroupId>").append(toXmlString(groupId)).append("</GroupId>");
        state.append("<IsResponse>").append(isResponse).append("</IsResponse>");
        state.append("<BinaryPayload>").append(binaryPayload).append("</BinaryPayload>");
        state.append("<IsBinary>").append(isBinary).append("</IsBinary>");
        // The connection XML is embedded so a consumer can reach the same queue that was mirrored.
        state.append(q.toXML());
        state.append("</MQMessage>");

        return state.toString();
    }

    /*
     * Infers passively whether a message is a REQUEST or a RESPONSE, using configured patterns, the message type,
     * the reply-to queue and previously seen ids. */
    public boolean isRequest(MqMdHeader m, String queueName, String data) {
        // This is the same id derivation used by decodePathfinderMessage. It is the key remembered
        // in s_visitedIds.
        String frameId = StringUtils.toHexString(m.getCorrelationId());
        if (frameId == null) {
            frameId = StringUtils.toHexString(m.getMessageId());
        }

        // The checks run in a fixed priority order: configured request pattern, configured
        // response pattern, MQMD message type, reply-to queue, previously seen id, and finally a
        // default of request. Reordering them changes how messages are classified.
        try {
            Pattern requestPattern = (Pattern) s_requestPatterns.get(queueName);
            if (requestPattern == null) {
                String requestMatches = Rules.getString("QUEUE_REQUEST_MATCHES:" + queueName, null);
                if (requestMatches != null) {
                    // Compiled patterns are cached per queue name. A queue with no rule is looked
                    // up in Rules again on every message, because nothing is cached for it. The
                    // map is shared by all listener threads.
                    s_requestPatterns.put(queueName, requestPattern = Pattern.compile(requestMatches, Pattern.DOTALL));
                }
            }
            if (requestPattern != null) {
                // matches() needs the whole payload to match. DOTALL lets "." span line breaks in
                // multi-line bodies.
                if (requestPattern.matcher(data).matches()) {
                    s_mqLog.dev("[MQ] Inferred request due to requestPattern");
                    return true;
                }
            }

            if (requestPattern == null) {
                s_mqLog.dev("[MQ] no requestPattern");
            } else {
                s_mqLog.dev("[MQ] " + data + " did not match " + requestPattern.pattern());
            }

            Pattern responsePattern = (Pattern) s_responsePatterns.get(queueName);
            if (responsePattern == null) {
                String responseMatches = Rules.getString("QUEUE_RESPONSE_MATCHES:" + queueName, null);
                if (responseMatches != null) {
                    s_responsePatterns.put(queueName, responsePattern = Pattern.compile(responseMatches, Pattern.DOTALL));
                }
            }
            if (responsePattern != null) {
                if (responsePattern.matcher(data).matches()) {
                    return false;
                }
            }

            if (responsePattern == null) {
                s_mqLog.dev("[MQ] no responsePattern");
            } else {
                s_mqLog.dev("[MQ] " + data + " did not match " + responsePattern.pattern());
            }

            int messageType = m.getMessageType();
            // 1 = request, 2 = reply
            if (messageType == 1) {
                s_mqLog.dev("[MQ] Infered request due to messageType");
                return true;
            }
            if (messageType == 2) {
                s_mqLog.dev("[MQ] Infered response due to messageType");
                return false;
            }

            String replyToQueue = m.getReplyToQueue();
            if ((replyToQueue != null) && (replyToQueue.trim().length() > 0)) {
                // Once any message carries a reply-to queue, the flag stays set for the life of
                // the process. From then on, messages without a reply-to queue are treated as
                // responses by the next check.
                s_useReplyTo = true;
                s_mqLog.dev("[MQ] Infered request due to replyToQueueName");
                return true;
            }

            if (s_useReplyTo && ((replyToQueue == null) || (replyToQueue.trim().length() == 0))) {
                return false;
            }

            // An id seen before is taken to be the reply to an earlier message. Only the last 20
            // ids are kept, so older pairings are forgotten.
            if ((frameId != null) && s_visitedIds.contains(frameId)) {
                s_mqLog.dev("[MQ] previously seen id " + frameId + ". Inferred reponse");
                return false;
            }
            // if we got here, we really do not know what it is, so default to request
            s_mqLog.dev("[MQ] Inferred request by default");
            return true;
        } finally {
            // This runs on every return path, including the early ones, so every classified
            // message marks its id as seen.
            if (frameId != null) {
                s_visitedIds.add(frameId);
            }
        }
    }

    private void sendPartialTransaction(TransactionFrame frame) {
        // send up the newly built PathFinder TransactionFrame, directly in the broker or via the JMS console connector.
        if (JMSConnectionConstants.isBrokerProcess()) {
            TransactionAssembler.addPartialTransaction(frame);
        } else {
            try {
                JMSConsoleClient.sendClientTransaction(frame);
            } catch (JMSInvocationException e) {
                Log.getLogger().error(frame.toDebugString(), e);
            }
        }
    }

    private static String toXmlString(Object o) {
        return o == null ? "" : XMLUtils.appendEscapedSafeText(o.toString().trim(), new StringBuffer()).toString();
    }

    public static void setUseReplyTo(boolean useReplyTo) {
        s_useReplyTo = useReplyTo;
    }

    public static void main(String[] args) throws Exception {
        // When arguments are given, exactly four are expected: host, channel, queue manager and
        // thread count.
        if (args.length != 0) {
            s_mqHost = args[0];
            s_mqChannel = args[1];
            s_qmName = args[2];
            s_threadCount = Integer.parseInt(args[3]);
        }
        start();
    }

    private static void readTopologyFile(String fileName, Map topologyMap) {
        try {
            // A missing or invalid file is logged and leaves the map partly filled or empty.
            // Startup continues with the default connections.
            Document doc = XMLUtils.openXMLDocFromInputStream(new FileInputStream(fileName));
            List qmElements = XMLUtils.findChildElements(doc.getDocumentElement(), "QueueManager");
            if (qmElements != null) {
                Iterator iter = qmElements.iterator();
                while (iter.hasNext()) {
                    Element qmElement = (Element) iter.next();
                    String qmName = qmElement.getAttribute("name");
                    MqTopologyEntry entry = new MqTopologyEntry();
                    entry.readFromXml(qmElement);
                    // A queue manager name that appears twice keeps the last entry read.
                    topologyMap.put(qmName, entry);
                }
            }
        } catch (Exception e) {
            s_mqLog.error("Error reading MQ Topology File " + fileName + ": " + e.getMessage(), e);
        }
    }
    
    private static class MqTopologyEntry {
        private final AgentQueueConnection agentQueueConnection = new AgentQueueConnection();
        private final Map remoteQueueMap = new HashMap();
        private final Set transmissionQueueManagers = new HashSet();
        
        public void readFromXml(Element element) {
            Element qcElement = XMLUtils.findChildElement(element, "QueueConnection");
            if (qcElement != null) {
                agentQueueConnection.fromXml(qcElement);
            }

            List rqElements = XMLUtils.findChildElements(element, "RemoteQueue");
            if (rqElements != null) {
                Iterator iter = rqElements.iterator();
                while (iter.hasNext()) {
                    Element rqElement = (Element)iter.next();
                    String remoteQueueName = rqElement.getAttribute("name").trim();
                    String localQueueName = XMLUtils.findChildGetItsText(rqElement, "LocalQueueName", "").trim();
                    String localQueueManagerName = XMLUtils.findChildGetItsText(rqElement, "LocalQueueManagerName", "").trim();
                    // Keys have the form "QM,QUEUE". For example, the local queue APP.IN on QM1
                    // maps through the key "QM1,APP.IN" to its remote queue name.
                    remoteQueueMap.put(getQueueKey(localQueueName, localQueueManagerName), remoteQueueName);
                }
            }

            List tqElements = XMLUtils.findChildElements(element, "TransmissionQueue");
            if (tqElements != null) {
                Iterator iter = tqElements.iterator();
                while (iter.hasNext()) {
                    Element tqElement = (Element)iter.next();
                    String remoteQueueManagerName = XMLUtils.findChildGetItsText(tqElement, "RemoteQueueManagerName", "").trim();
                    transmissionQueueManagers.add(remoteQueueManagerName);
                }
            }
        }
        
        public AgentQueueConnection getAgentQueueConnectionForLocalQueue(String queueName) {
            // Each lookup returns a copy, so callers can change the queue name without altering
            // the shared template.
            AgentQueueConnection aqc = new AgentQueueConnection(agentQueueConnection);
            aqc.setQueueName(queueName);
            return aqc;
        }

        public AgentQueueConnection getAgentQueueConnectionForRemoteQueue(String localQueueName, String localQueueManagerName) {
            String queueKey = getQueueKey(localQueueName, localQueueManagerName);
            String remoteQueueName = (String) remoteQueueMap.get(queueKey);
            if (remoteQueueName == null) {
                return null;
            }

            AgentQueueConnection aqc = new AgentQueueConnection(agentQueueConnection);
            aqc.setQueueName(remoteQueueName);
            return aqc;
        }

        public AgentQueueConnection getAgentQueueConnectionForTransmissionQueue(String localQueueName, String localQueueManagerName) {
            if (!transmissionQueueManagers.contains(localQueueManagerName)) {
                return null;
            }

            AgentQueueConnection aqc = new AgentQueueConnection(agentQueueConnection);
            // The transmission queue is always local
            aqc.setQueueName(localQueueName);
            // A transmission queue lives on the named manager, so the connection is redirected to
            // that manager's queue.
            aqc.setOverrideQueueManagerName(localQueueManagerName);
            return aqc;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Connection : ").append(agentQueueConnection.toString()).append("\n");

            Iterator iter = remoteQueueMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                buffer.append("\tRemote Queue '").append(entry.getValue()).append("' maps to '").append(entry.getKey()).append("'\n");
            }

            Iterator iter1 = transmissionQueueManagers.iterator();
            while (iter1.hasNext()) {
                String name = (String)iter1.next();
                buffer.append("\tTransmission Queue to '").append(name).append("'\n");
            }
            return buffer.toString();
        }

        private static String getQueueKey(String queueName, String queueManagerName) {
            return queueManagerName+','+queueName;
        }
    }
}
