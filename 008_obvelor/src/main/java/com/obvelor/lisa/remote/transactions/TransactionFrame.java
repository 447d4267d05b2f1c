package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.assembly.TransactionAssemblerUtils;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.formatters.DefaultFormatter;
import com.obvelor.lisa.remote.transactions.formatters.IFormatter;
import com.obvelor.lisa.remote.transactions.interceptors.ThreadInterceptor;
import com.obvelor.lisa.remote.transactions.resolvers.InvocationResolver;
import com.obvelor.lisa.remote.transactions.serializers.TransactionFrameMarshaller;
import com.obvelor.lisa.remote.transactions.trackers.EJBInfo;
import com.obvelor.lisa.remote.transactions.trackers.IAccumulator;
import com.obvelor.lisa.remote.transactions.trackers.RMIInfo;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.utils.Complexity;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MegaClassLoader;
import com.obvelor.lisa.remote.utils.OQLUtils;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.remote.utils.ZipUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEFrameBuilder;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A transaction
 * 
 */
public class TransactionFrame implements Serializable, Cloneable {

    public final static String copyrightNotice = "Copyright 2012-2013 Example Vendor.  All rights reserved";

    private static final long serialVersionUID = 8242427568109115785L;

    /** matches all categories */
    public final static int CATEGORY_ALL = -1;
    /** default category if none is supplied */
    public final static int CATEGORY_DEFAULT = 0;
    /** category for threads */
    public final static int CATEGORY_THREAD = 5;
    /** category for throwables */
    public final static int CATEGORY_THROWABLE = 10;
    /** category for GUI */
    public final static int CATEGORY_GUI = 7;
    /** category for SWT GUI */
    public final static int CATEGORY_GUI_SWT = 9;
    /** category for logging */
    public final static int CATEGORY_LOGGING = 15;

    /** category for http servers */
    public final static int CATEGORY_WEB_HTTP = 20;
    /** category for https servers */
    public final static int CATEGORY_WEB_HTTPS = 21;
    /** category for http web services */
    public final static int CATEGORY_WS_HTTP = 22;
    /** category for https web services */
    public final static int CATEGORY_WS_HTTPS = 23;
    /** category for http rest services */
    public final static int CATEGORY_REST_HTTP = 24;

    /** category for generic rmi transactions */
    public final static int CATEGORY_RMI = 30;
    /** category for http rmi transactions */
    public final static int CATEGORY_RMI_HTTP = 31;
    /** category for ssl rmi transactions */
    public final static int CATEGORY_RMI_SSL = 32;
    /** category for ejb */
    public final static int CATEGORY_EJB = 40;
    /** category for jdbc connections */
    public final static int CATEGORY_JDBC = 50;
    /** category for jca connections */
    public final static int CATEGORY_JCA = 55;
    /** category for jms connections */
    public final static int CATEGORY_JMS = 60;
    /** category for mq connections */
    public final static int CATEGORY_MQ = 61;
    /** category for webmethods connections */
    public final static int CATEGORY_WM = 62;
    /** category for tibco */
    public final static int CATEGORY_TIBCO = 64;
    /** category for amx */
    public final static int CATEGORY_AMX = 70;
    /** category for generic frameworks */
    public final static int CATEGORY_FRAMEWORK = 80;
    /** category for client */
    public final static int CATEGORY_CLIENT = 90;
    /** category for CICS */
    public final static int CATEGORY_CICS = 100;
    /** category for WebSphere Portlet Server */
    public final static int CATEGORY_WPS = 120;
    /** category for sap */
    public final static int CATEGORY_SAP = 130;
    /** category for synthetic root */
    public final static int CATEGORY_SYNTHETIC_ROOT = 140;

    /** category for DN default */
    public final static int CATEGORY_DN_DEFAULT = 1000;
    /** category for DN remoting */
    public final static int CATEGORY_DN_REMOTING = 1010;
    /** category for DN sql */
    public final static int CATEGORY_DN_SQL = 1020;

    /** inserted into serialization of header map */
    public final static String FRAME_PREFIX = "lisaFrame";
    /** key for frame ID */
    public final static String FRAME_ID_KEY = FRAME_PREFIX + "ID";
    /** key for root ID */
    public final static String FRAME_ROOT_KEY = FRAME_PREFIX + "Root";
    /** remote IP */
    public final static String FRAME_REMOTE_IP_KEY = FRAME_PREFIX + "RemoteIP";
    /** session ID */
    public final static String FRAME_SESSION_ID_KEY = FRAME_PREFIX + "SessionId";
    /** key for baselining */
    public final static String FRAME_BASELINING = FRAME_PREFIX + "Baseline";

    /** Field name for agent id */
    public static final String FIELD_AGENT_ID = "AGENT_ID";
    /** Field name for class name */
    public static final String FIELD_CLASSNAME = "CLASSNAME";
    /** Field name for method */
    public static final String FIELD_METHOD = "METHOD";
    /** Field name for category */
    public static final String FIELD_CATEGORY = "CATEGORY";
    /** Field name for local IP */
    public static final String FIELD_LOCAL_IP = "LOCAL_IP";
    /** Field name for local port */
    public static final String FIELD_LOCAL_PORT = "LOCAL_PORT";
    /** Field name for remote IP */
    public static final String FIELD_REMOTE_IP = "REMOTE_IP";
    /** Field name for remote port */
    public static final String FIELD_REMOTE_PORT = "REMOTE_PORT";
    /** Field name for tcp pipe */
    public static final String FIELD_TCP_PIPE = "TCP_PIPE";
    /** Field name for tcp bytes */
    public static final String FIELD_TCP_BYTES = "TCP_BYTES";
    /** Field name for tcp payload */
    public static final String FIELD_TCP_PAYLOAD = "TCP_PAYLOAD";
    /** Field name for weak tcp payload */
    public static final String FIELD_TCP_PAYLOAD_WEAK = "TCP_PAYLOAD_WEAK";
    /** Field name for correlation ID */
    public static final String FIELD_CORRELATION_ID = "CORRELATION_ID";
    /** Field name for destination */
    public static final String FIELD_DESTINATION = "DESTINATION";
    /** bag key marking the root of a priming transaction */
    public static final String FIELD_PRIMING = "PRIMING";

    /** bag key marking the root of a transaction that should not be sent */
    public static final String FIELD_DO_NOT_SEND = "DO_NOT_SEND";

    /** base flag */
    public static final long FLAG_BASE = 0x00000001L;
    /** heavy frame */
    public static final long FLAG_HEAVYWEIGHT = 0x0001L;
    /** local root */
    public static final long FLAG_LOCAL_ROOT = 0x0002L;
    /** global root */
    public static final long FLAG_GLOBAL_ROOT = 0x0004L;
    /** pinned frame */
    public static final long FLAG_PIN = 0x0008L;
    /** archive flag */
    public static final long FLAG_ARCHIVE = 0x0010L;
    /** incoming */
    public static final long FLAG_INCOMING = 0x0020L;
    /** outgoing */
    public static final long FLAG_OUTGOING = 0x0040L;
    /** exit point */
    public static final long FLAG_EXIT_POINT = 0x0080L;
    /** instrumented */
    public static final long FLAG_INSTRUMENTED = 0x0100L;
    /** asynchronous */
    public static final long FLAG_ASYNCHRONOUS = 0x0200L;
    /** is this recording a VSE transaction frame */
    public static final long FLAG_VSE_RECORD = 0x0400L;
    /** is this playing back a VSE transaction frame */
    public static final long FLAG_VSE_PLAYBACK = 0x0800L;
    /** incomplete */
    public static final long FLAG_INCOMPLETE = 0x1000L;
    /** marker for forwarded transaction */
    public static final long FLAG_FORWARDED = 0x2000L;
    /** always wait */
    public static final long FLAG_ALWAYS_WAIT = 0x4000L;
    /** does this frame support byref arguments? */
    public static final long FLAG_BYREF_ARGS = 0x8000L;
    /** truncated frame */
    public static final long FLAG_TRUNCATED = 0x10000L;
    /** synthetic frame */
    public static final long FLAG_SYNTHETIC = 0x20000L;
    /** duplicate frame */
    public static final long FLAG_DUPLICATE = 0x40000L;

    /** public */
    public static final long MOD_PUBLIC = 0x00000001L;
    /** private */
    public static final long MOD_PRIVATE = 0x00000002L;
    /** protected */
    public static final long MOD_PROTECTED = 0x00000004L;
    /** static */
    public static final long MOD_STATIC = 0x00000008L;
    /** implementor */
    public static final long MOD_IMPLEMENTOR = 0x00008000L;
    /** annotated remote */
    public static final long MOD_ANNOTATED_REMOTE = 0x00010000L;

    /** default formatter */
    private static final IFormatter s_formatter = new DefaultFormatter();

    /** ordinal lock */
    private static final Object s_ordilock = new Object();
    /**
     * Shared by all frames and guarded by s_ordilock.
     */
    private static long s_ordinal = 0;
    private static Desensitizer s_desensitizer;

    /** formatter for arguments, results and sources */
    private transient IFormatter m_formatter = null;

