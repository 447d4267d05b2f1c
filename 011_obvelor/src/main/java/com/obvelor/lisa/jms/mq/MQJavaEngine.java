/*
 * Drives IBM MQ through its Java classes for a messaging test step. It connects a queue manager in
 * client or bindings mode, opens publish and subscribe queues, builds the outgoing MQMessage, puts
 * it, and gets a reply either directly or through a background listener thread. commonPrepare must
 * run first: it builds the connection properties, opens or reuses the queue manager, and builds
 * the send message before opening the queues, so that the context flags found while building the
 * message decide the queue open options. sendReceive then works on those fields, and close,
 * destroy, clearSessionState and releaseAllSharedJMSObjects release them. When isKeepRef is on,
 * queue managers and queues are stored in state under composite string keys so that later engines
 * reuse them, and each such object this engine touches is also recorded in the two shared lists.
 */
package com.obvelor.lisa.jms.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPoolToken;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * Most methods are synchronized on the instance because the async listener thread and the test
 * thread both read these fields; sendReceive takes the lock only around field changes and drops it
 * for the blocking get.
 */
public class MQJavaEngine extends JMSEngine {
    protected static Log log = LogFactory.getLog(MQJavaEngine.class);

    /**
     * Wrapped in double braces so that parseInState expands it; addMQCorrelationID treats a result
     * equal to this wrapped key as "no value set".
     */
    protected static String MQ_CORRELATIONID_SESS_KEY = "{{" + JMSNode.HIDDEN_MQ_CORRELATION_ID_PROP_KEY + "}}";
    /**
     * Looked up raw with getStateObject rather than parsed; when it holds a byte[], it wins over
     * the string form above.
     */
    protected static String MQ_CORRELATIONID_BYTE_SESS_KEY = JMSNode.HIDDEN_MQ_CORRELATION_ID_BYTE_PROP_KEY;

    /**
     * Same pairing as the correlation keys: a braced string form that is expanded, and a raw key
     * whose byte[] value takes precedence.
     */
    protected static String MQ_MESSAGE_KEY = "{{" + JMSNode.HIDDEN_MQ_MESSAGE_ID_PROP_KEY + "}}";
    protected static String MQ_MESSAGE_BYTES_KEY = JMSNode.HIDDEN_MQ_MESSAGE_ID_BYTES_PROP_KEY;

    /**
     * Group ID keys, handled by addMQGroupID with the same byte-first, string-second order.
     */
    protected static String MQ_GROUP_KEY = "{{" + JMSNode.HIDDEN_MQ_GROUP_ID_PROP_KEY + "}}";
    protected static String MQ_GROUP_BYTES_KEY = JMSNode.HIDDEN_MQ_GROUP_ID_BYTES_PROP_KEY;

    public static final String ENV_PROP_DEFAULT_CCSID = "lisa.mq.ccsid.default";
    /**
     * Resolved once when the class loads. It is later passed to Integer.parseInt whenever a
     * message's characterSet is still 0, so the value must be numeric text or that call throws
     * NumberFormatException outside any catch.
     */
    private static final String DEFAULT_MESSAGE_CCSID = Environment.getProperty(ENV_PROP_DEFAULT_CCSID, ModuleIbmMq.resources.get("ibm.mq.ccsid.default"));

    /**
     * Either opened in commonPrepare or taken from state when shared; close and destroy set it
     * back to null when they release it.
     */
    protected MQQueueManager qMan;

    protected MQQueue mqPubQueue;
    protected MQQueue mqSubQueue;

    /**
     * Reset to null at the start of every receive and set to the received message, or to null when
     * no message arrived; sendReceive returns it.
     */
    protected MQMessage mqResponseMsg; /* synchronized */
    /**
     * Built once in commonPrepare and put again on every sendReceive; it stays null when
     * publishing is disabled.
     */
    protected MQMessage mqSendMsg;

    /**
     * Set by makeMQMessage and addExtendedMessageProperties, read by getPublishQueue and
     * sendReceive to add the identity-context open and put options, and cleared when MQ refuses
     * context on the queue.
     */
    protected boolean mqMessageIdContextSet;
    /**
     * Same life cycle as the identity flag but for all context; whenever both flags are true, the
     * all-context options are used and the identity ones are not.
     */
    protected boolean mqMessageContextSet;

    /**
     * Recorded by setMQCProperties; begin and commit around put and get are only attempted when
     * this is true.
     */
    protected boolean isBindingsMode;

    /**
     * Rebuilt from scratch on every setMQCProperties call and passed as is to the MQQueueManager
     * constructor.
     */
    protected Hashtable MQCProperties;

    /**
     * Set only from the environment parameter named by nonDestructiveGetKey; it switches subscribe
     * opens to browse options and gets to browse-first.
     */
    protected boolean useNonDestructiveGets;

    /**
     * Created on the first async receive and recreated only once the previous one reports stopped;
     * destroy stops it.
     */
    protected AsyncMQQueueListener asyncMQQueueListener = null;
    protected AsyncMQQueueWrapper asyncMQQueueWR = null;
    /**
     * Thread running the listener; destroy joins it unless destroy is itself running on that
     * thread.
     */
    protected Thread asyncListenerThread;

    /**
     * Used only to decide when to warn about an oversized correlation ID; the bytes are assigned
     * to the message unchanged.
     */
    private static final int MQ_CORRELATION_ID_MAX_BYTES = 24;
    private static final int MQ_ACCOUNTINGTOKEN_ID_MAX_BYTES = 32;

    /**
     * Registers a connection pool token with MQEnvironment once, when the class loads.
     */
    protected static MQPoolToken MPT = MQEnvironment.addConnectionPoolToken();

    /**
     * Captured in prepare from TransactionsClient and sent with every reported put and get so that
     * they attach to that parent.
     */
    private String pfParentId;
    private long pfParentTime;

    /**
     * Every shared queue manager this engine found in state or stored there, so that
     * releaseAllSharedJMSObjects can disconnect them later.
     */
    private final java.util.List<MQQueueManager> sharedQueueManagerList = new java.util.LinkedList<MQQueueManager>();
    /**
     * Every shared queue, publish or subscribe, found in state or stored there by this engine.
     */
    private final java.util.List<MQQueue> sharedQueueList =  new java.util.LinkedList<MQQueue>();


    /**
     * In bindings mode only the queue manager name identifies the connection. Otherwise the result
     * is "host:port/qmgr:channel", and a port that safeIntValue cannot read is replaced by
     * JMSNode.DEF_MQ_PORT, so host "mqhost", port "abc", manager QM1 and channel CH1 give
     * "mqhost:<default>/QM1:CH1".
     */
    protected synchronized String describeConnection() {
        if (isBindingsMode)
            return ts.parseInState(n.getMqQManager());
        else
            return ts.parseInState(n.getMqHost()) + ":" + StrUtil.safeIntValue(ts.parseInState(n.getMqPort()), JMSNode.DEF_MQ_PORT) + "/" + ts.parseInState(n.getMqQManager()) + ":" + ts.parseInState(n.getMqChannel());
    }

    protected synchronized String describePublishDestination() {
        String dest = ts.parseInState(n.getPublishDestination());
        String oqm = ts.parseInState(n.getMqOverrideQMan());
        return StrUtil.isEmpty(oqm) ? dest : "" + dest + "(@" + oqm + ")";
    }

    /**
     * Returns the literal "TEMP" whenever temporary queues are on, whatever name the queue manager
     * gave the dynamic queue.
     */
    protected synchronized String describeSubscribeDestination() {
        if (n.isUseTempEnabled()) {
            return "TEMP";
        } else {
            String dest = n.getSubscribeDestination();
            return ts.parseInState(dest);
        }
    }

    /**
     * This is called only when in Client Mode
     *
     * @throws Exception
     */
    public void prepare() throws Exception {
        // Passes false to select client mode; the parent transaction ID and clock time are
        // captured after the connection and queues are ready.
        commonPrepare(false);
        pfParentId = TransactionsClient.getLastInstrumentedVseId();
        pfParentTime = TransactionsClient.getLastInstrumentedVseIdClockTime();
        if (log.isDebugEnabled())
            log.debug("MQ-JAVA/BINDINGS Executing Client Mode...");
    }

    /**
     * Order matters: the queue manager must exist before makeMQMessage, and makeMQMessage must run
     * before the queues open because it sets the context flags that getPublishQueue turns into
     * open options.
     */
    protected synchronized void commonPrepare(boolean isBindings) throws Exception {
        // is the QM shared?  Before anything else see if it is one we already have
        if (n.isKeepRef(null)) {
            // The key is built from manager, host, port and channel, so any engine that resolves
            // those four values identically reuses this connection.
            String qMKey = getQueueManagerKey();
            NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(qMKey);
            if (nssw != null) {
                qMan = (MQQueueManager) nssw.getObject();
                // Recorded so that releaseAllSharedJMSObjects disconnects it, even though another
                // engine created it.
                sharedQueueManagerList.add(qMan);
            }
        }

        if (qMan == null) {
            // Only reached when nothing was reused, so a shared connection keeps the properties of
            // the engine that first opened it.
            setMQCProperties(isBindings);
            String qManName = ts.parseInState(n.getMqQManager());
            if (log.isDebugEnabled()) {
                // never write the password to the log
                Hashtable loggedProperties = new Hashtable(MQCProperties);
                if (loggedProperties.containsKey("password"))
                    loggedProperties.put("password", "********");
                log.debug("Instance " + instanceName + ": Opening queue manager " + qManName + " with properties: " + loggedProperties.toString());
            }
            try {
                // A failure is logged at debug and rethrown, leaving qMan null and no queues
                // opened.
                qMan = new MQQueueManager(qManName, MQCProperties);
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Successfully opened queue manager " + qManName);
            } catch (MQException e) {
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Error opening queue manager " + qManName + ": " + MQUtilities.getExceptionMessage(e));
                throw e;
            }
            // if we are supposed to hang on to this, do so
            if (n.isKeepRef(null)) {
                // Stored only after a successful open, so a failed connection is never shared.
                String qMKey = getQueueManagerKey();
                ts.setStateObject(qMKey, new NotSerializableStateWrapper(qMan));
                sharedQueueManagerList.add(qMan);
            }
        }
        // Runs before getPublishQueue so the context flags it sets are visible when the publish
        // queue's open options are chosen.
        mqSendMsg = makeMQMessage();
        mqPubQueue = getPublishQueue();
        mqSubQueue = getSubscribeQueue();
    }




    /**
     * Only these four parsed values form the key, in this order, e.g. "MQQManKey
     * [QM1|mqhost|1414|CH1]"; any change to the format stops old and new engines from finding each
     * other's connections.
     */
    protected String getQueueManagerKey() {
        StringBuffer out = new StringBuffer(63);
        out.append("MQQManKey [");
        out.append(ts.parseInState(n.getMqQManager()));
        out.append("|");
        out.append(ts.parseInState(n.getMqHost()));
        out.append("|");
        out.append(ts.parseInState(n.getMqPort()));
        out.append("|");
        out.append(ts.parseInState(n.getMqChannel()));
        out.append("]");
        return out.toString();
    }

    /**
     * Appends destination and override to the manager key; a null override becomes the text
     * "null", so a queue ORDERS with no override gives "...:ORDERS(null)".
     */
    private String getPubQueueKey(String dest, String overrideQM) {
        return getQueueManagerKey() + ":" + dest + "(" + overrideQM + ")";
    }

    /**
     * Same format as the publish key; subscribe callers always pass null, so the key ends in
     * "(null)" and a publish and a subscribe queue with the same name and no override share one
     * key.
     */
    private String getSubQueueKey(String dest, String overrideQM) {
        return getQueueManagerKey() + ":" + dest + "(" + overrideQM + ")";
    }