    private TransactionFrame m_parent = null;
    private List m_children = null;
    private String m_parentId;
    private String m_frameId;
    private String m_transactionId;

    private long m_agentGuid = -1;
    private long m_ordinal = -1;

    private long m_flags;
    private int m_category;
    private String m_localIP;
    private int m_localPort;
    private String m_remoteIP;
    private int m_remotePort;
    private String m_queue;
    private String m_threadName;
    private String m_operation;
    private String m_display;
    private String m_spec;

    private String m_actualClassName;
    private String m_className;
    private String m_source;
    private String m_method;
    private String m_signature;
    private long m_modifiers;
    private String m_arguments;
    private String m_result;
    private String m_sessionId;
    private long m_hits;
    private long m_time;
    private long m_clockDuration;
    private long m_cpuDuration;

    /** state, possibly compressed */
    private String m_state;

    private String m_request;
    private String m_response;
    private String m_lekInfo;
    private long m_complexity;

    private int m_clientInvokable;

    // this is type Map<String, Serializable>() and allows one to stuff arbitrary objects into the
    // frame instead of adding new fields
    private Map m_bag;

    // this is type Map<String, String>()
    private Map m_tags;

    // call tree
    private SamplingFrame m_callTree;

    // holds the request2 data
    private String m_cdata;

    // raw byte data, not serialized
    private transient byte[] m_bdata;

    private transient Object m_transientState;

    // sent and received data
    private transient StringBuffer m_sent;
    private transient StringBuffer m_received;
    private transient IAccumulator m_accumulator;

    private transient WeakReference m_realSrc;
    private transient boolean m_manualStack;
    private transient int m_size;

    private transient boolean m_running;
    private transient boolean m_waiting;
    private transient WeakReference m_runnable;
    private transient SocketMessage m_socketMsg;

    private transient String m_matchClassName;

    private transient boolean m_inMethod;

    /** set by freeze() */
    private transient boolean m_isFrozen;

    /**
     * creates a frame. creates frame id
     */
    public TransactionFrame() {
        this(s_formatter, false);
    }

    /**
     * creates a frame. frame id is empty unless empty is false
     * 
     * @param empty
     *            if true, don't create frame id
     */
    public TransactionFrame(boolean empty) {
        this(s_formatter, empty);
    }

    /**
     * creates a frame
     * 
     * @param formatter
     *            this formatter will be used to process message characters
     * @param empty
     *            if true, don't create id
     */
    public TransactionFrame(IFormatter formatter, boolean empty) {
        // A null formatter falls back to the shared default, so m_formatter is never null after
        // construction.
        if (formatter != null) {
            m_formatter = formatter;
        } else {
            m_formatter = TransactionFrame.s_formatter;
        }
        if (!empty) {
            // Without empty, the frame starts its own transaction: the transaction id equals the
            // new frame id.
            m_frameId = UUID.newUUID();
            m_transactionId = m_frameId;
        }

        // Every instance takes the next value of a process-wide counter under a lock, empty frames
        // included, so ordinals are unique per JVM until setOrdinal overrides one.
        synchronized (TransactionFrame.s_ordilock) {
            m_ordinal = TransactionFrame.s_ordinal++;
        }
    }

    /**
     * restores the transient formatter after deserialization
     */
    private Object readResolve() {
        // The formatter is transient, so deserialized frames get the shared default formatter
        // rather than the one they were built with.
        m_formatter = s_formatter;
        return this;
    }

    /**
     * gets frame id
     * 
     * @return frame id
     */
    public String getFrameId() {
        return m_frameId;
    }

    /**
     * sets frame id and updates the parent id of the children
     * 
     * @param frameId
     *            id
     */
    public void setFrameId(String frameId) {
        // Children keep their parent id in sync with this frame's id. The children's transaction
        // ids are not touched.
        m_frameId = frameId;
        if (m_children != null) {
            for (Iterator i = m_children.iterator(); i.hasNext();) {
                TransactionFrame child = (TransactionFrame) i.next();
                child.m_parentId = frameId;
            }
        }
    }

    /**
     * gets parent frame id
     * 
     * @return parent frame id
     */
    public String getParentId() {
        return m_parentId;
    }

    /**
     * set parent id, also on the parent frame and its children
     * 
     * @param parentId
     *            parent id
     */
    public void setParentId(String parentId) {

        // Besides setting this frame's parent id, this renames the parent frame itself to parentId
        // and updates the parent id of all its children, this frame included, so the ids in the
        // link stay consistent.
        m_parentId = parentId;
        if (m_parent != null) {

            m_parent.m_frameId = parentId;
            if (m_parent.m_children != null) {
                for (Iterator i = m_parent.m_children.iterator(); i.hasNext();) {
                    TransactionFrame child = (TransactionFrame) i.next();
                    child.m_parentId = parentId;
                }
            }
        }
    }

    /**
     * gets transactionId
     * 
     * @return transactionId
     */
    public String getTransactionId() {
        return m_transactionId;
    }

    /**
     * sets transactionId
     * 
     * @param transactionId
     *            set value
     */
    public void setTransactionId(String transactionId) {
        m_transactionId = transactionId;
    }

    /**
     * pushes transactionId to children
     */
    public void pushTransactionId() {
        // Copies this frame's transaction id down the whole subtree, depth first. It creates an
        // empty child list on frames that had none.
        for (Iterator i = getChildren().iterator(); i.hasNext();) {
            TransactionFrame child = (TransactionFrame) i.next();
            child.setTransactionId(getTransactionId());
            child.pushTransactionId();
        }
    }

    /**
     * gets parent
     * 
     * @return parent
     */
    public TransactionFrame getParent() {
        return m_parent;
    }

    /**
     * Set the parent transaction
     * 
     * @param parent
     *            the parent transaction
     */
    public void setParent(TransactionFrame parent) {
        m_parent = parent;
        m_parentId = (parent != null) ? parent.getFrameId() : null;
        // Throws IllegalStateException if the new parent makes a cycle. m_parent and m_parentId
        // are already set when it throws, so a caller that catches it is left with a cyclic link.
        checkForCycles();
    }

    /**
     * throws an IllegalStateException if the parent chain contains a cycle
     */
    private void checkForCycles() {
        // Walks up from the parent. Reaching this frame again means a cycle. The message lists the
        // frames of the loop, outermost first, ending with this frame. It is logged at error level
        // only when debug logging is on.
        TransactionFrame p;
        for (p = m_parent; p != null; p = p.getParent()) {
            if (p == this) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(toString());
                for (p = m_parent; p != null; p = p.getParent()) {
                    buffer.insert(0, " -> ").insert(0, p.toString());
                    if (p == this) {
                        break;
                    }
                }
                buffer.insert(0, "Cycle detected in Transaction tree: ");
                Exception e = new IllegalStateException(buffer.toString()); // SUPPRESS CHECKSTYLE IllegalThrowsCheck
                if (Log.getLogger().isDebugEnabled()) {
                    Log.getLogger().error(e.getMessage(), e);
                }
                throw (IllegalStateException) e;
            }
        }
    }

    /**
     * gets or creates children
     * 
     * @return list of children
     */
    /** Adds a frame to the children; its parent is left as it is. */
    public void addChild(TransactionFrame child) {
        getChildren().add(child);
    }

    /** Removes a frame from the children; its parent is left as it is. */
    public void removeChild(TransactionFrame child) {
        if (m_children != null) {
            m_children.remove(child);
        }
    }

    public List getChildren() {
        // Creates the list lazily, so calling it turns a frame with no child list into one with an
        // empty list. That changes what depth and total see only in count terms, not in the
        // result.
        if (m_children == null) {
            m_children = new ArrayList();
        }
        return m_children;
    }

    /**
     * sets children
     * 
     * @param children
     *            list
     */
    public void setChildren(List children) {
        m_children = children;
    }

    /**
     * test
     * 
     * @return true if children exist and children size > 0
     */
    public boolean hasChildren() {
        return m_children != null && m_children.size() > 0;
    }

    /**
     * gets indexed item from children
     * 
     * @param i
     *            index
     * @return null if there are no children, the child at index i otherwise
     */
    public TransactionFrame getChild(int i) {
        // With no children this returns null for any index. Otherwise an out-of-range index throws
        // IndexOutOfBoundsException.
        return hasChildren() ? (TransactionFrame) getChildren().get(i) : null;
    }

    /**
     * get agentguid
     * 
     * @return guid
     */
    public long getAgentGuid() {
        return m_agentGuid;
    }

    /**
     * set agentguid
     * 
     * @param agentGuid
     *            guid to set
     */
    public void setAgentGuid(long agentGuid) {
        m_agentGuid = agentGuid;
    }

    /**
     * get operation. if not set, it is computed by FrameUtils outside the agent process
     * 
     * @return operation
     */
    public String getOperation() {
        // not computed in the agent process
        return (m_operation != null) ? m_operation : (JMSConnectionConstants.isAgentProcess()) ? null : FrameUtils.getOperation(this);
    }

    /**
     * sets operation
     * 
     * @param operation
     *            to set
     */
    public void setOperation(String operation) {
        m_operation = operation;
    }

    /**
     * gets display. if not set, it is computed by FrameUtils outside the agent process
     * 
     * @return display
     */
    public String getDisplay() {
        // not computed in the agent process
        return (m_display != null) ? m_display : (JMSConnectionConstants.isAgentProcess()) ? null : FrameUtils.getDisplay(this);
    }

    /**
     * sets display
     * 
     * @param display
     *            to set
     */
    public void setDisplay(String display) {
        m_display = display;
    }

    /**
     * gets spec
     * 
     * @return spec
     */
    public String getSpec() {
        return m_spec;
    }

    /**
     * sets spec
     * 
     * @param spec
     *            set it
     */
    public void setSpec(String spec) {
        m_spec = spec;
    }

    /**
     * gets ordinal
     * 
     * @return ordinal
     */
    public long getOrdinal() {
        return m_ordinal;
    }

    /**
     * set ordinal
     * 
     * @param ordinal
     *            ordinal
     */
    public void setOrdinal(long ordinal) {
        m_ordinal = ordinal;
    }

    /**
     * gets local ip as string
     * 
     * @return local ip as string
     */
    public String getLocalIP() {
        return m_localIP;
    }

    /**
     * sets local ip
     * 
     * @param localIP
     *            local ip to set
     */
    public void setLocalIP(String localIP) {
        m_localIP = localIP;
    }

    /**
     * gets local port
     * 
     * @return local port
     */
    public int getLocalPort() {
        return m_localPort;
    }

    /**
     * sets local port
     * 
     * @param localPort
     *            local port to set
     */
    public void setLocalPort(int localPort) {
        m_localPort = localPort;
    }

    /**
     * get local IP:Port
     * 
     * @return local address
     */
    public String getLocalAddress() {
        return getLocalIP() + ":" + getLocalPort();
    }

    /**
     * set address as IP:Port
     * 
     * @param address
     *            IP:Port
     */
    public void setLocalAddress(String address) {
        int colonIdx = address.lastIndexOf(':');
        if (colonIdx != -1) {
            setLocalIP(address.substring(0, colonIdx));
            setLocalPort(Integer.parseInt(address.substring(colonIdx + 1)));
        }
    }

    /**
     * gets remote ip
     * 
     * @return remote ip
     */
    public String getRemoteIP() {
        return m_remoteIP;
    }

    /**
     * sets remote ip
     * 
     * @param remoteIP
     *            to set
     */
    public void setRemoteIP(String remoteIP) {
        m_remoteIP = remoteIP;
    }

    /**
     * gets remote port
     * 
     * @return remote port
     */
    public int getRemotePort() {
        return m_remotePort;
    }

    /**
     * sets remote port
     * 
     * @param remotePort
     *            port to set
     */
    public void setRemotePort(int remotePort) {
        m_remotePort = remotePort;
    }

    /**
     * gets remote IP:Port
     * 
     * @return remote address
     */
    public String getRemoteAddress() {
        return getRemoteIP() + ":" + getRemotePort();
    }

    /**
     * sets remote address & port
     * 
     * @param address
     *            as IP:Port
     */
    public void setRemoteAddress(String address) {
        // Same rule as setLocalAddress: the last colon separates IP and port, input without a
        // colon is ignored, and a bad port throws NumberFormatException.
        int colonIdx = address.lastIndexOf(':');
        if (colonIdx != -1) {
            setRemoteIP(address.substring(0, colonIdx));
            setRemotePort(Integer.parseInt(address.substring(colonIdx + 1)));
        }
    }

    /**
     * gets queue
     * 
     * @return queue
     */
    public String getQueue() {
        return m_queue;
    }

    /**
     * sets queue
     * 
     * @param queue
     *            to set
     */
    public void setQueue(String queue) {
        m_queue = queue;
    }

    /**
     * gets thread name
     * 
     * @return threadname
     */
    public String getThreadName() {
        return m_threadName;
    }

    /**
     * sets thread name
     * 
     * @param threadName
     *            threadname
     */
    public void setThreadName(String threadName) {
        m_threadName = threadName;
    }

    /**
     * method signature, VM format
     * 
     * @return signature
     */
    public String getSignature() {
        return m_signature;
    }

    /**
     * method signature
     * 
     * @param signature
     *            sig
     */
    public void setSignature(String signature) {
        m_signature = signature;
    }

    /**
     * get java format sig
     * @return signature
     */
    public String getJavaSignature() {
        String sig[] = SignatureUtils.vmToJava(getSignature());
        // Builds a Java-style declaration such as "public static int a.B.m(int, String)".
        // Modifiers are cast to int, so only the low 32 bits reach Modifier.toString.
        return Modifier.toString((int) getModifiers()) + " " + sig[1] + " " + getClassName() + "." + getMethod() + "(" + sig[0] + ")";
    }

    /**
     * @return array of arg types
     */
    public String[] getArgumentTypes() {
        // Argument types come from the Java form of the VM signature, split on commas with
        // surrounding whitespace removed.
        return SignatureUtils.vmToJava(getSignature())[0].split("\\s*,\\s*");
    }

    /**
     * @return java class name
     */
    public String getReturnType() {
        return SignatureUtils.vmToJava(getSignature())[1];
    }

    /**
     * gets modifiers
     * 
     * @return modifiers
     */
    public long getModifiers() {
        return m_modifiers;
    }

    /**
     * sets modifiers
     * 
     * @param modifiers
     *            to set
     */
    public void setModifiers(long modifiers) {
        m_modifiers = modifiers;
    }

    /**
     * test
     * 
     * @return true if is public
     */
    public boolean isPublic() {
        return (m_modifiers & TransactionFrame.MOD_PUBLIC) != 0;
    }

    /**
     * test
     * 
     * @return true if is private
     */
    public boolean isPrivate() {
        return (m_modifiers & TransactionFrame.MOD_PRIVATE) != 0;
    }

    /**
     * test
     * 
     * @return true if is protected
     */
    public boolean isProtected() {
        return (m_modifiers & TransactionFrame.MOD_PROTECTED) != 0;
    }

    /**
     * test
     * 
     * @return true if is package
     */
    public boolean isPackage() {
        // Package access means none of the public, protected or private bits are set. The static
        // and other bits do not matter.
        return (m_modifiers & (TransactionFrame.MOD_PUBLIC | TransactionFrame.MOD_PROTECTED | TransactionFrame.MOD_PRIVATE)) == 0;
    }

    /**
     * test
     * 
     * @return true if is static
     */
    public boolean isStatic() {
        return (m_modifiers & TransactionFrame.MOD_STATIC) != 0;
    }

    /**
     * test
     * 
     * @return true if is implementor
     */
    public boolean isImplementor() {
        return (m_modifiers & TransactionFrame.MOD_IMPLEMENTOR) != 0;
    }

    /**
     * test
     * 
     * @return true if is annotated remote
     */
    public boolean isAnnotatedRemote() {
        return (m_modifiers & TransactionFrame.MOD_ANNOTATED_REMOTE) != 0;
    }

    /**
     * not serialized
     * 
     * @return matching classname
     */
    public String getMatchClassName() {
        return this.m_matchClassName;
    }

    /**
     * not serialized
     * 
     * @param matchClassName
     *            matching class name
     */
    public void setMatchClassName(String matchClassName) {
        this.m_matchClassName = matchClassName;
    }

    /**
     * gets classname
     * 
     * @return classname
     */
    public String getClassName() {
        return m_className;
    }

    /**
     * sets classname
     * 
     * @param className
     *            class name
     */
    public void setClassName(String className) {
        m_className = className;
    }

    /**
     * gets actual className
     * 
     * @return actual class name
     */
    public String getActualClassName() {
        return m_actualClassName;
    }

    /**
     * gets source
     * 
     * @return source
     */
    public String getSource() {
        return m_source;
    }

    /**
     * sets source. strings are stored as they are, other objects are formatted and prefixed with [classname]
     * 
     * @param source
     *            the source object
     */
    public void setSource(Object source) {
        if (source instanceof String) {
            m_actualClassName = java.lang.String.class.getName();
            m_source = (String) source;
        } else {
            // Non-string sources are prefixed with their runtime class. A null source is labelled
            // with the frame's class name. Example: an Integer becomes "[java.lang.Integer] " plus
            // its formatted value.
            m_actualClassName = (source != null) ? source.getClass().getName() : m_className;
            m_source = "[" + m_actualClassName + "] " + m_formatter.format(source);
        }
    }

    /**
     * sets formatted source without class name prefix
     * 
     * @param source
     *            the client caller
     */
    public void setClientSource(Object source) {
        m_source = m_formatter.format(source);
    }

    /**
     * gets method
     * 
     * @return method
     */
    public String getMethod() {
        return m_method;
    }

    /**
     * sets method
     * 
     * @param method
     *            to set
     */
    public void setMethod(String method) {
        m_method = method;
    }

    /**
     * gets arguments split on commas
     * 
     * @return arguments array
     */
    public String[] getArguments() {
        // Splits on a comma plus at most one whitespace character. An argument whose own text
        // contains a comma is split too. No arguments gives an empty array.
        return (m_arguments != null) ? m_arguments.split(",\\s?") : new String[0];
    }

    /**
     * gets the value of a "name=value" or "name: value" argument, the name matched ignoring case
     * 
     * @return the value, or null if no argument has that name
     */
    public String getArgumentValue(String name) {
        String[] args = getArguments();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            if (arg.regionMatches(true, 0, name, 0, name.length()) && arg.length() > name.length()
                    && (arg.charAt(name.length()) == '=' || arg.charAt(name.length()) == ':')) {
                return arg.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    /** formats and sets arguments, truncated to 1024 characters */
    public void setArguments(Object arguments[]) {
        // Formatted arguments are cut to 1024 characters and results to 256, which bounds the
        // serialized frame size.
        m_arguments = StringUtils.truncate(m_formatter.format(arguments), 1024);
    }

    /**
     * gets arguments string
     * 
     * @return arguments string
     */
    public String getArgumentsString() {
        return m_arguments;
    }

    /**
     * sets arguments as string, truncated to 1024 characters
     * 
     * @param arguments
     *            arguments to set
     */
    public void setArgumentsString(String arguments) {
        m_arguments = StringUtils.truncate(arguments, 1024);
    }

    /**
     * gets result
     * 
     * @return result
     */
    public String getResult() {
        return m_result;
    }

    /**
     * formats and sets result, truncated to 256 characters
     * 
     * @param result
     *            result to set
     */
    public void setResult(Object result) {
        m_result = StringUtils.truncate(m_formatter.format(result), 256);
    }

    /**
     * gets session
     * 
     * @return session
     */
    public String getSessionId() {
        return m_sessionId;
    }

    /**
     * sets session
     * 
     * @param sessionId
     *            to set
     */
    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;
    }

    /**
     * gets hits
     * 
     * @return hits
     */
    public long getHits() {
        return m_hits;
    }

    /**
     * sets hits
     * 
     * @param hits
     *            to set
     */
    public void setHits(long hits) {
        m_hits = hits;
    }

    /**
     * gets time
     * 
     * @return time
     */
    public long getTime() {
        return m_time;
    }

    /**
     * sets time
     * 
     * @param time
     *            to set
     */
    public void setTime(long time) {
        m_time = time;
    }

    /**
     * gets clock duration
     * 
     * @return duration
     */
    public long getClockDuration() {
        return m_clockDuration;
    }

    /**
     * sets clock duration
     * 
     * @param duration
     *            to set
     */
    public void setClockDuration(long duration) {
        m_clockDuration = duration;
    }

    /**
     * gets CPU duration
     * 
     * @return duration
     */
    public long getCpuDuration() {
        return m_cpuDuration;
    }

    /**
     * sets CPU duration
     * 
     * @param duration
     *            to set
     */
    public void setCpuDuration(long duration) {
        m_cpuDuration = duration;
    }

    /**
     * gets state
     * 
     * @return state string
     */
    public String getState() {
        // State is stored as given by setState but always read back through decompress. Readers of
        // the raw field should use getStateCompressed.
        return ZipUtils.decompress(m_state);
    }

    /**
     * return state in compressed format!
     * 
     * @return internal state representation
     */
    public String getStateCompressed() {
        return m_state;
    }

    /**
     * sets state
     * 
     * @param state
     *            object (will do toString if not null)
     */
    public void setState(Object state) {
        m_state = (state != null) ? state.toString() : null;
    }

    /**
     * gets request, decrypted outside the agent process
     * 
     * @return request
     */
    public String getRequest() {
        // The stored value is decompressed first. Outside the agent process it is then decrypted,
        // while inside it is returned as stored. The same holds for request2 and response.
        String decipher = ZipUtils.decompress(m_request);
        return JMSConnectionConstants.isAgentProcess() ? decipher : AgentSM.decrypt(decipher);
    }

    /**
     * @return internal state representation
     */
    public String getRequestCompressed() {
        return m_request;
    }

    /**
     * sets request
     * 
     * @param request
     *            The request to set
     */
    public void setRequest(String request) {
        // Requests and responses are stored trimmed, so leading and trailing whitespace is lost.
        // setCdata stores its value untrimmed in the same field that request2 uses.
        m_request = (request != null) ? desensitize(request.trim()) : null;
    }

    /** Sets the desensitizer applied to the requests and responses set in this process. */
    public static void setDesensitizer(Desensitizer desensitizer) {
        s_desensitizer = desensitizer;
    }

    private static String desensitize(String text) {
        Desensitizer d = s_desensitizer;
        return d != null ? d.desensitize(text) : text;
    }

    /**
     * gets request2, decrypted outside the agent process
     * 
     * @return request2
     */
    public String getRequest2() {
        String decipher = ZipUtils.decompress(m_cdata);
        return JMSConnectionConstants.isAgentProcess() ? decipher : AgentSM.decrypt(decipher);
    }

    /**
     * @return internal state representation
     */
    public String getRequestCompressed2() {
        return m_cdata;
    }

    /**
     * sets request2
     * 
     * @param request
     *            The request2 to set
     */
    public void setRequest2(String request) {
        m_cdata = (request != null) ? desensitize(request.trim()) : null;
    }

    /**
     * gets response, decrypted outside the agent process
     * 
     * @return response
     */
    public String getResponse() {
        String decipher = ZipUtils.decompress(m_response);
        return JMSConnectionConstants.isAgentProcess() ? decipher : AgentSM.decrypt(decipher);
    }

    /**
     * @return internal state representation
     */
    public String getResponseCompressed() {
        return m_response;
    }

    /**
     * sets response
     * 
     * @param response
     *            The response to set
     */
    public void setResponse(String response) {
        m_response = (response != null) ? desensitize(response.trim()) : null;
    }

    /**
     * gets request as array
     * 
     * @return request converted to array of arguments
     */
    public String[] getRequestArray() {
        return XMLUtils.splitArguments(getRequest(), true);
    }

    /**
     * gets request2 as array
     * 
     * @return request2 converted to array of arguments
     */
    public String[] getRequest2Array() {
        return XMLUtils.splitArguments(getRequest2(), true);
    }

    /**
     * gets lekinfo string
     * 
     * @return decompressed lekinfo, empty if not set
     */
    public String getLekInfo() {
        // An unset value returns an empty string rather than null.
        return (m_lekInfo != null) ? ZipUtils.decompress(m_lekInfo) : "";
    }

    /**
     * sets lekinfo string
     * 
     * @param lekInfo
     *            String
     */
    public void setLekInfo(String lekInfo) {
        m_lekInfo = lekInfo;
    }

    /**
     * gets complexity
     * 
     * @return complexity
     */
    public long getComplexity() {
        return m_complexity;
    }

    /**
     * sets complexity
     * 
     * @param complexity
     *            to set
     */

    public void setComplexity(long complexity) {
        this.m_complexity = complexity;
    }

    /**
     * gets complexity as complexity
     * 
     * @return complexity
     */
    public Complexity getComplexity2() {
        return new Complexity(m_complexity);
    }

    /**
     * sets complexity
     * 
     * @param complexity
     *            to set
     */
    public void setComplexity2(Complexity complexity) {
        // The complexity object is stored as its long form, and getComplexity2 rebuilds a new
        // object on each call.
        m_complexity = complexity.toLong();
    }

    /**
     * gets call tree
     * 
     * @return call tree
     */
    public SamplingFrame getCallTree() {
        return this.m_callTree;
    }

    /**
     * sets call tree
     * 
     * @param callTree
     *            to set
     */
    public void setCallTree(SamplingFrame callTree) {
        m_callTree = callTree;
    }

    /**
     * gets category
     * 
     * @return category
     */
    public int getCategory() {
        return m_category;
    }

    /**
     * sets category
     * 
     * @param category
     *            to set
     */
    public void setCategory(int category) {
        m_category = category;
    }

    /**
     * gets C DATA
     * 
     * @return C DATA
     */
    public String getCdata() {
        return m_cdata;
    }

    /**
     * sets cdata
     * 
     * @param cdata
     *            to set
     */
    public void setCdata(String cdata) {
        m_cdata = cdata;
    }

    /**
     * gets bdata
     * @return byte array
     */
    public byte[] getBdata() {
        return m_bdata;
    }

    /**
     * sets bdata
     * @param data
     *            to set
     */
    public void setBdata(byte[] data) {
        m_bdata = data;
    }

    /**
     * gets transient state
     * 
     * @return transient state
     */
    public Object getTransientState() {
        return m_transientState;
    }

    /**
     * sets transient state
     * 
     * @param transientState
     *            set it
     */
    public void setTransientState(Object transientState) {
        m_transientState = transientState;
    }

    /**
     * gets sent data
     * 
     * @return sent data
     */
    public String getSentData() {
        // Sent and received data are transient buffers that accumulate across calls. The length
        // methods report 0 before any data is added.
        return (m_sent != null) ? m_sent.toString() : null;
    }

    /**
     * @return the size of the sent data (if any)
     */
    public int getSentDataLength() {
        return (m_sent != null) ? m_sent.length() : 0;
    }

    /** not serialized */
    public void addSentData(String data) {
        if (m_sent == null) {
            m_sent = new StringBuffer();
        }
        m_sent.append(data);
    }

    /**
     * gets received data
     * 
     * @return received data
     */
    public String getReceivedData() {
        return (m_received != null) ? m_received.toString() : null;
    }

    /**
     * @return the size of the received data (if any)
     */
    public int getReceivedDataLength() {
        return (m_received != null) ? m_received.length() : 0;
    }

    /** not serialized */
    public void addReceivedData(String data) {
        if (m_received == null) {
            m_received = new StringBuffer();
        }
        m_received.append(data);
    }

    /**
     * gets accumulator, not serialized
     * 
     * @return accumulator
     */
    public IAccumulator getAccumulator() {
        return m_accumulator;
    }

    /**
     * sets accumulator
     * 
     * @param accumulator
     *            to set
     */
    public void setAccumulator(IAccumulator accumulator) {
        m_accumulator = accumulator;
    }

    /**
     * commits the accumulators of this frame and its children. running frames are checked against the blockers: under a GUI root
     * they are kept, otherwise they are removed from blockers and from their parent
     * 
     * @param blockers
     *            blockers keyed by runnable
     * @return true if a running frame's runnable is an active member of blockers
     */
    public boolean commit(Map blockers) {

        if (m_accumulator != null) {
            String commit = m_accumulator.commit();
            if (commit != null) {
                setResponse(commit);
            }

            // a flattened JDBC frame replaces this one in the parent
            if (m_parent != null && this.getCategory() == TransactionFrame.CATEGORY_JDBC) {
                // flattenJDBC may return a different frame. In that case the new frame takes this
                // frame's place at the end of the parent's child list, and the method returns
                // false without visiting this frame's children or running the checks below.
                TransactionFrame test = FrameUtils.flattenJDBC(this);
                if (test != null && test != this) {
                    m_parent.getChildren().remove(this);
                    m_parent.getChildren().add(test);
                    test.setParent(m_parent);
                    return false;
                }
            }

            // When parent and child share a category and the parent also has an accumulator, the
            // child's data is filled back into the parent. This runs after the child's own
            // response was set from its commit.
            if (m_parent != null && m_parent.getCategory() == this.getCategory() && m_parent.getAccumulator() != null) {
                FrameUtils.fillBack(m_parent, this);
            }

        }

        boolean ret = false;
        if (m_children != null) {
            // must clone to prevent co modification exception
            for (Iterator i = new ArrayList(getChildren()).iterator(); i.hasNext();) {
                TransactionFrame child = (TransactionFrame) i.next();
                ret |= child.commit(blockers);
            }
        }

        // A running thread frame whose clock duration is above 600000 (10 * 60 * 1000) is taken to
        // still hold a start reading rather than a duration. Clock and CPU durations then become
        // now minus that reading. Example: a start of 5,000,000 and a wall clock of 5,300,000 give
        // 300,000.
        if (m_running && this.getCategory() == TransactionFrame.CATEGORY_THREAD && this.getClockDuration() > 10 * 60 * 1000) {
            this.setClockDuration(TimerUtils.getWallClockTime() - this.getClockDuration());
            this.setCpuDuration(TimerUtils.getThreadCpuTime() - this.getCpuDuration());
        }

        // Only running frames are checked against blockers. Under a GUI root, the frame stays and
        // reports whether its runnable is still a blocker key. Otherwise its runnable is dropped
        // from blockers and the frame is detached from its parent. If the runnable was collected,
        // the lookup and removal use null as the key.
        if (m_running && blockers != null) {
            // GUI roots keep their running frames, others are dropped
            if (this.getRoot().getCategory() == TransactionFrame.CATEGORY_GUI) {
                ret |= blockers.containsKey(getRunnable());
            } else {
                blockers.remove(getRunnable());
                if (m_parent != null) {
                    m_parent.getChildren().remove(this);
                }
            }
        }
        return ret;
    }

    /** runs the deferred commit of the accumulators in this tree */
    public void onSend() {
        if (m_accumulator != null) {
            m_accumulator.deferredCommit();
        }
        if (m_children != null) {
            // must clone to prevent co modification exception
            for (Iterator i = new ArrayList(getChildren()).iterator(); i.hasNext();) {
                TransactionFrame child = (TransactionFrame) i.next();
                child.onSend();
            }
        }
    }

    /** compresses state, request, response and cdata of the whole tree */
    public void compress() {
        // Each field is compressed in place, for this frame and every descendant. Getters that
        // decompress expect this form. Calling it twice compresses already-compressed text.
        m_state = ZipUtils.compress(m_state);
        m_request = ZipUtils.compress(m_request);
        m_response = ZipUtils.compress(m_response);
        m_cdata = ZipUtils.compress(m_cdata);
        if (hasChildren()) {
            for (Iterator iter = getChildren().iterator(); iter.hasNext();) {
                ((TransactionFrame) iter.next()).compress();
            }
        }
    }

    /**
     * not serialized
     * 
     * @return actual source object (may be gone, as it is held by a weakref)
     */
    public Object getRealSrc() {
        return m_realSrc != null ? m_realSrc.get() : null;
    }

    /**
     * store source object in weakref
     * 
     * @param realSrc
     *            the source object that caused frame to be created
     */
    public void setRealSrc(Object realSrc) {
        // Held weakly so that the frame does not keep the source object alive. getRealSrc may then
        // return null. The runnable reference works the same way.
        m_realSrc = new WeakReference(realSrc);
    }

    /**
     * gets in method flag
     * 
     * @return in method flag
     */
    public boolean isInMethod() {
        return m_inMethod;
    }

    /**
     * set in method
     */
    public void setInMethod(boolean inMethod) {
        m_inMethod = inMethod;
    }

    /**
     * freezes the frame
     */
    public void freeze() {
        m_isFrozen = true;
    }

    /**
     * gets the flags
     * 
     * @return flags
     */
    public long getFlags() {
        return m_flags;
    }

    /**
     * sets flags
     * 
     * @param flags
     */
    public void setFlags(long flags) {
        m_flags = flags;
    }

    /**
     * is heavy weight frame
     * 
     * @return true if heavyweight
     */
    public boolean isHeavyWeight() {
        return this.test(TransactionFrame.FLAG_HEAVYWEIGHT);
    }

    /**
     * sets heavyweight flag
     * 
     * @param flag
     *            if true heavyweight
     */
    public void setHeavyWeight(boolean flag) {
        this.set(TransactionFrame.FLAG_HEAVYWEIGHT, flag);
    }

    /**
     * reverse test
     * 
     * @return true if light weight
     */
    public boolean isLightWeight() {
        return !isHeavyWeight();
    }

    /**
     * reverse set
     * 
     * @param flag
     *            if true lightweight
     */
    public void setLightWeight(boolean flag) {
        this.setHeavyWeight(!flag);
    }

    /**
     * is local root
     * 
     * @return true if local root
     */
    public boolean isLocalRoot() {
        return this.test(TransactionFrame.FLAG_LOCAL_ROOT);
    }

    /**
     * set local root
     * 
     * @param flag
     *            if true local root
     */
    public void setLocalRoot(boolean flag) {
        this.set(TransactionFrame.FLAG_LOCAL_ROOT, flag);
    }

    /**
     * is global root
     * 
     * @return true if global root
     */
    public boolean isGlobalRoot() {
        return this.test(TransactionFrame.FLAG_GLOBAL_ROOT);
    }

    /**
     * sets global root
     * 
     * @param flag
     *            if true global root
     */
    public void setGlobalRoot(boolean flag) {
        this.set(TransactionFrame.FLAG_GLOBAL_ROOT, flag);
    }

    /**
     * is pinned?
     * 
     * @return true if pinned
     */
    public boolean isPinned() {
        return this.test(TransactionFrame.FLAG_PIN);
    }

    /**
     * sets pin
     * 
     * @param flag
     *            if true pin
     */
    public void setPinned(boolean flag) {
        this.set(TransactionFrame.FLAG_PIN, flag);
    }

    /**
     * is archived
     * 
     * @return true if archived
     */
    public boolean isArchived() {
        return test(TransactionFrame.FLAG_ARCHIVE);
    }

    /**
     * sets archive
     * 
     * @param flag
     *            if true archive
     */
    public void setArchived(boolean flag) {
        set(TransactionFrame.FLAG_ARCHIVE, flag);
    }

    /** is incoming */
    public boolean isIncoming() {
        return this.test(TransactionFrame.FLAG_INCOMING);
    }

    /** sets incoming flag */
    public void setIncoming(boolean flag) {
        this.set(TransactionFrame.FLAG_INCOMING, flag);
    }

    /** is outgoing */
    public boolean isOutgoing() {
        return this.test(TransactionFrame.FLAG_OUTGOING);
    }

    /** sets outgoing flag */
    public void setOutgoing(boolean flag) {
        this.set(TransactionFrame.FLAG_OUTGOING, flag);
    }

    /** is exit point */
    public boolean isExitPoint() {
        return this.test(TransactionFrame.FLAG_EXIT_POINT);
    }

    /** sets exit point flag */
    public void setExitPoint(boolean flag) {
        this.set(TransactionFrame.FLAG_EXIT_POINT, flag);
    }

    /** is instrumented */
    public boolean isInstrumented() {
        return this.test(TransactionFrame.FLAG_INSTRUMENTED);
    }

    /** sets isinstrumented flag */
    public void setInstrumented(boolean flag) {
        this.set(TransactionFrame.FLAG_INSTRUMENTED, flag);
    }

    /** is asynchronous */
    public boolean isAsynchronous() {
        return this.test(TransactionFrame.FLAG_ASYNCHRONOUS);
    }

    /** sets async flag */
    public void setAsynchronous(boolean flag) {
        this.set(TransactionFrame.FLAG_ASYNCHRONOUS, flag);
    }

    /** is frame incomplete */
    public boolean isIncomplete() {
        return this.test(TransactionFrame.FLAG_INCOMPLETE);
    }

    /** set incomplete flag */
    public void setIncomplete(boolean flag) {
        this.set(TransactionFrame.FLAG_INCOMPLETE, flag);
    }

    /** is truncated */
    public boolean isTruncated() {
        return this.test(TransactionFrame.FLAG_TRUNCATED);
    }

    /** sets truncated flag */
    public void setTruncated(boolean flag) {
        this.set(TransactionFrame.FLAG_TRUNCATED, flag);
    }

    /** is synthetic */
    public boolean isSynthetic() {
        return this.test(TransactionFrame.FLAG_SYNTHETIC);
    }

    /** sets synthetic flag */
    public void setSynthetic(boolean flag) {
        this.set(TransactionFrame.FLAG_SYNTHETIC, flag);
    }

    /** is duplicate */
    public boolean isDuplicate() {
        return this.test(TransactionFrame.FLAG_DUPLICATE);
    }

    /** sets duplicate flag */
    public void setDuplicate(boolean flag) {
        this.set(TransactionFrame.FLAG_DUPLICATE, flag);
    }

    /** is forwarded */
    public boolean isForwarded() {
        return this.test(TransactionFrame.FLAG_FORWARDED);
    }

    /** sets forwarded flag */
    public void setForwarded(boolean flag) {
        this.set(TransactionFrame.FLAG_FORWARDED, flag);
    }

    /** is VSE record */
    public boolean isVSERecord() {
        return this.test(TransactionFrame.FLAG_VSE_RECORD);
    }

    /** set VSE record flag */
    public void setVSERecord(boolean flag) {
        this.set(TransactionFrame.FLAG_VSE_RECORD, flag);
    }

    /** is VSE playback */
    public boolean isVSEPlayback() {
        return this.test(TransactionFrame.FLAG_VSE_PLAYBACK);
    }

    /** set VSE playback flag */
    public void setVSEPlayback(boolean flag) {
        this.set(TransactionFrame.FLAG_VSE_PLAYBACK, flag);
    }

    /** should we wait for result */
    public boolean isAlwaysWait() {
        return this.test(TransactionFrame.FLAG_ALWAYS_WAIT);
    }

    /** sets should we wait */
    public void setAlwaysWait(boolean flag) {
        this.set(TransactionFrame.FLAG_ALWAYS_WAIT, flag);
    }

    /** supports byref arguments */
    public boolean isByRefArgs() {
        return this.test(TransactionFrame.FLAG_BYREF_ARGS);
    }

    /** sets byref arguments flag */
    public void setByRefArgs(boolean flag) {
        this.set(TransactionFrame.FLAG_BYREF_ARGS, flag);
    }

    /**
     * tests flags
     * 
     * @param mask
     *            flag to test
     * @return true if set
     */
    private boolean test(long mask) {
        long masked = m_flags & mask;
        // True only when every bit of the mask is set, so a mask with several flags means all of
        // them, not any.
        return (masked == mask); // means EVERY BIT MASK
    }

    private void set(long mask, boolean set) {
        // Clears the masked bits first so that passing false turns them off. Bits outside the mask
        // are kept.
        m_flags &= ~mask;

        if (set) {
            m_flags |= mask;
        }
    }

    public boolean isLeaf() {
        return m_children == null || m_children.size() == 0;
    }

    /**
     * finds root, following a bounded number of parents so that a cycle can't loop forever
     * 
     * @return root frame
     */
    public TransactionFrame getRoot() {
        TransactionFrame root = this;

        int i = 0;
        // Follows at most 22 parents, since the counter is checked after each step, so a cyclic
        // parent chain cannot loop forever. The result is then not a true root, only the last
        // frame reached. A frame that is its own parent also stops the walk.
        while (root.getParent() != null && root != root.getParent() && i++ <= 20) {
            root = root.getParent();
        }

        return root;
    }

    /**
     * finds the nearest local root above this frame (this frame itself if it is one), the root if none
     * 
     * @return local root frame
     */
    public TransactionFrame getLocalRoot() {
        TransactionFrame root = this;
        while (!root.isLocalRoot() && root.getParent() != null && root != root.getParent()) {
            root = root.getParent();
        }
        return root;
    }

    /**
     * Collapses this subtree, down to this node.
     * 
     * @return orphaned subtree collapsed at this point
     */
    public TransactionFrame collapse() {
        return FrameUtils.collapse(this);
    }

    /**
     * gets the session id of the root frame. in the agent process, falls back to the running frame of the thread
     * 
     * @return correct rootframe sessionId
     */
    public String getRootSessionId() {
        // In the agent process, a root without a session id borrows the session from the frame
        // running on the current thread, provided that frame is a different one.
        if (JMSConnectionConstants.isAgentProcess()) {
            String sessionId = getRoot().getSessionId();
            if (sessionId == null) {
                TransactionFrame running = ThreadInterceptor.getRunFrame();
                if (running != null && running != this) {
                    sessionId = running.getRootSessionId();
                }
            }
            return sessionId;
        }
        return this.getRoot().getSessionId();
    }

    /**
     * test for manual stack, not serialized
     * 
     * @return true if manual stack
     */
    public boolean isManualStack() {
        return m_manualStack;
    }

    /**
     * sets manual flag
     * 
     * @param manualStack
     *            set to true if manualstack
     */
    public void setManualStack(boolean manualStack) {
        m_manualStack = manualStack;
    }

    /**
     * gets size
     * 
     * @return size
     */
    public int getSize() {
        return m_size;
    }

    /**
     * sets size
     * 
     * @param size
     *            size to set
     */
    public void setSize(int size) {
        m_size = size;
    }

    /**
     * gets running
     * 
     * @return running
     */
    public boolean isRunning() {
        return m_running;
    }

    /**
     * set running
     * 
     * @param running
     *            to set
     */
    public void setRunning(boolean running) {
        m_running = running;
    }

    /**
     * gets waiting
     * 
     * @return waiting
     */
    public boolean isWaiting() {
        return m_waiting;
    }

    /**
     * sets waiting
     * 
     * @param waiting
     *            waiting to set
     */
    public void setWaiting(boolean waiting) {
        m_waiting = waiting;
    }

    /**
     * gets original runnable
     * 
     * @return runnable
     */
    public Runnable getRunnable() {
        return (m_runnable != null) ? (Runnable) m_runnable.get() : null;
    }

    /**
     * set the runnable
     * 
     * @param runnable
     *            run
     */
    public void setRunnable(Runnable runnable) {
        m_runnable = new WeakReference(runnable);
    }

    /**
     * gets SocketMessage
     * 
     */
    public SocketMessage getSocketMsg() {
        return m_socketMsg;
    }

    /**
     * sets SocketMessage
     * 
     */
    public void setSocketMsg(SocketMessage socketMsg) {
        m_socketMsg = socketMsg;
    }

    public Map getBag() {
        return this.m_bag;
    }

    public void setBag(Map bag) {
        m_bag = bag;
    }

    /**
     * Values are cast to Serializable on read. A map set through setBag with other value types
     * fails here.
     */
    public Serializable get(String name) {
        return (m_bag != null) ? (Serializable) m_bag.get(name) : null;
    }

    public void set(String name, Serializable value) {
        // The bag and the tags are created lazily on the first put. The getters return null until
        // then.
        if (m_bag == null) {
            m_bag = new HashMap();
        }
        m_bag.put(name, value);
    }

    public Map getTags() {
        return this.m_tags;
    }

    public void setTags(Map tags) {
        m_tags = tags;
    }

    public String getTag(String name) {
        return (m_tags != null) ? (String) m_tags.get(name) : null;
    }

    public void setTag(String name, String value) {
        if (m_tags == null) {
            m_tags = new HashMap();
        }
        m_tags.put(name, value);
    }

    /** counts the local roots below the top of this tree */
    public int getJumps() {
        final int jumps[] = new int[1];
        selectAll(new ITransactionTraversal() {
            public boolean traverse(TransactionFrame frame) {
                // Counts every local root except the top of this tree, since that frame has no
                // parent. A subtree whose top has a parent counts its own top as well.
                jumps[0] += (frame.getParent() != null && frame.isLocalRoot()) ? 1 : 0;
                return false;
            }
        });
        return jumps[0];
    }

    /**
     * does nothing here
     */
    public void mergeChildren() {
    }

    /**
     * is client transaction
     */
    public boolean isClient() {
        return this.getCategory() == TransactionFrame.CATEGORY_CLIENT;
    }

    /**
     * delegates to TransactionAssemblerUtils
     * 
     * @param loadBalancedIPs
     *            load balanced IPs
     */
    public boolean isServerComplete(Set loadBalancedIPs) {
        return TransactionAssemblerUtils.isServerComplete(this, loadBalancedIPs);
    }

    /**
     * only client transactions can be queried; they are complete once they have children
     */
    public boolean isComplete() {
        // Completion is defined only for client frames: a client frame counts as complete as soon
        // as any child is attached.
        if (this.getCategory() != TransactionFrame.CATEGORY_CLIENT) {
            throw new UnsupportedOperationException("Complete status can only be queried directly on client transactions");
        }
        return (m_children != null && m_children.size() > 0);
    }

    /**
     * blocking call on waitForComplete.
     * 
     * @param timeout
     *            max time to wait for complete
     * @return true if complete; false if timed out
     */
    public boolean waitForComplete(long timeout) {
        if (this.getCategory() != TransactionFrame.CATEGORY_CLIENT) {
            throw new UnsupportedOperationException("Complete status can only be queried directly on client transactions");
        }
        long start = System.currentTimeMillis();
        long delay = 1L;
        // Polls with a doubling sleep of 1, 2, 4, ... ms. Doubling stops once the delay reaches
        // half the timeout, so with a 100 ms timeout the delay caps at 64 ms. A timeout of zero or
        // less returns false without checking. The last sleep can overrun the deadline.
        while (System.currentTimeMillis() < start + timeout) {
            if (this.isComplete()) {
                Log.getLogger().debug(this + ".waitForComplete(" + timeout + ") completed in " + (System.currentTimeMillis() - start) + " ms");
                return true;
            } else {
                ThreadUtils.sleep(delay);
                // See waitForComplete: the delay stops doubling once it is no smaller than half
                // the timeout.
                if (delay < timeout / 2) {
                    delay *= 2L;
                }
            }
        }
        Log.getLogger().debug(this + ".waitForComplete(" + timeout + ") timed out...");
        return false;
    }

    public boolean isClientInvokable() {
        // Three states: a positive stored value forces true and a negative one forces false. Zero
        // means the answer is derived from the category, flags, modifiers and state below.
        if (m_clientInvokable != 0) {
            return m_clientInvokable > 0;
        }
        switch (this.getCategory()) {
            case CATEGORY_RMI:
                // RMI and EJB frames qualify only if they are public, are incoming, an implementor
                // or annotated remote, carry state, and the state does not mark them private. The
                // state is decompressed and parsed on every call.
                if (this.isPublic() && (this.isIncoming() || this.isImplementor() || this.isAnnotatedRemote()) && this.getState() != null) {
                    RMIInfo state = new RMIInfo().fromXML(this.getState());
                    return !state.isPrivate();
                }
                return false;
            case CATEGORY_EJB:
                if (this.isPublic() && (this.isIncoming() || this.isImplementor() || this.isAnnotatedRemote()) && this.getState() != null) {
                    EJBInfo state = new EJBInfo().fromXML(this.getState());
                    return !state.isPrivate();
                }
                return false;
            case CATEGORY_JDBC:
            case CATEGORY_JMS:
            case CATEGORY_MQ:
            case CATEGORY_WS_HTTP:
            case CATEGORY_WS_HTTPS:
            case CATEGORY_REST_HTTP:
            case CATEGORY_CICS:
                return true;
            default:
                return false;
        }
    }

    public int getClientInvokable() {
        return m_clientInvokable;
    }

    public void setClientInvokable(int invokable) {
        m_clientInvokable = invokable;
    }

    /**
     * true if this frame or a descendant is incoming or outgoing
     */
    public boolean isNetwork() {
        // Searches the whole subtree and returns on the first incoming or outgoing frame.
        if (isOutgoing() || isIncoming()) {
            return true;
        }
        for (Iterator i = getChildren().iterator(); i.hasNext();) {
            TransactionFrame child = (TransactionFrame) i.next();
            if (child.isNetwork()) {
                return true;
            }
        }
        return false;
    }

    /** true for throwable frames whose state is a superstack */
    public boolean isSuperStack() {
        if (this.getCategory() == TransactionFrame.CATEGORY_THROWABLE) {
            String blobData = this.getState();
            // Only throwable frames whose decompressed state begins with the superstack element
            // qualify.
            if (blobData != null && blobData.startsWith("<superstack>")) {
                return true;
            }
        }
        return false;
    }

    /** true if the root is marked as priming */
    public boolean isPriming() {
        // Priming and do-not-send markers live in the root's bag. Their presence alone counts, so
        // setDoNotSend(false) still makes isDoNotSend return true.
        return getRoot().get(TransactionFrame.FIELD_PRIMING) != null;
    }

    public void setPriming() {
        getRoot().set(TransactionFrame.FIELD_PRIMING, Boolean.toString(true));
    }

    /**
     * true if the root carries the do not send marker, whatever its value
     */
    public boolean isDoNotSend() {
        return getRoot().get(TransactionFrame.FIELD_DO_NOT_SEND) != null;
    }

    public void setDoNotSend() {
        getRoot().set(TransactionFrame.FIELD_DO_NOT_SEND, Boolean.toString(true));
    }

    /**
     * @param doNotSend
     *            send it or not
     */
    public void setDoNotSend(boolean doNotSend) {
        // Writes the marker even for false. See isDoNotSend: presence, not value, decides.
        getRoot().set(TransactionFrame.FIELD_DO_NOT_SEND, Boolean.toString(doNotSend));
    }

    /**
     * returns depth of the tree, 1 if there is no child list
     * 
     * @return depth
     */
    public int depth() {
        int depth = 1;
        if (isLeaf()) {
            return depth;
        }
        List childrenClone;
        // Copies the children under the list's monitor, then recurses outside it. This only guards
        // against writers that lock the same list. Example: a frame with one child that has one
        // child has depth 3.
        synchronized (m_children) {
            childrenClone = new ArrayList(m_children);
        }
        for (Iterator i = childrenClone.iterator(); i.hasNext();) {
            int cdepth = ((TransactionFrame) i.next()).depth();
            if (cdepth > depth) {
                depth = cdepth;
            }
        }
        return depth + 1;
    }

    /**
     * total frame count of the tree, 1 if there is no child list
     * 
     * @return total count
     */
    public int total() {
        int total = 1;
        // Counts this frame plus all descendants. A frame with two leaf children gives 3.
        if (m_children == null) {
            return total;
        }
        List childrenClone;
        synchronized (m_children) {
            childrenClone = new ArrayList(m_children);
        }
        for (Iterator i = childrenClone.iterator(); i.hasNext();) {
            TransactionFrame child = (TransactionFrame) i.next();
            total += child.total();
        }
        return total;
    }

    /**
     * pick the first frame in the tree that the traversal accepts
     * 
     * @param traversal
     *            traversal to make
     * @return first matching frame or null
     */
    public TransactionFrame selectOne(ITransactionTraversal traversal) {
        // Pre-order search: this frame is tested before its children, and the first accepted frame
        // is returned. getChildren creates empty child lists on visited leaves.
        if (traversal.traverse(this)) {
            return this;
        }
        for (Iterator i = getChildren().iterator(); i.hasNext();) {
            TransactionFrame child = (TransactionFrame) i.next();
            TransactionFrame candidate = child.selectOne(traversal);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * select all frames in the tree that the traversal accepts
     * 
     * @param traversal
     *            traversal strategy
     * @return selected frames
     */
    public List selectAll(ITransactionTraversal traversal) {
        List accumulator = new ArrayList();
        TransactionFrame.selectAll(this, traversal, accumulator);
        return accumulator;
    }

    private static void selectAll(TransactionFrame frame, ITransactionTraversal traversal, List accumulator) {
        // Pre-order collection over a copy of each child list, so the traversal may change the
        // tree without upsetting the iteration.
        if (traversal.traverse(frame)) {
            accumulator.add(frame);
        }
        List children = frame.getChildren();
        List childrenClone;
        synchronized (children) {
            childrenClone = new ArrayList(children);
        }
        for (Iterator i = childrenClone.iterator(); i.hasNext();) {
            TransactionFrame child = (TransactionFrame) i.next();
            TransactionFrame.selectAll(child, traversal, accumulator);
        }
    }

    /**
     * selects up the stack
     * 
     * @param traversal
     *            to ride up trunk
     * @return the first frame accepted while traveling up, null if none; no children are processed
     */
    public TransactionFrame selectUp(ITransactionTraversal traversal) {
        TransactionFrame frame = this;
        // Tests this frame first, then each ancestor up to the top, without any cycle bound.
        while (frame != null) {
            if (traversal.traverse(frame)) {
                return frame;
            }
            frame = frame.getParent();
        }
        return null;
    }

    /**
	 * Grep string regex field
	 * 
     * @param szFields
     *            fields separated by commas
     * @param regex
     *            regex to match (with capture) STRICTLY first regex defined. NOTE: try bracketed... as in *([^]]*)*
     * @return grepped string or null if not found
     */
	public String grep(String szFields, String regex) {
		if ((szFields == null) || (regex == null))
			return null;

        String[] fields = szFields.split("\\s*,\\s*");
        Pattern p = Pattern.compile(regex);
        
        for (int i = 0; i < fields.length; i++) {
            // Stops at the first field whose value is null, even if later fields would match. Only
            // the first capture group of the first match is returned, so the pattern must contain
            // a group.
            Object candidateObj = OQLUtils.get(this, fields[i]);
            if (candidateObj == null) {
                return null;
            }
            String candidate = candidateObj.toString();
            Matcher m = p.matcher(candidate);
            if (m.find()) {
                return m.group(1);
            }
        }
		return null;
    }
    
    /**
     *  Regex replace
     * 
     * @param szFields
     *            fields separated by commas
     * @param regex
     *            regex to match (with capture) STRICTLY first regex defined. NOTE: try bracketed... as in *([^]]*)*
     * @param value
     *            value to replace match with
     */
    public void replace(String szFields, String regex, String value) {
        String[] fields = szFields.split("\\s*,\\s*");
        Pattern p = Pattern.compile(regex);
        for (int i = 0; i < fields.length; i++) {
            // Every field must resolve to a non-null value. Every match in a field is replaced,
            // not just the first, and fields without a match are left unchanged.
            String candidate = OQLUtils.get(this, fields[i]).toString();
            Matcher m = p.matcher(candidate);
            if (m.find()) {
            	OQLUtils.set(this, fields[i], m.replaceAll(value));
            }
        }
    }

    /**
     * query the frame with an fql string
     * 
     * @param fql
     * @return returns the first found child, NULL otherwise
     */
    public TransactionFrame query(String fql) {
        return FrameUtils.query(this, fql);
    }

    /**
     * Match Algo
     * 
     * @param candidate
     *            frame to check
     * @return match result from FrameUtils
     */
    public int matches(TransactionFrame candidate) {
        return FrameUtils.matches(this, candidate);
    }

    /** complete marshaller */
    public String toXML() {
        return TransactionFrameMarshaller.toXML(this);
    }

    /** complete unmarshaller, fills this frame */
    public TransactionFrame fromXML(String szXML) {
        TransactionFrameMarshaller.fromXML(szXML, this);
        return this;
    }

    /**
     * gets template for this frame
     * 
     * @return extended template
     */
    public TransactionFrameTemplate getTemplate() {
        return TransactionFrameTemplate.get(this);
    }

    /**
     * dumps the tree, one line per frame
     * 
     * @return human readable debug string
     */
    public String toDebugString() {
        StringBuffer sb = new StringBuffer();
        toDebugString(sb, this, 0);
        return sb.toString();
    }

    /**
     * appends one line per frame of the tree
     * 
     * @param sb
     *            accumulator
     * @param frame
     *            frame to add to the stuff
     * @param depth
     *            depth shaper
     */
    private void toDebugString(StringBuffer sb, TransactionFrame frame, int depth) {
        for (int i = 0; i < depth; i++)
            sb.append("****");
        String args = frame.getArgumentsString();
        if (args == null) {
            args = "";
        }
        // Only the first line of the arguments is printed. The duration is divided by 1,000,000,
        // so it is taken as nanoseconds and shown in ms. Size is printed only for the top frame.
        int nidx = args.indexOf('\n');
        if (nidx != -1) {
            args = args.substring(0, nidx);
        }
        sb.append(" [").append(frame.toString()) // 1
                .append("][FID: ").append(frame.getFrameId()) // 2
                .append("][PID: ").append(frame.getParentId()) // 3
                .append("][TID: ").append(frame.getTransactionId()) // 4
                .append("][AID: ").append(frame.getAgentGuid()) // 5
                .append("][CAT: ").append(FrameUtils.getCategoryDebug(frame)) // 6
                .append("][FLG: ").append(FrameUtils.getFlagsDebug(frame)) // 7
                .append("][THD: ").append(frame.getThreadName()) // 8
                .append("][DUR: ").append(frame.getClockDuration() / 1000000) // 9
                .append("ms") //
                .append("][ARG: ").append(args) // 10
                .append((depth == 0) ? "][SIZE: " : "") // 11
                .append((depth == 0) ? String.valueOf(frame.getSize()) : "") //
                .append("]") //
                .append(FrameUtils.getTcpDebug(frame)) // 12
                .append("[BAG: ").append(frame.getBag()) // 13
                .append("]") //
                .append((frame.get(TransactionFrame.FIELD_PRIMING) != null) ? "[P: true]" : "") // 14
                .append("\r\n");
        if (frame.m_children != null) {
            for (Iterator i = frame.m_children.iterator(); i.hasNext();) {
                TransactionFrame child = (TransactionFrame) i.next();
                this.toDebugString(sb, child, depth + 1);
            }
        }
    }

    public int hashCode() {
        // Identity is the frame id alone. A frame built with empty set to true has no id until one
        // is set, and hashCode or equals on it throws NullPointerException. Changing the id of a
        // frame held in a hash set or map loses it there.
        return this.getFrameId().hashCode();
    }

    public boolean equals(Object o) {
        return (o instanceof TransactionFrame) && ((TransactionFrame) o).getFrameId().equals(this.getFrameId());
    }

    /**
     * gets description string exclusive of heritage
     * 
     * @return description
     */
    public String toString() {
        // Returns an empty string when the agent guid is 0. The default guid is -1, so a new frame
        // still prints its class and method.
        return (m_agentGuid != 0) ? m_className + ((m_method != null) ? "." + m_method : "") + ((m_queue != null) ? " [" + m_queue + "]" : "") : "";
    }

    public final Object shallowClone() throws CloneNotSupportedException {
        // Shares every field with the original except the children, which start out as none. The
        // parent reference, bag and tags are the same objects.
        TransactionFrame clone = (TransactionFrame) super.clone();
        clone.setChildren(null);
        return clone;
    }

    /**
     * deep clone; children whose parent is this frame are re-parented to the clone
     */
    public final Object clone() throws CloneNotSupportedException {
        TransactionFrame clone = (TransactionFrame) super.clone();
        // super.clone copies references, so each child is cloned recursively. Only children whose
        // parent is this frame are re-parented to the clone, and setParent runs the cycle check.
        // Bag, tags and other maps stay shared with the original.
        if (clone.hasChildren()) {
            List children = clone.getChildren();
            ArrayList cloneChildren = new ArrayList(children.size());
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                TransactionFrame child = (TransactionFrame) iter.next();
                TransactionFrame cloneChild = (TransactionFrame) child.clone();
                if (cloneChild.getParent() == this) {
                    cloneChild.setParent(clone);
                }
                cloneChildren.add(cloneChild);
            }
            clone.setChildren(cloneChildren);
        }
        return clone;
    }

    public Object invoke(InvocationResolver r) throws Exception {
        return r.execute(this, new MegaClassLoader());
    }

    public VSEFrame toVSEFrame() {
        VSEFrame frame = null;
        VSEFrameBuilder.Factory factory = VSEFrameBuilder.Factory.newFactory();
        VSEFrameBuilder builder = factory.newVSEFrameBuilder();
        // Build failures are printed and yield null instead of propagating.
        try {
            frame = builder.buildVSEFrame(this, null);
        } catch (Exception unhandled) {
            unhandled.printStackTrace();
        }
        return frame;
    }

    /**
     * Finds the nearest ancestor matching the constraints.
     * All arguments are optional.
     * 
     * @param matchClassName
     * @param method
     * @param signature
     * @return Returns ancestor matching the constraints, null if not found.
     */
    public TransactionFrame findAncestor(String matchClassName, String method, String signature) {
        TransactionFrame next = m_parent;
        TransactionFrame current;
        // Starts at the parent, never at this frame, and returns the first ancestor for which
        // every non-null constraint matches. With all three constraints null, this is the direct
        // parent. It returns null when the top is reached without a match.
        do {
            current = next;
            if (current == null) {
                break;
            }
            next = current.m_parent;
        } while ((matchClassName != null && !matchClassName.equals(current.m_matchClassName))
                || (method != null && !method.equals(current.m_method)) || (signature != null && !signature.equals(current.m_signature)));
        return current;
    }

    /**
     * Remove frame from parent.
     * 
     * @return returns parent if orphaned
     */
    public TransactionFrame removeFromParent() {
        // Clears only this frame's parent reference and removes it from the parent's list. The
        // parent id string is kept.
        TransactionFrame parent = m_parent;
        m_parent = null;
        if (parent != null) {
            parent.removeChild(this);
        }
        return parent;
    }

    /**
     * Prunes transient stuff & accumulator from this transaction
     * 
     * @param recurse
     *            Prune children too
     */
    public void prune(boolean recurse) {
        // Clears the heavy per-call data. The tags map is replaced with an empty map rather than
        // null. Null arguments and results are passed through the formatter, so their stored value
        // is whatever it formats null as.
        setArguments(null);
        setResult(null);
        setRealSrc(null);
        setRequest(null);
        setRequest2(null);
        setResponse(null);
        setTags(new HashMap());
        setAccumulator(null);
        setTransientState(null);
        if (recurse) {
            if (m_children != null) {
                List children;
                synchronized (m_children) {
                    children = new ArrayList(m_children);
                }
                for (Iterator i = children.iterator(); i.hasNext();) {
                    TransactionFrame child = (TransactionFrame) i.next();
                    child.prune(recurse);
                }
            }
        }
    }
}