    /**
     * Builds the MQQueueManager property table from the step's settings; values end up as Strings,
     * Integers, Booleans or objects pulled from state.
     */
    protected synchronized void setMQCProperties(boolean bindingsMode) {
        isBindingsMode = bindingsMode;

        // Turns on MQEnvironment tracing at level 4 only when debug logging is on and the system
        // property lisa.mq.trace is true.
        if (log.isDebugEnabled() && Boolean.getBoolean("lisa.mq.trace")) {
            MQEnvironment.enableTracing(4);
        }

        MQCProperties = new Hashtable();
        // Bindings mode connects locally, so no hostname is stored.
        if (!isBindingsMode) {
            MQCProperties.put("hostname", ts.parseInState(n.getMqHost()));
        }

        String CCSID = ts.parseInState(n.getMqCCID());
        // An empty value or "-1" leaves the CCSID unset; otherwise the value is passed through
        // safeIntValue with JMSNode.DEF_CCID as the fallback argument.
        if (!StrUtil.isEmpty(CCSID) && !CCSID.equals("-1")) {
            MQCProperties.put("CCSID", new Integer(StrUtil.safeIntValue(CCSID, JMSNode.DEF_CCID)));
        }


        String tProp = ts.parseInState(n.getMqChannel());
        if (!StrUtil.isEmpty(tProp)) {
            MQCProperties.put("channel", tProp);
        }

        tProp = ts.parseInState(n.getMqPort());
        if (!StrUtil.isEmpty(tProp)) {
            // Stored as an Integer, e.g. "1414" becomes 1414; unreadable text falls back through
            // safeIntValue to DEF_MQ_PORT.
            MQCProperties.put("port", new Integer(StrUtil.safeIntValue(tProp, JMSNode.DEF_MQ_PORT) + ""));
        }

        if (!isBindingsMode) {
            MQCProperties.put("transport", "MQSeries Client");
        } else {
            MQCProperties.put("transport", "MQSeries Bindings");
        }

        String user = ts.parseInState(n.getUser());
        String pwd = ts.parseInState(n.getPassword());
        // The password is stored only together with a non-empty user, so a password configured
        // without a user is dropped.
        if (!StrUtil.isEmpty(user)) {
            MQCProperties.put("userID", user);
            MQCProperties.put("password", pwd);
        }

        Object exit = null;
        // Read without parseInState. A value like "{{myExit}}" has two characters cut from each
        // end to give the state key "myExit", and only a non-String object found there is used; a
        // plain value is stored as the text itself.
        String sExitVal = n.getMqReceiveExit();
        if (!StrUtil.isEmpty(sExitVal)) {
            if (sExitVal.startsWith("{{")) {
                String oExitKey = sExitVal.substring(2, sExitVal.length() - 2);
                exit = ts.getStateValue(oExitKey);
                if (exit != null && !(exit instanceof String))
                    MQCProperties.put("receiveExit", exit);
                else {
                    // A String or missing state value is not used as an exit; the exit is simply
                    // left out of the table.
                    log.warn("A property key was used for the MQ Receive exit, but LISA found no object to use in state so skipped it.");
                }
            } else {
                MQCProperties.put("receiveExit", sExitVal);
            }
        }
        // Same rules as the receive exit: a braced key must resolve to a non-String object, and
        // plain text is stored as given.
        sExitVal = n.getMqSendExit();
        if (!StrUtil.isEmpty(sExitVal)) {
            if (sExitVal.startsWith("{{")) {
                String oExitKey = sExitVal.substring(2, sExitVal.length() - 2);
                exit = ts.getStateValue(oExitKey);
                if (exit != null && !(exit instanceof String))
                    MQCProperties.put("sendExit", exit);
                else {
                    log.warn("A property key was used for the MQ Send exit, but LISA found no object to use in state so skipped it.");
                }
            } else {
                MQCProperties.put("sendExit", sExitVal);
            }
        }
        // Same rules again for the security exit.
        sExitVal = n.getMqSecurityExit();
        if (!StrUtil.isEmpty(sExitVal)) {
            if (sExitVal.startsWith("{{")) {
                String oExitKey = sExitVal.substring(2, sExitVal.length() - 2);
                exit = ts.getStateValue(oExitKey);
                if (exit != null && !(exit instanceof String))
                    MQCProperties.put("securityExit", exit);
                else {
                    log.warn("A property key was used for the MQ Security exit, but LISA found no object to use in state so skipped it.");
                }

            } else {
                MQCProperties.put("securityExit", sExitVal);
            }
        }

        // Extra connection properties typed by value: "true" or "false" in any case becomes a
        // Boolean, a "{{key}}" becomes the state object, text that parses as an int becomes an
        // Integer, and anything else becomes the parsed string.
        ParameterList pl = n.getMqEnvironmentProperties();
        if (pl != null) {
            if (pl.size() > 0) {
                Parameter p = null;
                for (int i = 0; i < pl.size(); i++) {
                    p = pl.get(i);
                    String key = p.getKey();
                    String val = p.getValue();
                    boolean bval = false;

                    // Empty values and the "default" placeholder are skipped, which is how the
                    // lists from buildDefaultParameterList leave a property untouched.
                    if (StrUtil.isEmpty(val) || val.equals(defSet)) {
                        continue;
                    }
                    if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))) {
                        bval = Boolean.parseBoolean(val);
    		            // The non-destructive-get flag is consumed here and never enters the
    		            // Hashtable passed to MQ.
    		            if (key.equals(nonDestructiveGetKey)) {
    			            useNonDestructiveGets = bval;
    		            } else {
    		                MQCProperties.put(key, bval);
    		            }
                    } else {
                        boolean handled = false;
                        // A braced value is handled only by the state lookup: a missing object
                        // adds nothing, and the value never falls through to number or string
                        // parsing.
                        if (val.startsWith("{{")) {
                            String oKey = val.substring(2, val.length() - 2);
                            Object o = ts.getStateValue(oKey);
                            if (o != null) {
                                MQCProperties.put(key, o);
                            }
                            handled = true;
                        }

                        if (!handled) {
                            int num = -1;
                            try {
                                // will throw exception if not an int so just let us
                                // go to the fallback
                                num = Integer.parseInt(ts.parseInState(val));
                                MQCProperties.put(key, new Integer(num));
                                if(log.isDebugEnabled()) log.debug("We found a number and created in Integer object for property: " + key + " = " + num);
                            } catch(Exception e) {
                                if(log.isDebugEnabled()) log.debug("Not a number so we will assume string: " + val);
                                // something weird came over so treat like a string
                                MQCProperties.put(key, ts.parseInState(val));
                            }
                        }
                    }
                }
            } //else don't process
        }
    }

    /**
     * Placeholder meaning "leave unset"; both parameter loops skip any value equal to it.
     */
    @NonNls public static String defSet = "default";
    
    /**
     * The parameter key comes from a resource bundle and is compared exactly, so the stored key
     * must match it character for character.
     */
    public static String nonDestructiveGetKey =
    	ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.4");
    
    public static synchronized ParameterList buildDefaultParameterList() {
        return buildDefaultParameterList(false);
    }

    /**
     * The first entry carries the non-destructive flag as "true" or "false"; every other entry
     * holds the placeholder, so none of them is applied until a user changes it.
     */
    public static synchronized ParameterList buildDefaultParameterList(boolean nonDestructive) {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(nonDestructiveGetKey, "" + nonDestructive));
        pl.addParameter(new Parameter("Local Address Property", defSet));
        pl.addParameter(new Parameter("connectOptions", defSet));
        pl.addParameter(new Parameter("ConnTag Property", defSet));
        pl.addParameter(new Parameter("Header Compression Property", defSet));
        pl.addParameter(new Parameter("Message Compression Property", defSet));
        pl.addParameter(new Parameter("SSL CertStores", defSet));
        pl.addParameter(new Parameter("SSL Cipher Suite", defSet));
        pl.addParameter(new Parameter("SSL Fips Required", defSet));
        pl.addParameter(new Parameter("SSL Peer Name", defSet));
        pl.addParameter(new Parameter("SSL Socket Factory", defSet));
        return pl;
    }

    /**
     * Each key here matches a branch in addExtendedMessageProperties; a key added here without a
     * branch there is silently ignored.
     */
    public static synchronized ParameterList buildDefaultExtMsgParameterList() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter("messageId", defSet));
        pl.addParameter(new Parameter("correlationId", defSet));
        pl.addParameter(new Parameter("groupId", defSet));
        pl.addParameter(new Parameter("applicationIdData", defSet));
        pl.addParameter(new Parameter("applicationOriginData", defSet));
        pl.addParameter(new Parameter("backoutCount", defSet));
        pl.addParameter(new Parameter("characterSet", defSet));
        pl.addParameter(new Parameter("encoding", defSet));
        pl.addParameter(new Parameter("expiry", defSet));
        pl.addParameter(new Parameter("feedback", defSet));
        pl.addParameter(new Parameter("format", defSet));
        pl.addParameter(new Parameter("messageFlags", defSet));
        pl.addParameter(new Parameter("messageSequenceNumber", defSet));
        pl.addParameter(new Parameter("messageType", defSet));
        pl.addParameter(new Parameter("offset", defSet));
        pl.addParameter(new Parameter("originalLength", defSet));
        pl.addParameter(new Parameter("persistence", defSet));
        pl.addParameter(new Parameter("priority", defSet));
        pl.addParameter(new Parameter("putApplicationName", defSet));
        pl.addParameter(new Parameter("putApplicationType", defSet));
        pl.addParameter(new Parameter("report", defSet));
        pl.addParameter(new Parameter("userId", defSet));
        pl.addParameter(new Parameter("accountingToken", defSet));
        pl.addParameter(new Parameter("putDateTime", defSet));
        return pl;
    }

    /**
     * Only the ID and ordering fields; these are applied to the template message used for gets
     * when correlation on subscribe is enabled.
     */
    public static synchronized ParameterList buildDefaultSubscribeExtMsgParameterList() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter("messageId", defSet));
        pl.addParameter(new Parameter("correlationId", defSet));
        pl.addParameter(new Parameter("groupId", defSet));
        pl.addParameter(new Parameter("messageSequenceNumber", defSet));
        pl.addParameter(new Parameter("offset", defSet));
        // ok, we don't need the rest for subscribe but it is nice to see we even have the functionality
        return pl;
    }

    /**
     * Returns null when publishing is disabled or the PUBLISHER flag is false; otherwise it reuses
     * a shared queue or opens, and optionally creates, one.
     */
    protected synchronized MQQueue getPublishQueue() throws Exception {
        MQQueue pq = null;
        if (n.isPublishEnabled() && PUBLISHER) {
            String dest = ts.parseInState(n.getPublishDestination());
            String overrideQM = ts.parseInState(n.getMqOverrideQMan());
            // is the Q shared?
            if (n.isKeepRef(null)) {
                // The key includes the override queue manager, so the same queue name reached
                // through different overrides is shared separately.
                String qKey = getPubQueueKey(dest, overrideQM);
                NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(qKey);
                if (nssw != null) {
                    pq = (MQQueue) nssw.getObject();
                    sharedQueueList.add(pq);
                }
            }

            if (pq == null) {
                if (log.isDebugEnabled())
                    log.debug("MQ-JAVA/BINDINGS Publish " + instanceName + " dest name: " + dest);
                // Creation happens before the open, copying the named queue when a copy source is
                // given.
                if (n.isMqCreatePublishDestination()) {
                    String copyFrom = ts.parseInState(n.getMqCopyFromPublishDestination());
                    createQueue(qMan, dest, copyFrom, overrideQM);
                }
                int openOptions = 16; // MQOO_OUTPUT
                // Only one context option is added; all-context wins when both flags are set.
                if (mqMessageContextSet) {
                    openOptions |= 0x800; // MQOO_SET_ALL_CONTEXT
                    if (cat.isDebugEnabled()) cat.debug("Setting all context in queue " + dest);
                } else if (mqMessageIdContextSet) {
                    openOptions |= 0x400; // MQOO_SET_IDENTITY_CONTEXT
                    if (cat.isDebugEnabled()) cat.debug("Setting identity context in queue " + dest);
                }
                // If MQ refuses the open with 2035 or 2046 while a context option was requested,
                // the open is retried once without either context bit.
                try {
                    pq = accessQueue(dest, overrideQM, openOptions);
                } catch (MQException e) {
                    // 2035: not authorized, 2046: options error
                    if ( (e.reasonCode == 2035 || e.reasonCode == 2046) &&
                        (mqMessageContextSet || mqMessageIdContextSet) ) {
                        // retry the open without context data
                        openOptions &= ~0x800;
                        openOptions &= ~0x400;
                        try {
                            pq = accessQueue(dest, overrideQM, openOptions);
                            // Clearing the flags after a successful retry also makes sendReceive
                            // put without context, matching how the queue was opened.
                            mqMessageContextSet = false;
                            mqMessageIdContextSet = false;
                            log.warn("Not authorized or not allowed to set context or identity context data on queue " + dest + " (MQ " + e.reasonCode + "), opening without those options.");
                        } catch (MQException e1) {
                            // When the retry fails too, the first exception is rethrown, not the
                            // retry's.
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
                // Stored only after a successful open, so a failed open is never shared.
                if (n.isKeepRef(null)) {
                    String qKey = getPubQueueKey(dest, overrideQM);
                    NotSerializableStateWrapper nssw = new NotSerializableStateWrapper(pq);
                    ts.setStateObject(qKey, nssw);
                    sharedQueueList.add(pq);
                }
            }

        } else {
            if (log.isDebugEnabled())
                log.debug("MQ-JAVA/BINDINGS Publish Publish " + instanceName + " is not enabled to send... ");
        }
        return pq;
    }

    /**
     * Opens a queue on qMan. The override branch is used only when the override is non-empty and,
     * once trimmed, differs from the configured queue manager, e.g. override "QM2" with manager
     * "QM1"; an override of "QM1" takes the plain branch.
     */
    private MQQueue accessQueue(String dest, String overrideQM, int openOptions) throws MQException {
        MQQueue pq;
        if (!StrUtil.isEmpty(overrideQM) && !overrideQM.trim().equals(ts.parseInState(n.getMqQManager()))) {
            // The fail-if-quiescing bit is added only for remote-manager opens.
            openOptions |= 0x2000; // MQOO_FAIL_IF_QUIESCING
            if (log.isDebugEnabled())
                log.debug("Instance " + instanceName + ": Accessing output queue " + dest + " with override Queue Manager " + overrideQM + " and options " + openOptions);
            try {
                // The override is passed as the queue manager name; the dynamic queue name and
                // alternate user ID are null.
                pq = qMan.accessQueue(dest, openOptions, overrideQM, null, null);
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Successfully accessed output queue " + dest);
            } catch (MQException e) {
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Error accessing output queue " + dest + ": " + MQUtilities.getExceptionMessage(e));
                throw e;
            }
        } else {
            if (log.isDebugEnabled())
                log.debug("Instance " + instanceName + ": Accessing output queue " + dest + " with options " + openOptions);
            try {
                pq = qMan.accessQueue(dest, openOptions);
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Successfully accessed output queue " + dest);
            } catch (MQException e) {
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Error accessing output queue " + dest + ": " + MQUtilities.getExceptionMessage(e));
                throw e;
            }
        }
        return pq;
    }

    /**
     * Reports the open queue's name trimmed of surrounding blanks, falling back to the superclass
     * when no subscribe queue is open.
     */
    public Object getSubscribedDestination() {
        synchronized (this) {
            if (mqSubQueue != null) {
                return mqSubQueue.name.trim();
            }
        }
        return super.getSubscribedDestination();
    }

    /**
     * Same as above for the publish queue.
     */
    public Object getPublishDestination() {
        synchronized (this) {
            if (mqPubQueue != null) {
                return mqPubQueue.name.trim();
            }
        }
        return super.getPublishDestination();
    }

    protected synchronized MQQueue getSubscribeQueue() throws Exception {
        return getSubscribeQueue(false);
    }

    /**
     * Returns the already open queue on repeated calls; otherwise it reuses a shared queue or
     * opens a temporary or named one.
     */
    protected synchronized MQQueue getSubscribeQueue(boolean force) throws Exception {
        // a publisher never opens a subscribe queue
        if (PUBLISHER)
            return null;

        IBMMQStep mqStep = null;
        if (n instanceof IBMMQStep) {
            mqStep = (IBMMQStep) n;
        }

        // Checked before any option or key work, so a second call never opens another queue.
        if (mqSubQueue != null) {
            return mqSubQueue;
        }

        MQQueue rq = null;
        int openOptions = -1;

        // Options supplied by an IBMMQStep replace the defaults entirely, including the browse
        // choice.
        if (mqStep != null && mqStep.isAltMQSubscribeQueueOpenOptionsSet()) {
            openOptions = mqStep.getSubscribeQueueOpenOptions();
        } else {
            if (!useNonDestructiveGets) {
                openOptions = 1; // MQOO_INPUT_AS_Q_DEF
            } else {
                openOptions = 12; // MQOO_BROWSE | MQOO_INPUT_EXCLUSIVE
            }
        }

        // The sharing key for a temporary queue is built from the model queue name, not from the
        // generated name, so engines with the same model share one dynamic queue.
        if (n.isUseTempEnabled()) {

            String queueModel = ts.parseInState(n.getMqTempQueueModel());
            // is the Q shared?
            if (n.isKeepRef(null)) {
                String qKey = getSubQueueKey(queueModel, null);
                NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(qKey);
                if (nssw != null) {
                    rq = (MQQueue) nssw.getObject();
                    sharedQueueList.add(rq);
                }
            }

            if (rq == null) {

                if (StrUtil.isEmpty(queueModel)) {
                    cat.warn("Queue Model is empty, creating a temp queue will probably result in an error");
                }

                String dest = ts.parseInState(n.getSubscribeDestination());

                // The subscribe destination, when set, becomes the dynamic name pattern; otherwise
                // "lisatempq*" is used, and the trailing asterisk lets the queue manager complete
                // a unique name.
                String tempQName = "lisatempq*";
                if (!StrUtil.isEmpty(dest))
                    tempQName = dest;

                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Creating temporary queue " + tempQName + " with model " + queueModel);
                MQQueue tQueue = null;
                try {
                    // MQOO_INPUT_AS_Q_DEF | MQOO_OUTPUT | MQOO_INQUIRE
                    tQueue = qMan.accessQueue(queueModel, 49, ts.parseInState(n.getMqQManager()), tempQName, null);
                    if (log.isDebugEnabled()) {
                        if (tQueue != null) {
                            log.debug("Instance " + instanceName + ": Created a temp/dynamic Queue.  NAME: " + tQueue.name);
                        } else {
                            log.debug("Instance " + instanceName + ": Attempted a create of a temp/dynamic Queue.  Got a null.");
                        }
                    }
                    // a permanent dynamic queue is deleted and purged when it is closed
                    if (tQueue != null && tQueue.getDefinitionType() == 2) {
                        // Only permanent dynamic queues need this; the definition type is checked
                        // after the open.
                        tQueue.closeOptions |= 2;
                    }
                } catch (MQException e) {
                    if (log.isDebugEnabled())
                        log.debug("Instance " + instanceName + ": Error creating temporary queue " + tempQName + ": " + MQUtilities.getExceptionMessage(e));
                    throw e;
                }

                rq = tQueue;
                if (n.isKeepRef(null)) {
                    String qKey = getSubQueueKey(queueModel, null);
                    NotSerializableStateWrapper nssw = new NotSerializableStateWrapper(rq);
                    ts.setStateObject(qKey, nssw);
                    sharedQueueList.add(rq);
                }

            }

            // Recorded as the temporary destination, which sendReceive falls back on for the
            // reply-to name when no subscribe queue is held.
            setTemporaryDestination(rq);
        } else {
            // Named queue branch: the key uses the parsed subscribe destination with a null
            // override.
            String dest = ts.parseInState(n.getSubscribeDestination());

            // is the Q shared?
            if (n.isKeepRef(null)) {
                String qKey = getSubQueueKey(dest, null);
                NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(qKey);
                if (nssw != null) {
                    rq = (MQQueue) nssw.getObject();
                    sharedQueueList.add(rq);
                }
            }

            if (rq == null) {
                if (log.isDebugEnabled())
                    log.debug("MQ-JAVA/BINDINGS Subscribe " + instanceName + " dest name: " + dest);
                // Created without an override queue manager, unlike the publish side.
                if (n.isMqCreateSubscribeDestination()) {
                    String copyFrom = ts.parseInState(n.getMqCopyFromSubscribeDestination());
                    createQueue(qMan, dest, copyFrom, null);
                }
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Accessing input queue " + dest + " with options " + openOptions);
                try {
                    // The openOptions chosen above apply here: the step's alternates,
                    // input-as-defined, or browse with exclusive input.
                    rq = qMan.accessQueue(dest, openOptions);
                    if (log.isDebugEnabled())
                        log.debug("Instance " + instanceName + ": Successfully accessed input queue " + dest);
                } catch (MQException e) {
                    if (log.isDebugEnabled())
                        log.debug("Instance " + instanceName + ": Error accessing input queue " + dest + ": " + MQUtilities.getExceptionMessage(e));
                    throw e;
                }
                if (n.isKeepRef(null)) {
                    String qKey = getSubQueueKey(dest, null);
                    NotSerializableStateWrapper nssw = new NotSerializableStateWrapper(rq);
                    ts.setStateObject(qKey, nssw);
                    sharedQueueList.add(rq);
                }
            }
        }

        return rq;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = "NP",
            justification = "Findbugs is wrong, m can't be null for the call to addExtendedMessageProperties()")
    protected synchronized MQMessage makeMQMessage() throws Exception {
        if (!n.isPublishEnabled())
            return null;
        MQMessage m = null;
        Object payload = null;
        if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_EMPTY)) {
            m = new MQMessage();
        } else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_OBJECT) || n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MESSAGE)) {
            // For object and message types, the message setting is used as a state key, and a
            // missing object stops the test with an error.
            Object o = ts.getStateObject(n.getMessage());
            if (o == null) {
                throw new TestRunException(ModuleLegacy.resources.get("jms.engine.null.send.error"), null);
            }
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", new String[] {n.getName()}), o.toString());

            if (o instanceof DynObject) {
                // A DynObject is unwrapped first so the type checks below see its value.
                o = ((DynObject) o).getValue();
            }
            // A ready MQMessage, or one from a callback, already carries its context fields, so
            // the context flags are derived from them; for example a non-empty putApplicationName
            // turns all-context on.
            if (o instanceof MQMessage || o instanceof MakeMqMessageCallBack) {
                if (o instanceof MQMessage) {
                    m = (MQMessage) o;
                } else {
                    m = ((MakeMqMessageCallBack) o).makeMessage(ts);
                }
                mqMessageContextSet = !StrUtil.isEmpty(m.applicationOriginData) ||
                                      !StrUtil.isEmpty(m.putApplicationName) ||
                                      m.putApplicationType != 0 ||
                                      m.putDateTime != null;

                // An accounting token of all zero bytes counts as empty through isEmpty.
                mqMessageIdContextSet = !StrUtil.isEmpty(m.applicationIdData) ||
                                        !StrUtil.isEmpty(m.userId) ||
                                        !isEmpty(m.accountingToken);
            } else if (o instanceof Serializable) {
                m = new MQMessage();
                payload = o;
            } else {
                throw new TestRunException(ModuleLegacy.resources.get("jms.engine.msg.payload.not.ser.error"), null);
            }
        } else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_TEXT)) {
            String sendMe = ts.parseInState(n.getMessage());
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", new String[] {n.getName()}), sendMe);
            m = new MQMessage();
            // The string format name is padded to eight characters.
            m.format = "MQSTR   ";
            payload = sendMe;
        } else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_BYTES)) {
            Object o = ts.getStateObject(n.getMessage());
            if (o == null) {
                throw new TestRunException(ModuleLegacy.resources.get("jms.engine.null.send.error"), null);
            }

            byte[] bytes;
            // try to turn a byte[] from the message property into payload;
            // otherwise use the object as a string and get it's bytes
            // we don't want to use Object.toString() since that would
            // out in a lot of hex that isn't helpful
            if (o instanceof byte[]) {
                // A byte[] is written as is; anything else is converted through
                // toString().getBytes() with the platform default charset.
                bytes = (byte[]) o;
            } else {
                log.warn("Bytes message type selected but payload was not a byte array, it was a " + o.getClass());
                bytes = o.toString().getBytes();
            }

            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", new String[] {n.getName()}),
                    ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.31", new Object[] {Integer.valueOf(bytes.length)}));

            m = new MQMessage();
            m.write(bytes);
        }

        // IDs from state are applied first so that explicit extended properties, applied next,
        // overwrite them.
        addMQCorrelationID(m);
        addMQMessageID(m);
        addMQGroupID(m);
        // after the IDs so that explicit extended properties take precedence
        addExtendedMessageProperties(m);

        // The payload is written only after addExtendedMessageProperties, so characterSet,
        // including the default CCSID, is already set when writeString or writeObject runs.
        if (payload != null) {
            if (JMSNode.MESSAGE_TYPE_TEXT.equals(n.getMsgType())) {
                m.writeString(payload.toString());
            } else {
                m.writeObject(payload);
            }
        }

        // Reply-to fields are set only when enabled and non-empty; sendReceive may later overwrite
        // the queue name with the temporary queue's name.
        if (n.isReplyToEnabled()) {
            String replyToQMgr = ts.parseInState(n.getMqReplyToQueueManagerName());
            if (!StrUtil.isEmpty(replyToQMgr)) {
                m.replyToQueueManagerName = replyToQMgr;
            }
            String replyToQ = ts.parseInState(n.getReplyToName());
            if (!StrUtil.isEmpty(replyToQ)) {
                m.replyToQueueName = replyToQ;
            }
        }
        return m;
    }

    /**
     * True for null or an array whose bytes are all zero; OR-ing the bytes makes any non-zero byte
     * leave b non-zero, e.g. {0,0,5} gives b = 5 and returns false.
     */
    private static boolean isEmpty(byte[] bytes) {
        if (bytes == null) {
            return true;
        }
        int b = 0;
        for (int i = 0, j = bytes.length; i < j; i++) {
            b |= bytes[i];
        }
        return b == 0;
    }

    /**
     * Applies the publish-side extended properties to a message.
     */
    protected synchronized void addExtendedMessageProperties(MQMessage m) {
        addExtendedMessageProperties(m, n.getMqExtMsgProperties());
    }

    /**
     * Applies the subscribe-side extended properties to a get template.
     */
    protected synchronized void addExtendedSubscribeMessageProperties(MQMessage m) {
        addExtendedMessageProperties(m, n.getMqSubscribeExtMsgProperties());
    }

    /**
     * Sets MQMessage fields from the key/value list. Numeric fields go through Integer.parseInt of
     * the parsed value, and a failure on one key only raises a test warning and moves on.
     * Context-related keys also set the context flags that later decide open and put options.
     */
    private synchronized void addExtendedMessageProperties(MQMessage m, ParameterList pl) {
        if (pl == null) {
            // just let us charSet fallback
        } else {
            if (pl.size() > 0) {
                Parameter p = null;
                for (int i = 0; i < pl.size(); i++) {
                    p = pl.get(i);
                    String key = p.getKey();
                    String val = p.getValue();
                    if (StrUtil.isEmpty(val) || val.equals(defSet))
                        continue;
                    try {
                        if (key.equals("messageId")) {
                            // Message and group IDs use 24 directly; correlation ID and accounting
                            // token use the constants.
                            m.messageId = getByteMessageParameter(val, "message", 24);
                        } else if (key.equals("correlationId")) {
                            m.correlationId = getByteMessageParameter(val, "correlation", MQ_CORRELATION_ID_MAX_BYTES);
                        } else if (key.equals("groupId")) {
                            m.groupId = getByteMessageParameter(val, "group", 24);
                        } else if (key.equals("applicationIdData")) {
                            m.applicationIdData = ts.parseInState(val);
                            mqMessageIdContextSet = true;
                        } else if (key.equals("applicationOriginData")) {
                            m.applicationOriginData = ts.parseInState(val);
                            mqMessageContextSet = true;
                        } else if (key.equals("backoutCount")) {
                            // documentation says ignored by WebSphere MQ - just log it here as well
                            cat.warn("Attempting to set Backout count on MQ message.  This will most likely be ignored by MQ.");
                            m.backoutCount = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("characterSet")) {
                            // For example "1208" gives characterSet 1208, which also stops the
                            // default CCSID being applied below.
                            m.characterSet = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("encoding")) {
                            m.encoding = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("expiry")) {
                            m.expiry = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("feedback")) {
                            m.feedback = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("format")) {
                            m.format = ts.parseInState(val);
                        } else if (key.equals("messageFlags")) {
                            m.messageFlags = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("messageSequenceNumber")) {
                            m.messageSequenceNumber = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("messageType")) {
                            m.messageType = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("offset")) {
                            m.offset = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("originalLength")) {
                            m.originalLength = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("persistence")) {
                            m.persistence = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("priority")) {
                            m.priority = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("putApplicationName")) {
                            m.putApplicationName = ts.parseInState(val);
                            mqMessageContextSet = true;
                        } else if (key.equals("putApplicationType")) {
                            m.putApplicationType = Integer.parseInt(ts.parseInState(val));
                            mqMessageContextSet = true;
                        } else if (key.equals("report")) {
                            m.report = Integer.parseInt(ts.parseInState(val));
                        } else if (key.equals("userId")) {
                            m.userId = ts.parseInState(val);
                            mqMessageIdContextSet = true;
                        } else if (key.equals("accountingToken")) {
                            // Byte fields go through getByteMessageParameter, so they accept hex,
                            // plain text or a byte[] from state.
                            m.accountingToken = getByteMessageParameter(val, "accounting token", MQ_ACCOUNTINGTOKEN_ID_MAX_BYTES);
                            mqMessageIdContextSet = true;
                        } else if (key.equals("putDateTime")) {
                            // Only a "{{key}}" value is accepted here; plain text throws, and that
                            // throw is caught and turned into a warning.
                            m.putDateTime = getGregorianCalendarMessageParameter(val);
                            mqMessageContextSet = true;
                        }
                        // unrecognized keys are ignored
                    } catch (Throwable t) {
                        // just warn with the exception and continue
                        ts.warn(ts.getCurrentNode().getName(), "Failed to add Extended MQ message property [" + key + "]", t);
                    }
                }
            }
        }
        // set the default CCSID when it was not set explicitly; done outside the
        // properties loop so it also applies when there are no extended properties
        if (m.characterSet == 0) {
            // Applied whether or not a list exists, so every message built here ends with a
            // non-zero character set unless DEFAULT_MESSAGE_CCSID is "0".
            m.characterSet = Integer.parseInt(DEFAULT_MESSAGE_CCSID);
        }
    }

    /**
     * Turns a value into ID bytes. For "{{key}}", a byte[] in state is used as is, a missing
     * object gives a zero-filled array of maxSize (e.g. 24 zero bytes for a message ID), and any
     * other object's toString is converted below. Plain text is hex-decoded when MQ_ID_IS_HEX is
     * set and otherwise taken as getBytes.
     */
    private byte[] getByteMessageParameter(String val, String name, int maxSize) throws LisaException {
        if (val == null)
            return null;

        byte[] bytes = null;
        if (val.startsWith("{{") && val.endsWith("}}")) {
            Object object = ts.getStateObject(val.substring(2, val.length() - 2));
            if (object instanceof byte[]) {
                bytes = (byte[]) object;
            } else if (object == null) {
                bytes = new byte[maxSize];
            } else{
                val = object.toString();
            }
        }

        if (bytes == null) {
            bytes = MQUtilities.MQ_ID_IS_HEX ? BinaryUtil.fromHex(val) : val.getBytes();
        }

        // Oversized IDs only warn; the array is returned at its full length.
        if (bytes.length > maxSize)
            ts.warn("The MQ " + name + " id is being set to " + bytes.length + " bytes. "
                    + "The maximum " + name + " id size imposed by IBM is " + maxSize + " bytes. "
                    + "The " + name + " id will be truncated and your test may not work as expected.");

        return bytes;
    }

    /**
     * Accepts a GregorianCalendar or a Date from state, converting the Date; a missing object
     * gives null, and any other type or a non-braced value throws LisaException.
     */
    private GregorianCalendar getGregorianCalendarMessageParameter(String val) throws LisaException {
        if (val.startsWith("{{") && val.endsWith("}}")) {
            Object object = ts.getStateObject(val.substring(2, val.length() - 2));
            if (object instanceof GregorianCalendar) {
                return (GregorianCalendar) object;
            } else if (object instanceof java.util.Date) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime((java.util.Date) object);
                return gc;
            } else if (object == null) {
                return null;
            } else {
                throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.36",
                        new Object[] {object.getClass()}), null);
            }
        } else {
            throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.37"), null);
        }
    }

    /**
     * Puts the prepared message, then receives synchronously or starts an async listener, and
     * returns the received message or null. Any exception marks the engine dirty before being
     * rethrown.
     */
    public Object sendReceive() throws Exception {
        try {
            MQQueueManager qMan;
            MQQueue mqSubQueue;
            synchronized (this) {
                // Local copies let the blocking get below run outside the lock while close or
                // destroy may change the fields.
                qMan = this.qMan;
                mqSubQueue = this.mqSubQueue;
                if (mqPubQueue != null) {
                    // With temporary queues, the reply-to name is replaced with the open subscribe
                    // queue's name, or with the recorded temporary destination's name.
                    if (n.isUseTempEnabled()) {
                        if (mqSubQueue != null) {
                            mqSendMsg.replyToQueueName = mqSubQueue.name;
                        } else if (getTemporaryDestination() instanceof MQQueue) {
                            mqSendMsg.replyToQueueName = ((MQQueue) getTemporaryDestination()).name;
                        }
                    }

                    // A transaction is begun only for publish-with-transaction in bindings mode
                    // with syncpoint available; a failed begin just warns and the put goes ahead.
                    if (n.isPublishWithTrans() && isBindingsMode && isSyncpointEnabled(qMan)) {
                        try {
                            qMan.begin();
                        } catch (Exception e) {
                            log.warn(ModuleLegacy.resources.get("jms.engine.commit.publish.error"), e);
                        }
                    }

                    MQPutMessageOptions pmo = new MQPutMessageOptions();
                    // Put options mirror the open options: all-context wins over identity.
                    if (mqMessageContextSet) {
                        pmo.options |= 0x800; // MQPMO_SET_ALL_CONTEXT
                        if (cat.isDebugEnabled()) cat.debug("Setting all context in outgoing message");
                    } else if (mqMessageIdContextSet) {
                        pmo.options |= 0x400; // MQPMO_SET_IDENTITY_CONTEXT
                        if (cat.isDebugEnabled()) cat.debug("Setting identity context in outgoing message");
                    }
                    if (log.isDebugEnabled())
                        log.debug("Instance " + instanceName + ": Sending message to " + mqPubQueue.name);
                    try {
                        // if we use the message context option on a message when the queue does not allow context we get these error codes
                        mqPubQueue.put(mqSendMsg, pmo);
                        if (PATHFINDER_ENABLED) {
                            reportOnMessageSent();
                        }
                        if (log.isDebugEnabled())
                            log.debug("Instance " + instanceName + ": Successfully sent message to " + mqPubQueue.name + ", ID (hex): " + new String(Hex.encodeHex(mqSendMsg.messageId)));
                    } catch (MQException e) {
                        // If the put is refused with one of these reason codes while context was
                        // requested, it is retried once without both context bits; success clears
                        // the flags for later puts, and failure rethrows the first exception.
                        if ( (e.reasonCode == 2035 ||
                            e.reasonCode == 2095 || e.reasonCode == 2096 ||
                            e.reasonCode == 2046) && (mqMessageContextSet || mqMessageIdContextSet)) {
                            // retry the put without context data
                            pmo.options &= ~0x800;
                            pmo.options &= ~0x400;
                            try {
                                mqPubQueue.put(mqSendMsg, pmo);
                                mqMessageContextSet = false;
                                mqMessageIdContextSet = false;
                                if (PATHFINDER_ENABLED) {
                                    reportOnMessageSent();
                                }
                                log.warn("Not authorized to set context or identity context data on queue " + mqPubQueue.name + " (MQ 2035), "
                                        + "putting without those options.");
                            } catch (MQException e1) {
                                throw e;
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Instance " + instanceName + ": Error sending message to " + mqPubQueue.name + ": " + MQUtilities.getExceptionMessage(e));
                            throw e;
                        }
                    }
                    // Saved only after a successful put and before the commit.
                    savePublishedMessage(mqSendMsg);
                    if (n.isPublishWithTrans() && isBindingsMode && isSyncpointEnabled(qMan)) {
                        try {
                            qMan.commit();
                        } catch (Exception e) {
                            log.warn(ModuleLegacy.resources.get("jms.engine.commit.publish.error"), e);
                        }
                    }
                }
            }

            if (n.isSubscribeEnabled()) {
                // Receiving needs a subscribe queue, unless the step is an async receiver, which
                // builds its listener below.
                if (!PUBLISHER && (mqSubQueue != null || n.isAsyncReceiver())) {
                    MQUtilities.disableTimeoutErrorLogging();
                    IBMMQStep mqStep = null;
                    MQMessage msg;
                    MQGetMessageOptions gmo;
                    synchronized (this) {
                        int wait = n.getSubscribeWaitInt(ts);
                        if (log.isDebugEnabled())
                            log.debug("In wait for MQ-JAVA/BINDINGS " + instanceName + " response notification: wait [" + wait + "] ");
                        // Cleared so that a message from an earlier call is never returned by this
                        // one.
                        mqResponseMsg = null;
                        msg = new MQMessage();

                        // The template message gets the same IDs and subscribe extended
                        // properties, so the get matches on those values.
                        if (n.isMqUseCorreclationIDOnSubscribe()) {
                            addMQCorrelationID(msg);
                            addMQMessageID(msg);
                            addMQGroupID(msg);
                            addExtendedSubscribeMessageProperties(msg);
                        }

                        if (n instanceof IBMMQStep) {
                            mqStep = (IBMMQStep) n;
                        }

                        gmo = new MQGetMessageOptions();
                        gmo.options = 1; // MQGMO_WAIT
                        // Options from an IBMMQStep replace the defaults; the default is a waiting
                        // get, with browse-first added for non-destructive gets.
                        if (mqStep != null && mqStep.getSubscribeGetMessageOptions() != null) {
                            gmo = mqStep.getSubscribeGetMessageOptions();
                        } else {
                            gmo = new MQGetMessageOptions();
                            gmo.options = 1;
                            if (useNonDestructiveGets) {
                                gmo.options |= 0x10; // MQGMO_BROWSE_FIRST
                            }
                            gmo.waitInterval = wait * 1000;
                        }

                        //set this even the General Parameters are set with a MessageGetOptions
                        //this make it a reasonable default
                        if (useNonDestructiveGets) {
                            gmo.options |= 0x10;
                        }
                        // The wait is in seconds and MQ takes milliseconds, so a wait of 5 becomes
                        // 5000.
                        gmo.waitInterval = wait * 1000;
                    }

                    if (!n.isAsyncReceiver()) {
                        synchronized (this) {
                            // The syncpoint bit is added only to default options; options supplied
                            // by a step are left as given, although begin is still called.
                            if (n.isSubscribeWithTrans() && isBindingsMode && isSyncpointEnabled(qMan)) {
                                try {
                                    if (mqStep == null || mqStep.getSubscribeGetMessageOptions() == null) {
                                        gmo.options |= 2; // MQGMO_SYNCPOINT
                                    }
                                    qMan.begin();
                                } catch (Exception e) {
                                    log.warn(ModuleLegacy.resources.get("jms.engine.commit.subscribe.error"), e);
                                }
                            }
                        }
                        try {
                            if (log.isDebugEnabled())
                                log.debug("Instance " + instanceName + ": Waiting for message from " + mqSubQueue.name);
                            // The blocking get runs without the instance lock, on the local queue
                            // copy.
                            mqSubQueue.get(msg, gmo);
                            if (PATHFINDER_ENABLED) {
                                reportOnMessageReceived(mqSubQueue, msg);
                            }
                            if (log.isDebugEnabled())
                                log.debug("Instance " + instanceName + ": Successfully received message from " + mqSubQueue.name + ", ID: " + new String(Hex.encodeHex(msg.messageId)));
                        } catch (MQException mqEx) {
                            // 2033: no message available
                            if (mqEx.reasonCode == 2033) {
                                msg = null;
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Instance " + instanceName + ": Error sending message to " + mqSubQueue.name + ": " + MQUtilities.getExceptionMessage(mqEx));
                                throw mqEx;
                            }
                        } catch (Exception ex) {
                            throw ex;
                        }
                        synchronized (this) {
                            mqResponseMsg = msg;
                            if (log.isDebugEnabled()) {
                                log.debug(instanceName + " > receive returned: ");
                                log.debug(mqResponseMsg);
                            }
                            // The received message, possibly null, is saved and then the
                            // transaction is committed under the same conditions as the begin.
                            saveReceivedMessage(mqResponseMsg);
                            if (n.isSubscribeWithTrans() && isBindingsMode && isSyncpointEnabled(qMan)) {
                                try {
                                    qMan.commit();
                                } catch (Exception e) {
                                    log.warn(ModuleLegacy.resources.get("jms.engine.commit.subscribe.error"), e);
                                }
                            }
                        }
                    } else {
                        synchronized (this) {
                            AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
                            // The wrapper comes from the control object for the step's async
                            // property key, and this engine is registered with it.
                            asyncMQQueueWR = aqc.instanceAsyncMQQueueWrapper(n.getAsyncPropKey(), ts, this);
                            setAsyncQueueWR(asyncMQQueueWR);
                            if (mqStep == null || mqStep.getSubscribeGetMessageOptions() == null) {
                                if (useNonDestructiveGets) {
                                    gmo.options |= 0x10;
                                }
                            }

                            // A new listener and thread start only when none exists or the
                            // previous one has stopped, so repeated calls keep a single running
                            // listener.
                            if (asyncMQQueueListener == null || asyncMQQueueListener.isStopped()) {
                                asyncMQQueueListener = new AsyncMQQueueListener(gmo, this, asyncMQQueueWR, isVSE(ts));

                                // The thread is named after the parsed subscribe destination for
                                // identification.
                                asyncListenerThread = new Thread(asyncMQQueueListener, "MQ Listener for " + ts.parseInState(n.getSubscribeDestination()));
                                asyncListenerThread.start();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                // Marked under the lock so other threads see the flag before the exception
                // propagates.
                dirtyEngine = true;
            }
            throw e;
        }
        synchronized (this) {
            // In async mode this is the null set earlier, since results arrive through the
            // listener.
            return mqResponseMsg;
        }
    }

    /**
     * Reads a state flag, defaulting to false, that gates every put and get report.
     */
    private boolean isPFDataFromVSCompanionEnabled() {
        return ts.getStateBoolean("pathfinder.vs.companion.enabled", false);
    }

    /**
     * Decides whether a reported call is the response leg. On a node that both publishes and
     * subscribes, a put is the request and a get the response; otherwise a virtual service treats
     * its put as the response, and anything else treats its get as the response.
     */
    private boolean isResponse(boolean isSend) {
        if (n.isSubscribeEnabled() && n.isPublishEnabled()) {
            // The node is suscribed to a publisher-thread
            return !isSend;
        } else {
            if (isVSE(ts)) {
                return isSend;
            } else {
                return !isSend;
            }
        }
    }

    /**
     * Reports a received message only when the companion flag is on: the message is wrapped,
     * connection details are filled in, its properties are copied into state under
     * "message.props", and it is sent with the parent ID and time captured in prepare.
     */
    public void reportOnMessageReceived(MQQueue mqQueue, MQMessage msg) throws Exception {
        if (isPFDataFromVSCompanionEnabled()) {
            com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage msgWrapper =
                    new com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage(msg);
            fulfillMqConnectionParams(ts, n, mqQueue, "get", msgWrapper);
            MQUtilities.setMsgProperties2TestExec("message.props", ts, msg);
            AgentClient.getInstance().getTransactionClient().afterMqMethodCall(msgWrapper, isVSE(ts), isResponse(false), pfParentId, pfParentTime);
        }
    }

    /**
     * Same as the receive report but for the message just put on the publish queue.
     */
    private void reportOnMessageSent() throws Exception {
        if (isPFDataFromVSCompanionEnabled()) {
            com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage msgWrapper =
                    new com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage(mqSendMsg);
            fulfillMqConnectionParams(ts, n, mqPubQueue, "put", msgWrapper);
            MQUtilities.setMsgProperties2TestExec("message.props", ts, mqSendMsg);
            AgentClient.getInstance().getTransactionClient().afterMqMethodCall(msgWrapper, isVSE(ts), isResponse(true), pfParentId, pfParentTime);
        }
    }

    /**
     * Fills the wrapper's connection fields from the step's parsed settings, with empty strings
     * turned into null by stringOrNullIfEmpty. The transport is always reported as "MQSeries
     * Client", even in bindings mode.
     */
    private void fulfillMqConnectionParams(
            TestExec ts,
            JMSNode n,
            MQQueue mqQueue,
            String method, com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage msgWrapper) {

        msgWrapper.queueName = mqQueue.name;
        msgWrapper.method = method;
        msgWrapper.queueManagerName = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqQManager()));
        msgWrapper.remoteHost = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqHost()));
        msgWrapper.remotePort = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqPort()));
        msgWrapper.channel = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqChannel()));
        msgWrapper.username = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getUser()));
        msgWrapper.password = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getPassword()));
        msgWrapper.transport = "MQSeries Client";
        String ccsid = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqCCID()));
        // A missing or non-numeric CCSID makes parseInt throw, and the wrapper gets 0.
        try {
            msgWrapper.ccsid = Integer.parseInt(ccsid);
        } catch (Exception e) {
            // not a number
            msgWrapper.ccsid = 0;
        }
        msgWrapper.sendExit = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqSendExit()));
        msgWrapper.receiveExit = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqReceiveExit()));
        msgWrapper.securityExit = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqSecurityExit()));
        msgWrapper.overrideQueueManagerName = StringUtils.stringOrNullIfEmpty(ts.parseInState(n.getMqOverrideQMan()));
    }


    /**
     * True only when the availability query returns 1; any exception counts as unavailable and is
     * logged only when debug is on.
     */
    synchronized boolean isSyncpointEnabled(MQQueueManager qm) {
        boolean out = false;
        try {
            int rez = qm.getSyncpointAvailability();
            if (rez == 1) // syncpoint available
                out = true;
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.error("Exception while checking MQ syncpoint availability", e);
        }
        if (log.isDebugEnabled())
            log.debug("MQ Syncpoint status is: " + out);

        return out;
    }

    @Override
    public synchronized void close() throws Exception {
        if (log.isDebugEnabled())
            log.debug("MQ-JAVA/BINDINGS - ENGINE - CLOSE CALLED...");
        Throwable lastT = null;
        try {
            if (mqPubQueue != null && !n.isKeepRef(null)) {
                mqPubQueue.close();

                if (n.isMqCreatePublishDestination()) {
                    deleteQueue(qMan, ts.parseInState(n.getPublishDestination()), ts.parseInState(n.getMqOverrideQMan()));
                }
            }
        } catch (Throwable t) {
            lastT = t;
            if (log.isDebugEnabled()) {
                log.error(t);
            }
        }
        try {
            if (mqSubQueue != null && !n.isAsyncReceiver() && !n.isKeepRef(null)) {
                mqSubQueue.close();
                // Deletion uses the parsed subscribe destination together with the override queue
                // manager.
                if (n.isMqCreateSubscribeDestination()) {
                    deleteQueue(qMan, ts.parseInState(n.getSubscribeDestination()), ts.parseInState(n.getMqOverrideQMan()));
                }
            }
        } catch (Throwable t) {
            lastT = t;
            if (log.isDebugEnabled()) {
                log.error(t);
            }
        }
        try {
            if (qMan != null && !n.isAsyncReceiver() && !n.isKeepRef(null)) {
                // Disconnect runs before close, and the field is cleared only when both succeed.
                qMan.disconnect();
                qMan.close();
                qMan = null;
            }
        } catch (Throwable t) {
            lastT = t;
            if (log.isDebugEnabled()) {
                log.error(t);
            }
        }
        // If several steps failed, only the last throwable is rethrown, wrapped in a plain
        // Exception.
        if (lastT != null) {
            throw new Exception(lastT);
        }

    }

    /**
     * Passes straight through to the step setting.
     */
    protected synchronized boolean isMqUseCorreclationIDOnSubscribe() {
        return n.isMqUseCorreclationIDOnSubscribe();
    }

    /**
     * Sets the correlation ID from state and reports whether it did. A byte[] under the raw key is
     * used first; otherwise the braced key is parsed, and a result equal to the key itself means
     * nothing was set.
     */
    protected synchronized boolean addMQCorrelationID(MQMessage m) {
        Object byteProp = ts.getStateObject(MQ_CORRELATIONID_BYTE_SESS_KEY);
        boolean doStringForm = true;
        boolean didAddCorrelationId = false;

        if (byteProp != null) {
            if (byteProp instanceof byte[]) {
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Setting correlation ID to (hex): " + new String(Hex.encodeHex((byte[])byteProp)));

                m.correlationId = (byte[]) byteProp;
                didAddCorrelationId = true;
                doStringForm = false;
            } else {
                ts.warn("Set MQ CorrelationID", "There was an object for the bytes setting, but it was not a byte[] so it has been ignored. ");
            }
        }
        if (doStringForm) {
            String prop = ts.parseInState(MQ_CORRELATIONID_SESS_KEY);
            if (!StrUtil.isEmpty(prop) && !prop.equals(MQ_CORRELATIONID_SESS_KEY)) {
                if (log.isDebugEnabled()) {
                    log.debug("Instance " + instanceName + ": Setting correlation ID to: " + prop);
                }
                try {
                    // Hex-decoded when MQ_ID_IS_HEX is set, otherwise raw getBytes; a decoding
                    // error is logged and leaves the correlation ID unchanged.
                    byte[] bytes = MQUtilities.MQ_ID_IS_HEX ? BinaryUtil.fromHex(prop) : prop.getBytes();
                    if (bytes.length > MQ_CORRELATION_ID_MAX_BYTES) {
                        ts.warn("Set MQ CorrelationID", "The MQ correlation-id is being set to '" + prop + "' (" + bytes.length + " bytes). "
                                + "The maximum correlation id size imposed by IBM is " + MQ_CORRELATION_ID_MAX_BYTES + " bytes. "
                                + "The correlation-id will be truncated and your test may not work as expected. "
                                + "Consider shortening your correlation-id");
                    }

                    m.correlationId = bytes;
                    didAddCorrelationId = true;
                } catch (Exception e) {
                    cat.error(ModuleLegacy.resources.get("jms.engine.set.corid.error"), e);
                }
            }
        }

        return didAddCorrelationId;
    }

    /**
     * Same byte-first, string-second order as the correlation ID, except the string form always
     * uses getBytes with no hex decoding and no size warning.
     */
    protected synchronized void addMQMessageID(MQMessage m) {
        Object byteProp = ts.getStateObject(MQ_MESSAGE_BYTES_KEY);
        boolean doStringForm = true;
        if (byteProp != null) {
            if (byteProp instanceof byte[]) {
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Setting message ID to (hex): " + new String(Hex.encodeHex((byte[])byteProp)));

                m.messageId = (byte[]) byteProp;
                doStringForm = false;
            } else {
                ts.warn("Set MQ messageID", "There was an object for the bytes setting, but it was not a byte[] so it has been ignored. ");
            }
        }
        if (doStringForm) {
            String prop = ts.parseInState(MQ_MESSAGE_KEY);
            if (!StrUtil.isEmpty(prop)) {
                // An unresolved braced key comes back as the key text itself, which means no
                // message ID was set.
                if (prop.equals(MQ_MESSAGE_KEY)) {
                    return;
                }
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Setting message ID to: " + prop);
                try {
                    m.messageId = prop.getBytes();
                } catch (Exception e) {
                    cat.error(ModuleLegacy.resources.get("jms.engine.set.msgid.error"), e);
                }
            }
        }
    }

    /**
     * Mirrors addMQMessageID for the group ID: byte[] first, then the parsed string taken as raw
     * bytes.
     */
    protected synchronized void addMQGroupID(MQMessage m) {

        Object byteProp = ts.getStateObject(MQ_GROUP_BYTES_KEY);
        boolean doStringForm = true;
        if (byteProp != null) {
            if (byteProp instanceof byte[]) {
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Setting group ID to (hex): " + new String(Hex.encodeHex((byte[])byteProp)));

                m.groupId = (byte[]) byteProp;
                doStringForm = false;
            } else {
                ts.warn("Set MQ groupID", "There was an object for the bytes setting, but it was not a byte[] so it has been ignored. ");
            }
        }
        if (doStringForm) {
            String prop = ts.parseInState(MQ_GROUP_KEY);
            if (!StrUtil.isEmpty(prop)) {
                if (prop.equals(MQ_GROUP_KEY)) {
                    return;
                }
                if (log.isDebugEnabled())
                    log.debug("Instance " + instanceName + ": Setting group ID to: " + prop);
                try {
                    m.groupId = prop.getBytes();
                } catch (Exception e) {
                    cat.error(ModuleLegacy.resources.get("jms.engine.set.msgid.error"), e);
                }
            }
        }

    }


    /**
     * Stops the async listener and waits up to 30 seconds for its thread, skipping the wait when
     * destroy runs on that thread itself, since a thread joining itself would just sit out the
     * timeout. A connection that isn't shared is then disconnected.
     */
    public synchronized void destroy() throws Exception {
        if (log.isDebugEnabled())
            log.debug("MQ-JAVA/BINDINGS - ENGINE - DESTROY CALLED...");
        if (asyncMQQueueListener != null) {
            asyncMQQueueListener.stopWatching();
            String name = n.isUseTempEnabled() ? "temporary queue" : ts.parseInState(n.getSubscribeDestination());
            if (asyncListenerThread != null && asyncListenerThread != Thread.currentThread()) {
                log.info("Waiting for async listener thread on " + name + " to exit");
                asyncListenerThread.join(1000*30);    // 30 seconds
                if (asyncListenerThread.isAlive())
                    log.info("Async listener thread  on " + name + " did not exit in 30 seconds.");
            }
            if (n.isMqCreateSubscribeDestination()) {
                deleteQueue(qMan, name, null);
            }
        }
        if (qMan != null && !n.isKeepRef(null)) {
            qMan.disconnect();
            qMan = null;
        }
    }

    /**
     * Closes and removes the shared queues and queue manager stored in state. It rebuilds the same
     * keys that getPublishQueue, getSubscribeQueue and commonPrepare used, so an entry is only
     * found if the destination settings resolve to the same values now.
     */
    public void clearSessionState() {
        String pqKey = getPubQueueKey(ts.parseInState(n.getPublishDestination()), ts.parseInState(n.getMqOverrideQMan()));
        NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(pqKey);
        MQQueueManager qMan;
        synchronized (this) {
            qMan = this.qMan;
        }
        if (nssw != null) {
            MQQueue pq = (MQQueue) nssw.getObject();
            try {
                pq.close();
            } catch (MQException e) {
                cat.debug("Exception closing Queue (" + pqKey + ")", e);
            }
            ts.removeState(pqKey);
            if (n.isMqCreatePublishDestination()) {
                deleteQueue(qMan, ts.parseInState(n.getPublishDestination()), ts.parseInState(n.getMqOverrideQMan()));
            }
        }

        // Temporary queues were stored under the model name, so the same choice is made here to
        // rebuild the key.
        String subDest = n.isUseTempEnabled() ? ts.parseInState(n.getMqTempQueueModel()) : ts.parseInState(n.getSubscribeDestination());
        String rqKey = getSubQueueKey(subDest, null);
        nssw = (NotSerializableStateWrapper) ts.getStateObject(rqKey);

        if (nssw != null) {
            MQQueue rq = (MQQueue) nssw.getObject();
            try {
                rq.close();
            } catch (MQException e) {
                cat.debug("Exception closing Queue (" + rqKey + ")", e);
            }
            ts.removeState(rqKey);
            if (n.isMqCreateSubscribeDestination()) {
                deleteQueue(qMan, ts.parseInState(n.getSubscribeDestination()), null);
            }
        }

        // The shared queue manager is released last, after the queues opened on it.
        String qmKey = getQueueManagerKey();
        nssw = (NotSerializableStateWrapper) ts.getStateObject(qmKey);
        if (nssw != null) {
            MQQueueManager qm = (MQQueueManager) nssw.getObject();
            try {
                qm.disconnect();
                qm.close();
            } catch (MQException e) {
                cat.debug("Exception closing Queue Manager (" + qmKey + ")", e);
            }
            ts.removeState(qmKey);
        }
    }

    // closes every shared queue and queue manager this engine has picked up
    public synchronized void releaseAllSharedJMSObjects() {
        for (MQQueue q : sharedQueueList) {
            try {
                q.close();
            } catch (MQException e) {
                cat.debug("Exception closing Queue", e);
            }
        }
        for (MQQueueManager qm : sharedQueueManagerList) {
            try {
                qm.disconnect();
                qm.close();
            } catch (MQException e) {
                cat.debug("Exception closing Queue Manager", e);
            }
        }
        sharedQueueManagerList.clear();
        sharedQueueList.clear();
    }

    public synchronized AsyncQueueWrapper getAsyncQueueWR() {
        return asyncMQQueueWR;
    }

    public synchronized AsyncMQQueueListener getAsyncMQQueueListener() {
        return asyncMQQueueListener;
    }


    /**
     * Only an IBMMQStep can ask for a persistent queue behind the async wrapper; any other step
     * gets false.
     */
    public boolean usePersistentQueue4AsyncQWR() {
        IBMMQStep mqStep = null;
        if (n instanceof IBMMQStep) {
            mqStep = (IBMMQStep) n;
            return mqStep.usePersistentQueue4AsyncQWR();
        } else {
            return false;
        }
    }

    /**
     * Creates a queue through a PCF agent, on the override queue manager when one is given. A
     * non-null copy source makes it copy that queue's definition instead of creating a new one;
     * the agent is always disconnected, and failures propagate as LisaException.
     */
    private static void createQueue(MQQueueManager qMan, String dest, String copyFrom, String overrideQM) throws LisaException {
        PCFMessageAgent agent = null;
        try {
            agent = getPcfAgent(qMan, overrideQM, dest);

            if (copyFrom != null) {
                if (log.isDebugEnabled())
                    log.debug("Creating queue " + dest + " by copying " + copyFrom);
                MQPCFAdminUtil.copyQueue(agent, copyFrom, dest);
            } else {
                if (log.isDebugEnabled())
                    log.debug("Creating new MQ queue " + dest);
                MQPCFAdminUtil.createQueue(agent, dest);
            }

            if (log.isDebugEnabled())
                log.debug("Successfully created queue " + dest);

        } finally {
            if (agent != null) {
                try {
                    agent.disconnect();
                } catch (MQException e) {
                    log.warn("Error disconnecting PCF agent: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Unlike createQueue, errors are only logged, so close, destroy and clearSessionState carry on
     * after a failed delete.
     */
    private static void deleteQueue(MQQueueManager qMan, String dest, String overrideQM) {
        PCFMessageAgent agent = null;
        try {
            agent = getPcfAgent(qMan, overrideQM, dest);
            log.debug("Deleting MQ queue " + dest);
            MQPCFAdminUtil.deleteQueue(agent, dest);
        } catch (LisaException e) {
            log.error("Error deleting queue " + dest + ": " + e.getMessage(), e);
        } finally {
            if (agent != null) {
                try {
                    agent.disconnect();
                } catch (MQException e) {
                    log.warn("Error disconnecting PCF agent: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Uses the three-argument agent form, with the destination, only when an override queue
     * manager is given.
     */
    private static PCFMessageAgent getPcfAgent(MQQueueManager qMan, String overrideQM, String dest) throws LisaException {
        PCFMessageAgent agent;
        if (!StrUtil.isEmpty(overrideQM)) {
            agent = MQPCFAdminUtil.createAgent(qMan, dest, overrideQM);
        } else {
            agent = MQPCFAdminUtil.createAgent(qMan);
        }
        return agent;
    }


    /**
     * Lets outside code change the identity-context flag; it takes effect at the next queue open
     * or put.
     */
    public synchronized void setMqMessageIdContext(boolean mqMessageIdContextSet) {
        this.mqMessageIdContextSet = mqMessageIdContextSet;
    }

    /**
     * Same for the all-context flag, which wins over identity when both are set.
     */
    public synchronized void setMqMessageContext(boolean mqMessageContextSet) {
        this.mqMessageContextSet = mqMessageContextSet;
    }

    public TestExec getTestExec() {
        return ts;
    }

    public JMSNode getJMSNode() {
        return n;
    }
}
