package com.obvelor.lisa.remote.transactions;

import com.obvelor.lisa.remote.plumbing.assembly.TransactionAssemblerUtils;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.formatters.DefaultFormatter;
import com.obvelor.lisa.remote.transactions.formatters.IFormatter;
import com.obvelor.lisa.remote.transactions.serializers.TransactionFrameMarshaller;
import com.obvelor.lisa.remote.transactions.trackers.IAccumulator;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.ZipUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a frame in a transaction tree
 * 
 * @see SamplingFrame for call tree profiling data
 */
public class TransactionFrame implements Serializable, Cloneable {
    /**
     * Changing this value makes previously serialized frames fail to deserialize.
     */
    private static final long serialVersionUID = 8242427568109115785L;

    /**
     * A value used to indicate that no category is assigned
     * to this transaction frame or to identify an "unknown"
     * category.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_DEFAULT = 0;

    /**
     * A value used to indicate that this transaction frame
     * represents a thread.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_THREAD = 5;

    /**
     * A value used to indicate that this transaction frame
     * represents a thrown <code>Throwable</code>.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_THROWABLE = 10;

    /**
     * A value used to indicate that this transaction frame is
     * triggered by a GUI interaction event.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_GUI = 7;

    /**
     * A value used to indicate that this transaction frame is
     * triggered by a logging event.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_LOGGING = 15;

    /**
     * A value used to indicate that this transaction frame represents
     * an HTTP server interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_WEB_HTTP = 20;

    /**
     * A value used to indicate that this transaction frame represents
     * an HTTPS server interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_WEB_HTTPS = 21;

    /**
     * A value used to indicate that this transaction frame represents
     * an HTTP-based web service interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_WS_HTTP = 22;

    /**
     * A value used to indicate that this transaction frame represents
     * an HTTPS-based web service interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_WS_HTTPS = 23;

    /**
     * A value used to indicate that this transaction frame represents
     * a REST HTTP interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_REST_HTTP = 24;

    /**
     * A value used to indicate that this transaction frame represents
     * an RMI interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_RMI = 30;

    /**
     * A value used to indicate that this transaction frame represents
     * an HTTP-based RMI interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_RMI_HTTP = 31;

    /**
     * A value used to indicate that this transaction frame represents
     * an SSL-based RMI interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_RMI_SSL = 32;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction in an EJB container.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_EJB = 40;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with a database.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_JDBC = 50;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with a connector architecture facility.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_JCA = 55;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with a JMS server.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_JMS = 60;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with an MQ family server.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_MQ = 61;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with an WebMethods server.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_WM = 62;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with an Tibco family server.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_TIBCO = 64;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with an BW family server.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_BW = 64;

    /**
     * A value used to indicate that this transaction frame represents
     * an transaction involving an BW web services element.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_BW_WS = 65;

    /**
     * A value used to indicate that this transaction frame represents
     * an transaction involving an BW HTTP web services element.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_BW_WS_HTTP = 66;

    /**
     * A value used to indicate that this transaction frame represents
     * an transaction involving an BW HTTPS web services element.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_BW_WS_HTTPS = 67;

    /**
     * A value used to indicate that this transaction frame represents
     * an transaction involving an BW JMS element.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_BW_JMS = 68;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with an AMX family server.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_AMX = 70;

    /**
     * A value used to indicate that this transaction frame represents
     * a transactional interaction with the framework itself.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_FRAMEWORK = 80;

    /**
     * A value used to indicate that this transaction frame represents
     * a client transaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_CLIENT = 90;

    /**
     * A value used to indicate that this transaction frame represents
     * an WPS protocol interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_WPS = 120;

    /**
     * A value used to indicate that this transaction frame represents
     * a default DN interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_DN_DEFAULT = 1000;

    /**
     * A value used to indicate that this transaction frame represents
     * a DN remoting interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_DN_REMOTING = 1010;

    /**
     * A value used to indicate that this transaction frame represents
     * a DN SQL interaction.
     *
     * @see #getCategory
     */
    public static final int CATEGORY_DN_SQL = 1020;

    // LISA internal keys for the bag
    public static final String FRAME_ID_KEY = "lisaFrameID";

    /**
     * The bag keys and field names are plain string constants. Changing any of them breaks lookups
     * that use the old text.
     */
    public static final String FRAME_ROOT_KEY = "lisaFrameRoot";

    public static final String FRAME_REMOTE_IP_KEY = "lisaFrameRemoteIP";

    public static final String FIELD_AGENT_ID = "AGENT_ID";

    public static final String FIELD_CLASSNAME = "CLASSNAME";

    public static final String FIELD_METHOD = "METHOD";

    public static final String FIELD_CATEGORY = "CATEGORY";

    public static final String FIELD_LOCAL_IP = "LOCAL_IP";

    public static final String FIELD_LOCAL_PORT = "LOCAL_PORT";

    public static final String FIELD_REMOTE_IP = "REMOTE_IP";

    public static final String FIELD_REMOTE_PORT = "REMOTE_PORT";

    /**
     * TCP pipe id is just the full construction of this
     * <local ip>:<local port>-<remote port>:<remote ip>
     */
    public static final String FIELD_TCP_PIPE = "TCP_PIPE";

    public static final String FIELD_TCP_BYTES = "TCP_BYTES";

    public static final String FIELD_TCP_PAYLOAD = "TCP_PAYLOAD";

    /**
     * Base weight flag.
     */
    private static final int WEIGHT_BASE = 1;

    /**
     * Weight flag: do not merge this frame with itself.
     */
    public static final int WEIGHT_NO_MERGE_FRAMES = WEIGHT_BASE;

    /**
     * Weight flag: copy the invocation arguments.
     */
    public static final int WEIGHT_CAPTURE_ARGS = WEIGHT_BASE << 1;

    /**
     * Weight flag: copy the request and response messages.
     */
    public static final int WEIGHT_CAPTURE_REQUEST_RESPONSE = WEIGHT_BASE << 2;

    /**
     * Weight flag: instruct XStream to marshal this frame's request and response.
     */
    public static final int WEIGHT_XSTREAM_REQUEST_RESPONSE = WEIGHT_BASE << 3;

    // bits
    /**
     * Base flag.
     * 
     * @see #getFlags
     */
    public static final long FLAG_BASE = 1;

    /**
     * Indicates a "lightweight" transaction.
     * 
     * @see #getFlags
     */
    public static final long FLAG_LIGHTWEIGHT = FLAG_BASE;

    /**
     * Indicates that this frame is the root frame in a local call.
     * 
     * @see #getFlags
     */
    public static final long FLAG_LOCAL_ROOT = FLAG_BASE << 1;

    /**
     * Indicates that this frame is the root frame in a global call:
     * one that spans the full scope of all agents participating
     * in the transaction.
     * 
     * @see #getFlags
     */
    public static final long FLAG_GLOBAL_ROOT = FLAG_BASE << 2;

    /**
     * Indicates that this frame is pinned.
     * 
     * @see #getFlags
     */
    public static final long FLAG_PIN = FLAG_BASE << 3;

    /**
     * Indicates that this frame is part of an archive.
     * 
     * @see #getFlags
     */
    public static final long FLAG_ARCHIVE = FLAG_BASE << 4;

    /**
     * Indicates that this frame represents the cause of a callback.
     * 
     * @see #getFlags
     */
    public static final long FLAG_INCOMING = FLAG_BASE << 5;

    /**
     * Indicates that this frame represents a callback-causing
     * outgoing call
     * 
     * @see #getFlags
     */
    public static final long FLAG_OUTGOING = FLAG_BASE << 6;

    /**
     * Indicates that this frame represents an exit point on the
     * boundary of agency.
     * 
     * @see #getFlags
     */
    public static final long FLAG_EXIT_POINT = FLAG_BASE << 7;

    /**
     * Indicates that this frame represents a point at which the 
     * instrumentation package is active.
     * 
     * @see #getFlags
     */
    public static final long FLAG_INSTRUMENTED = FLAG_BASE << 8;

    /**
     * Indicates that this frame represents a point at which the 
     * processing spawned asynchronously.
     * 
     * @see #getFlags
     */
    public static final long FLAG_ASYNCHRONOUS = FLAG_BASE << 9;

    /**
     * Indicates that this frame was part of a recording session.
     * 
     * @see #getFlags
     */
    public static final long FLAG_VSE_RECORD = FLAG_BASE << 10;

    /**
     * Indicates that this frame was part of a playback session.
     * 
     * @see #getFlags
     */
    public static final long FLAG_VSE_PLAYBACK = FLAG_BASE << 11;

    /**
     * Indicates that this frame is incomplete.
     * 
     * @see #getFlags
     */
    public static final long FLAG_INCOMPLETE = FLAG_BASE << 12;

    /**
     * Indicates that this frame was forwarded.
     * 
     * @see #getFlags
     */
    public static final long FLAG_FORWARDED = FLAG_BASE << 13;

    /**
     * Indicates that this client transaction must be returned immediately.
     * 
     * @see #getFlags
     */
    public static final long FLAG_ALWAYS_WAIT = FLAG_BASE << 14;

    // java modifiers: make ours start at 15
    /**
     * Modifier mask denoting <code>public</code> access.
     * 
     * @see #getModifiers
     */
    public static final long MOD_PUBLIC = 1;

    /**
     * Modifier mask denoting <code>private</code> access.
     * 
     * @see #getModifiers
     */
    public static final long MOD_PRIVATE = MOD_PUBLIC << 1;

    /**
     * Modifier mask denoting <code>protected</code> access.
     * 
     * @see #getModifiers
     */
    public static final long MOD_PROTECTED = MOD_PUBLIC << 2;

    /**
     * Modifier mask denoting <code>static</code> access.
     * 
     * @see #getModifiers
     */
    public static final long MOD_STATIC = MOD_PUBLIC << 3;

    /**
     * Modifier mask denoting implementor
     * 
     * @see #getModifiers
     */
    public static final long MOD_IMPLEMENTOR = MOD_PUBLIC << 15;

    /**
     * Modifier mask denoting annotated remote 
     * 
     * @see #getModifiers
     */
    public static final long MOD_ANNOTATED_REMOTE = MOD_PUBLIC << 16;

    // default formatter
    private static final IFormatter s_formatter = new DefaultFormatter();

    // ordinal support
    private static final Object s_ordilock = new Object();

    private static long s_ordinal = 0;

    // formatting
    private transient IFormatter m_formatter = null;

    // we need to protect against cycles
    private TransactionFrame m_parent = null;

    // list of children
    private List m_children = null;

    // chainable id's
    private String m_parentId;

    private String m_frameId;

    private String m_transactionId;

    // attributed to agent
    private long m_agentGuid = -1;

    // sort unique number
    private long m_ordinal = -1;

    // bit flags: start at low bits
    private long m_flags;

    private int m_category;

    // tcp accounting
    private String m_localIP;

    private int m_localPort;

    private String m_remoteIP;

    private int m_remotePort;

    private String m_queue;

    private String m_threadName;

    // method accounting
    private String m_actualClassName;

    private String m_className;

    private String m_source;

    private String m_method;

    private String m_signature;

    private long m_modifiers;

    private String m_arguments;

    private String m_result;

    // session
    private String m_sessionId;

    // user/session/global
    private long m_hits;

    // timing
    private long m_time;

    private long m_clockDuration;

    private long m_cpuDuration;

    // state
    private String m_state;

    // request and response portions
    private String m_request;

    private String m_response;

    // processing cost
    private String m_lekInfo;

    private long m_complexity;

    // bag o info
    private Map m_bag;

    // embedded profile frame
    private SamplingFrame m_callTree;

    // transient, temp data fields
    private transient String m_cdata;

    private transient byte[] m_bdata;

    private transient Object m_transientState;

    private transient StringBuffer m_sent;

    private transient StringBuffer m_received;

    // logging, tracking, etc..
    private transient IAccumulator m_accumulator;

    // some products need to pass around concrete source objects
    private transient Object m_realSrc;

    private transient boolean m_manualStack;

    private transient int m_size;

    private transient boolean m_running;

    private transient boolean m_waiting;

    private transient WeakReference m_runnable;

    private transient SocketMessage m_socketMsg;

    /**
     * Ctor
     */
    public TransactionFrame() {
        this(s_formatter, false);
    }

    /**
     * 
     * @param nature <boolean> - true to create no id, false otherwise.
     */
    public TransactionFrame(boolean nature) {
        this(s_formatter, nature);
    }

    /**
     * Ctor
     * 
     * @param formatter <IFormatter> - the argument formatter.
     * @param nature <boolean> - true to create no id, false otherwise.
     */
    public TransactionFrame(IFormatter formatter, boolean nature) {
        m_formatter = formatter;
        // With nature true the frame has no frame id and no transaction id. hashCode and equals
        // need a frame id, so such a frame must receive one before it goes into hash collections.
        if (!nature) {
            m_frameId = UUID.newUUID();
            // assumes root
            m_transactionId = m_frameId;
        }
        // The ordinal counter is shared across threads and needs the lock to give each frame a
        // unique, increasing number. It is static and starts at zero in each JVM, so ordinals are
        // only comparable within one process.
        synchronized (s_ordilock) {
            m_ordinal = s_ordinal++;
        }
    }

    /**
     * Returns the frame identifier string.
     * 
     * @return <String> - ID string.
     */
    public String getFrameId() {
        return m_frameId;
    }

    /**
     * Sets the frame ID.
     * 
     * @param frameId <String> - the id to set.
     */
    public void setFrameId(String frameId) {
        m_frameId = frameId;
        // Only direct children have their parent id rewritten. Transaction ids and deeper
        // descendants are not changed.
        if (m_children != null) {
            // kids are my parent
            Iterator i = m_children.iterator();
            while (i.hasNext()) {
                TransactionFrame child = (TransactionFrame) i.next();
                child.m_parentId = frameId;
            }
        }
    }

    /**
     * Returns the parent id string.
     * 
     * @return <String> - ID string.
     */
    public String getParentId() {
        return m_parentId;
    }

    /**
     * Sets the parent id.
     * 
     * @param parentId <String> - the parentId to set.
     */
    public void setParentId(String parentId) {
        m_parentId = parentId;
        // keep the parent's frame id and its children in sync
        if (m_parent != null) {
            m_parent.m_frameId = parentId;
            if (m_parent.m_children != null) {
                Iterator i = m_parent.m_children.iterator();
                while (i.hasNext()) {
                    TransactionFrame child = (TransactionFrame) i.next();
                    child.m_parentId = parentId;
                }
            }
        }
    }

    /**
     * Returns the transaction id string.
     * 
     * @return <String> - ID string.
     */
    public String getTransactionId() {
        return m_transactionId;
    }

    /**
     * Sets the transaction id.
     * 
     * @param transactionId <String> - the id to set.
     */
    public void setTransactionId(String transactionId) {
        m_transactionId = transactionId;
    }

    /**
     * Pushes transaction Id down through all children.
     */
    public void pushTransactionId() {
        // The whole subtree is visited depth-first and gets this frame's transaction id.
        // getChildren creates an empty list on leaves, so it is never null here.
        Iterator i = getChildren().iterator();
        while (i.hasNext()) {
            TransactionFrame child = (TransactionFrame) i.next();
            child.setTransactionId(getTransactionId());
            child.pushTransactionId();
        }
    }

    /**
     * Returns the parent frame.
     * 
     * @return <TransactionFrame> - the parent frame.
     */
    public TransactionFrame getParent() {
        return m_parent;
    }

    /**
     * Sets the parent frame and takes its frame id as this frame's
     * parent id.
     * 
     * @param parent <TransactionFrame> - the parent frame.
     */
    public void setParent(TransactionFrame parent) {
        m_parent = parent;
        // This frame takes its parent id from the parent's current frame id. A later change to the
        // parent's id reaches this frame only through setFrameId on the parent.
        m_parentId = m_parent != null ? m_parent.getFrameId() : null;
        // The cycle check runs after both fields are set. When it throws, the frame is left
        // pointing at the offending parent.
        checkForCycles();
    }

    /**
     * Checks for cycles in the parent hierarchy.
     */
    private void checkForCycles() {
        // The walk starts at the parent and follows parents upward. Reaching this frame again
        // means the new parent link has closed a loop.
        TransactionFrame frame = m_parent;
        while (frame != null) {
            if (frame == this) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(toString());
                TransactionFrame f2 = m_parent;
                // This loop builds the path backwards, so the message reads from the start of the
                // cycle through to this frame.
                while (f2 != null) {
                    buffer.insert(0, " -> ").insert(0, f2.toString());
                    if (f2 == this) {
                        break;
                    }
                    f2 = f2.getParent();
                }
                buffer.insert(0, "Cycle detected in Transaction tree: ");
                IllegalStateException e = new IllegalStateException(buffer.toString());
                // The error is logged only at debug level, but the exception is always thrown. A
                // caller that links a frame under its own descendant fails there.
                if (Log.getLogger().isDebugEnabled()) {
                    Log.getLogger().error(e.getMessage(), e);
                }
                throw e;
            }

            frame = frame.getParent();
        }
    }

    /**
     * Returns a list of the children on this frame.
     * 
     * @return <List[TransactionFrame]> - child frames - live reference.
     */
    public List getChildren() {
        if (m_children == null) {
            m_children = new ArrayList();
        }
        return m_children;
    }

    /**
     * Sets the child frame collection.
     * 
     * @param children <List[TransactionFrame]> - children - live reference.
     */
    public void setChildren(List children) {
        m_children = children;
    }

    /**
     * Returns true if this frame has children.
     * 
     * @return <boolean> - true if has children, false otherwise.
     */
    public boolean hasChildren() {
        return m_children != null && m_children.size() > 0;
    }

    /**
     * Returns the GUID of the agent that produced this frame.
     * 
     * @return <long> - agent GUID.
     */
    public long getAgentGuid() {
        return m_agentGuid;
    }

    /**
     * Sets the GUID of the agent that produced this frame.
     * 
     * @param guid <long> - client's agent that submitted this frame.
     */
    public void setAgentGuid(long guid) {
        m_agentGuid = guid;
    }

    /**
     * Returns a user-friendly display string for known categories.
     * 
     * @return <String> - display string.
     */
    public String getDisplay() {
        return FrameUtils.getDisplay(this);
    }

    /**
     * Returns the ordinal.
     * 
     * @return <long> - the ordinal.
     */
    public long getOrdinal() {
        return m_ordinal;
    }

    /**
     * Sets the ordinal.
     * 
     * @param ordinal <long> - the ordinal to set.
     */
    public void setOrdinal(long ordinal) {
        m_ordinal = ordinal;
    }

    /**
     * Returns the local IP string.
     * 
     * @return <String> - IP string.
     */
    public String getLocalIP() {
        return m_localIP;
    }

    /**
     * Sets the local IP string.
     * 
     * @param ip <String> - the IP string to set.
     */
    public void setLocalIP(String ip) {
        m_localIP = ip;
    }

    /**
     * Returns the local port.
     * 
     * @return <int> - local port.
     */
    public int getLocalPort() {
        return m_localPort;
    }

    /**
     * Sets the local port.
     * 
     * @param port <int> - the local port to set.
     */
    public void setLocalPort(int port) {
        m_localPort = port;
    }

    /**
     * Returns the local address - in ip:port form.
     * 
     * @return <String> - local address.
     */
    public String getLocalAddress() {
        // A missing IP prints as "null", for example "null:0".
        return getLocalIP() + ":" + getLocalPort();
    }

    /**
     * Sets the local address (ip + port) from string in %ip:%port form.
     * 
     * @param address <String> - the address string to parse.
     */
    public void setLocalAddress(String address) {
        // The last colon is used so that an IPv6 address keeps its inner colons, for example
        // "::1:8080" becomes IP "::1" and port 8080. Without a colon nothing changes. A
        // non-numeric port throws NumberFormatException after the IP has already been set.
        int colonIdx = address.lastIndexOf(':');
        if (colonIdx != -1) {
            setLocalIP(address.substring(0, colonIdx));
            setLocalPort(Integer.parseInt(address.substring(colonIdx + 1)));
        }
    }

    /**
     * Returns the remote IP string.
     * 
     * @return <String> - IP string.
     */
    public String getRemoteIP() {
        return m_remoteIP;
    }

    /**
     * Sets the remote IP string.
     * 
     * @param ip <String> - the IP string to set.
     */
    public void setRemoteIP(String ip) {
        m_remoteIP = ip;
    }

    /**
     * Returns the remote port.
     * 
     * @return <int> - remote port.
     */
    public int getRemotePort() {
        return m_remotePort;
    }

    /**
     * Sets the remote port.
     * 
     * @param port <int> - the remote port to set.
     */
    public void setRemotePort(int port) {
        m_remotePort = port;
    }

    /**
     * Returns the remote address - in ip:port form.
     * 
     * @return <String> - remote address.
     */
    public String getRemoteAddress() {
        return getRemoteIP() + ":" + getRemotePort();
    }

    /**
     * Sets the remote address (ip + port) from string in %ip:%port form.
     * 
     * @param address <String> - the address string to parse.
     */
    public void setRemoteAddress(String address) {
        // Parsing works the same way as setLocalAddress: the split is at the last colon, input
        // without a colon is ignored, and a bad port throws after the IP has been set.
        int colonIdx = address.lastIndexOf(':');
        if (colonIdx != -1) {
            setRemoteIP(address.substring(0, colonIdx));
            setRemotePort(Integer.parseInt(address.substring(colonIdx + 1)));
        }
    }

    /**
     * Returns the queue id string for this frame.
     * 
     * @return <String> - the queue id string
     */
    public String getQueue() {
        return m_queue;
    }

    /**
     * Sets the queue id string for this frame.
     * 
     * @param queue <String> - the queue id string
     */
    public void setQueue(String queue) {
        m_queue = queue;
    }

    /**
     * Returns the thread name.
     * 
     * @return <String> - the thread name.
     */
    public String getThreadName() {
        return m_threadName;
    }

    /**
     * Sets the thread name.
     * 
     * @param threadName <String> - the thread name.
     */
    public void setThreadName(String threadName) {
        m_threadName = threadName;
    }

    /**
     * Returns the call's signature
     * 
     * @return <String> - signature.
     */
    public String getSignature() {
        return m_signature;
    }

    /**
     * Sets the signature for this call
     * 
     * @param signature <String> - the signature to set.
     */
    public void setSignature(String signature) {
        m_signature = signature;
    }

    /**
     * Returns the frame's modifiers
     * 
     * @return <long> - the modifiers.
     */
    public long getModifiers() {
        return m_modifiers;
    }

    /**
     * Sets the frame's modifiers
     * 
     * @param modifiers <long> - the modifiers to set.
     */
    public void setModifiers(long modifiers) {
        m_modifiers = modifiers;
    }

    /**
     * Returns true if this call was declared public
     * 
     * @return <boolean> - true if declared public, false otherwise.
     */
    public boolean isPublic() {
        return (m_modifiers & MOD_PUBLIC) != 0;
    }

    /**
     * Returns true if this call was declared private
     * 
     * @return <boolean> - true if declared private, false otherwise.
     */
    public boolean isPrivate() {
        return (m_modifiers & MOD_PRIVATE) != 0;
    }

    /**
     * Returns true if this call was declared protected
     * 
     * @return <boolean> - true if declared protected, false otherwise.
     */
    public boolean isProtected() {
        return (m_modifiers & MOD_PROTECTED) != 0;
    }

    /**
     * Returns true if this call was declared package
     * 
     * @return <boolean> - true if declared package, false otherwise.
     */
    public boolean isPackage() {
        // Package access means none of the public, private or protected bits is set. The static
        // and higher modifier bits do not affect the result.
        return (m_modifiers & (MOD_PUBLIC | MOD_PRIVATE | MOD_PROTECTED)) == 0;
    }

    /**
     * Returns true if this call was declared static
     * 
     * @return <boolean> - true if declared static, false otherwise.
     */
    public boolean isStatic() {
        return (m_modifiers & MOD_STATIC) != 0;
    }

    /**
     * Returns true if this call was declared implementor
     * 
     * @return <boolean> - true if declared implementor, false otherwise.
     */
    public boolean isImplementor() {
        return (m_modifiers & MOD_IMPLEMENTOR) != 0;
    }

    /**
     * Returns true if this call was declared annotated remote
     * 
     * @return <boolean> - true if declared annotated remote, false otherwise.
     */
    public boolean isAnnotatedRemote() {
        return (m_modifiers & MOD_ANNOTATED_REMOTE) != 0;
    }

    /**
     * Returns the class name for this invocation.
     * 
     * @return <String> - the class name.
     */
    public String getClassName() {
        return m_className;
    }

    /**
     * Sets the class name for this invocation.
     * 
     * @param className <String> - the class name to set.
     */
    public void setClassName(String className) {
        m_className = className;
    }

    /**
     * Returns the actual class name for the source object.
     * 
     * @return <String> - the class name.
     */
    public String getActualClassName() {
        return m_actualClassName;
    }

    /**
     * Returns the string rep of the source object.
     * 
     * @return <String> - the display string.
     */
    public String getSource() {
        return m_source;
    }

    /**
     * Sets the source object display reference and remembers the
     * actual class for that object.
     * 
     * @param source <Object> - source object.
     */
    public void setSource(Object source) {
        if (source instanceof String) {
            m_actualClassName = String.class.getName();
            m_source = (String) source;
        } else {
            // A null source falls back to the declared class name, so the display reads
            // "[className] " followed by whatever the formatter renders for null.
            m_actualClassName = source != null ? source.getClass().getName() : m_className;
            // This uses the per-instance formatter. That field is transient, so it is not carried
            // through Java serialization.
            m_source = "[" + m_actualClassName + "] " + m_formatter.format(source);
        }
    }

    /**
     * Sets the source of this frame using client rules - just the formatted
     * output.
     * 
     * @param source <Object> - source object.
     */
    public void setClientSource(Object source) {
        m_source = m_formatter.format(source);
    }

    /**
     * Returns the method name that was invoked.
     * 
     * @return <String> - the method name.
     */
    public String getMethod() {
        return m_method;
    }

    /**
     * Sets the method name that was invoked.
     * 
     * @param method <String> - the name of the method that was invoked.
     */
    public void setMethod(String method) {
        m_method = method;
    }

    /**
     * Returns the string representations of the arguments that
     * were passed to the method invocation.
     * 
     * @return <String[]> - array of arguments as display strings.
     */
    public String[] getArguments() {
        // split on commas, each optionally followed by a space
        return (m_arguments != null ? m_arguments.split(",\\s?") : new String[0]);
    }

    /**
     * Sets the string representations of the arguments that
     * were passed to the method invocation.
     * 
     * @param arguments <Object[]> - array of arguments.
     */
    public void setArguments(Object[] arguments) {
        m_arguments = m_formatter.format(arguments);
    }

    /**
     * Returns the argument string - as captured - may be in any form
     * 
     * @return <String> - the argument string.
     */
    public String getArgumentsString() {
        return m_arguments;
    }

    /**
     * Sets the argument string as is - may be in any form
     * 
     * @param arguments <String> - the argument string.
     */
    public void setArgumentsString(String arguments) {
        m_arguments = arguments;
    }

    /**
     * Returns the string repr of the result of the method invocation.
     * 
     * @return <String> - result display string.
     */
    public String getResult() {
        return m_result;
    }

    /**
     * Sets the string repr of the result of the method invocation.
     * 
     * @param result <Object> - the result object.
     */
    public void setResult(Object result) {
        m_result = m_formatter.format(result);
    }

    /**
     * Returns the client session identifier.
     * 
     * @return <String> - session id.
     */
    public String getSessionId() {
        return m_sessionId;
    }

    /**
     * Sets the client session identifier.
     * 
     * @param sessionId <String> - session id.
     */
    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;
    }

    /**
     * Returns the hit count.
     * 
     * @return <long> - hit count.
     */
    public long getHits() {
        return m_hits;
    }

    /**
     * Sets the hit count.
     * 
     * @param hits <long> - the number of hits.
     */
    public void setHits(long hits) {
        m_hits = hits;
    }

    /**
     * Returns the wall clock time associated with the method invocation.
     * 
     * @return <long> - clock time, if captured.
     */
    public long getTime() {
        return m_time;
    }

    /**
     * Sets the wall clock time value associate with the method invocation.
     * 
     * @param time <long> - clock time.
     */
    public void setTime(long time) {
        m_time = time;
    }

    /**
     * Returns the absolute clock duration associated with the method invocation.
     * 
     * @return <long> - clock duration, if captured.
     */
    public long getClockDuration() {
        return m_clockDuration;
    }

    /**
     * Sets the absolute clock duration value associate with the method invocation.
     * 
     * @param clockDuration <long> - absolute clock duration.
     */
    public void setClockDuration(long clockDuration) {
        m_clockDuration = clockDuration;
    }

    /**
     * Returns the cpu clock duration associated with the method invocation.
     * 
     * @return <long> - cpu clock duration, if captured.
     */
    public long getCpuDuration() {
        return m_cpuDuration;
    }

    /**
     * Sets the cpu clock duration value associate with the method invocation.
     * 
     * @param cpuDuration <long> - absolute cpu duration.
     */
    public void setCpuDuration(long cpuDuration) {
        m_cpuDuration = cpuDuration;
    }

    /**
     * Returns the decompressed state string.
     * 
     * @return <String> - state display string.
     */
    public String getState() {
        // The stored value is whatever compress() left behind. Setters store plain text, so this
        // relies on ZipUtils.decompress accepting both forms.
        return ZipUtils.decompress(m_state);
    }

    /**
     * Returns the state string as stored, possibly compressed.
     * 
     * @return <String> - compressed state reference or null.
     */
    public String getStateCompressed() {
        return m_state;
    }

    /**
     * Sets the state string. Calls toString on the object
     * to get clean string data
     * 
     * @param state <Object> - the state object.
     */
    public void setState(Object state) {
        // Only the toString form is kept. The object itself is not retained.
        m_state = (state != null ? state.toString() : null);
    }

    /**
     * Returns the request message, if any, associated with the method
     * invocation as a <code>String</code>.
     * 
     * @return <String> - an inflated request message.
     */
    public String getRequest() {
        return ZipUtils.decompress(m_request);
    }

    /**
     * Returns the request message, if any, associated with the method
     * invocation as a <code>String</code> that has been compressed.
     * 
     * @return <String> - a compressed request string or null
     */
    public String getRequestCompressed() {
        return m_request;
    }

    /**
     * Sets a message payload as the method invocation request message,
     * trimmed.
     * 
     * @param request <String> - message from remote execution or local invocation.
     * 
     * @see #getRequestCompressed
     */
    public void setRequest(String request) {
        // Requests are stored trimmed and uncompressed until compress() runs over the tree.
        m_request = (request != null ? request.trim() : null);
    }

    /**
     * Returns the response message, if any, associated with the method
     * invocation as a <code>String</code>.
     * 
     * @return <String> - an inflated response message.
     */
    public String getResponse() {
        return ZipUtils.decompress(m_response);
    }

    /**
     * Returns the compressed response message, if any, associated with the method
     * invocation as a <code>String</code>. 
     * 
     * @return <String> - a compressed response string or null
     */
    public String getResponseCompressed() {
        return m_response;
    }

    /**
     * Sets a message payload as the method invocation response message,
     * trimmed.
     * 
     * @param response <String> - message from remote execution or local invocation.
     * 
     * @see #getResponseCompressed
     */
    public void setResponse(String response) {
        m_response = (response != null ? response.trim() : null);
    }

    /**
     * Returns the LEK info if it was captured
     * 
     * @return <String> - decompressed lek info, or empty if none.
     */
    public String getLekInfo() {
        // may be null
        return (m_lekInfo != null ? ZipUtils.decompress(m_lekInfo) : "");
    }

    /**
     * Sets the LEK info if captured.
     *
     * @param lekInfo <String> - compressed lek info.
     */
    public void setLekInfo(String lekInfo) {
        m_lekInfo = lekInfo;
    }

    /**
     * Returns the complexity
     * 
     * @return <long> - the complexity.
     */
    public long getComplexity() {
        return m_complexity;
    }

    /**
     * Sets the complexity for the frame
     * 
     * @param complexity <long> - the complexity metric to set.
     */
    public void setComplexity(long complexity) {
        m_complexity = complexity;
    }

    /**
     * Returns the call tree profile data - if available.
     * 
     * @return <SamplingFrame> - profile data.
     */
    public SamplingFrame getCallTree() {
        return m_callTree;
    }

    /**
     * Sets the call tree profile data.
     * 
     * @param callTree <SamplingFrame> - profile data.
     */
    public void setCallTree(SamplingFrame callTree) {
        m_callTree = callTree;
    }

    /**
     * Returns the bag o things map for this frame or null.
     * 
     * @return <Map[String, String]> - bag of things.
     */
    public Map getBag() {
        return m_bag;
    }

    /**
     * Sets the bag o things map for this frame.
     * 
     * @param bag <Map[String, String]> - the bag to set.
     */
    public void setBag(Map bag) {
        m_bag = bag;
    }

    /**
     * Returns a value from this frames bag o things by key or null
     * if none or not found.
     * 
     * @param key <String> - the key to search for.
     * @return <String> - null or the found value.
     */
    public String get(String key) {
        return m_bag != null ? (String) m_bag.get(key) : null;
    }

    /**
     * Sets a value in the bag for the given key inflating the 
     * bag if necessary.
     * 
     * @param key <String> - the key to set.
     * @param value <String> - the value to set.
     */
    public void set(String key, String value) {
        if (m_bag == null) {
            // The bag is created lazily. getBag returns null until the first set call or setBag.
            m_bag = new HashMap();
        }
        m_bag.put(key, value);
    }

    /**
     * Returns this frame's category.
     * 
     * @return <int> - the category.
     */
    public int getCategory() {
        return m_category;
    }

    /**
     * Sets this frame's category to the given value.
     * 
     * @param category <int> - the category for this frame.
     */
    public void setCategory(int category) {
        m_category = category;
    }

    /**
     * The cdata string for this frame, if there is one.
     * 
     * @return <String> - cdata, may be null.
     */
    public String getCdata() {
        return m_cdata;
    }

    /**
     * Sets the cdata for this frame - may be null.
     * 
     * @param cdata <String> - the cdata to set.
     */
    public void setCdata(String cdata) {
        m_cdata = cdata;
    }

    /**
     * Returns a transient byte array object.
     * 
     * @return <byte[]> - the bdata.
     */
    public byte[] getBdata() {
        return m_bdata;
    }

    /**
     * Sets the binary data into this frame as transient.
     * 
     * @param bdata <byte[]> - the bdata to set.
     */
    public void setBdata(byte[] bdata) {
        m_bdata = bdata;
    }

    /**
     * Returns the transient opaque state object for this transaction, if present.
     * 
     * @return <Object> - the transient state.
     */
    public Object getTransientState() {
        return m_transientState;
    }

    /**
     * Sets the given opaque state into this frame as transient.
     * 
     * @param state <Object> - the state to set.
     */
    public void setTransientState(Object state) {
        m_transientState = state;
    }

    /**
     * Returns the data sent buffer if present.
     * 
     * @return <String> - sent data.
     */
    public String getSentData() {
        return m_sent != null ? m_sent.toString() : null;
    }

    /**
     * Adds sent data to the send buffer.
     * 
     * @param data <String> - the data string sent.
     */
    public void addSentData(String data) {
        if (m_sent == null) {
            m_sent = new StringBuffer();
        }
        m_sent.append(data);
    }

    /**
     * Returns the data received buffer if present.
     * 
     * @return <String> - received data.
     */
    public String getReceivedData() {
        return m_received != null ? m_received.toString() : null;
    }

    /**
     * Adds received data to the receive buffer.
     * 
     * @param data <String> - the data string received.
     */
    public void addReceivedData(String data) {
        if (m_received == null) {
            m_received = new StringBuffer();
        }
        m_received.append(data);
    }

    /**
     * Returns the log accumulator.
     * 
     * @return <IAccumulator> - the log accumulator.
     */
    public IAccumulator getAccumulator() {
        return m_accumulator;
    }

    /**
     * Sets the log accumulator for this frame.
     * 
     * @param accumulator <IAccumulator> - a log accumulator.
     */
    public void setAccumulator(IAccumulator accumulator) {
        m_accumulator = accumulator;
    }

    /**
     * Commits this tree and returns true if it has running elements.
     * 
     * @param aux <Map> - the blocking runnables, may be null.
     * @return <boolean> - true if something blocking.
     */
    public boolean commit(Map aux) {
        // if we have a log accumulator, commit it
        if (m_accumulator != null) {
            // may set the response message
            String msg = m_accumulator.commit();
            if (msg != null) {
                setResponse(msg);
            }
            // Response and request are merged only between nested frames of the same category
            // where both have accumulators. Frames of other categories keep their own payloads.
            if (m_parent != null && m_parent.getCategory() == getCategory() && m_parent.getAccumulator() != null) {
                // if this accumulator is empty
                // and the parent has a response, use the parents
                if (m_accumulator.isEmpty() && m_parent.getResponseCompressed() != null) {
                    setResponse(m_parent.getResponse());
                }
                // if the parent has a request, but we don't,
                // take the parent's if larger
                if (m_parent.getRequestCompressed() != null
                        && (getRequestCompressed() == null
                        || m_parent.getRequestCompressed().length() > getRequestCompressed().length())) {
                    // The parent's request wins when this frame has none, or when the parent's
                    // stored form is longer. The comparison uses the stored, possibly compressed,
                    // lengths.
                    setRequest(m_parent.getRequest());
                }
                // if the parent has only this child, take the parent's
                // place under the grandparent
                TransactionFrame grandParent = m_parent.getParent();
                // The frame is promoted only when it is its parent's sole child. The parent is
                // then dropped from the grandparent's list and this frame takes its place, so the
                // redundant wrapper disappears. With siblings present, the tree shape is kept and
                // only the parent's response is cleared.
                if (grandParent != null && m_parent.getChildren().size() == 1) {
                    // bump myself up one - dropping the parent reference
                    grandParent.getChildren().remove(m_parent);
                    grandParent.getChildren().add(this);
                    setParent(grandParent);
                } else {
                    // suppress redundant response output on nested accumulators
                    m_parent.setResponse(null);
                }
            }
        }

        // assume nothing running
        boolean ret = false;

        // check all kids too
        if (m_children != null) {
            // iterate a copy since children may remove themselves
            Iterator i = new ArrayList(getChildren()).iterator();
            // The loop runs over a copy because a child's commit may remove that child from this
            // list, or add a promoted grandchild to it.
            while (i.hasNext()) {
                TransactionFrame child = (TransactionFrame) i.next();
                // The result is OR-ed so that one blocking descendant makes the whole subtree
                // report true.
                ret |= child.commit(aux);
            }
        }

        // a running thread still holding start times (> 10 min values)
        // gets them converted to elapsed durations
        if (m_running && getCategory() == CATEGORY_THREAD && getClockDuration() > 1000 * 60 * 10) {
            // A running thread frame still holds start readings here, so each duration becomes
            // elapsed time as "now minus start". For example, a start of 1,000,000 ms read at
            // 1,250,000 ms gives 250,000 ms. Any value above ten minutes (600,000) is read as a
            // start reading rather than a duration.
            setClockDuration(TimerUtils.getWallClockTime() - getClockDuration());
            setCpuDuration(TimerUtils.getThreadCpuTime() - getCpuDuration());
        }

        // if we have the auxiliary map
        if (m_running && aux != null) {
            // exclude non-gui at root level
            if (getRoot().getCategory() == CATEGORY_GUI) {
                // we are concerned with all gui type tasks
                ret |= aux.containsKey(getRunnable());
            } else {
                // A non-GUI running frame is removed from the auxiliary map and detached from its
                // parent, which also drops its whole subtree from the tree.
                aux.remove(getRunnable());
                // guard
                if (m_parent != null) {
                    // cut myself out of the tree
                    // (will kill children as well)
                    m_parent.getChildren().remove(this);
                }
            }
        }

        // The result is true only when some GUI-rooted running frame, here or below, is still
        // present in the auxiliary map.
        return ret;
    }

    /**
     * Prepares the frame for serialization.
     */
    public void onSend() {
        // Accumulator content held as transient state would be lost on serialization, so it is
        // committed into the serialized state string first.
        if (m_transientState instanceof IAccumulator) {
            // let accumulator serialize its content
            setState(((IAccumulator) m_transientState).commit());
        }
    }

    /**
     * Compresses the strings on this frame and all children
     */
    public void compress() {
        // State, request and response are compressed in place for this frame and every descendant.
        // The getters without the "Compressed" suffix inflate them again.
        m_state = ZipUtils.compress(m_state);
        m_request = ZipUtils.compress(m_request);
        m_response = ZipUtils.compress(m_response);

        if (hasChildren()) {
            Iterator iter = getChildren().iterator();
            while (iter.hasNext()) {
                ((TransactionFrame) iter.next()).compress();
            }
        }
    }

    /**
     * Collapses this subtree, down to this node.
     * 
     * @return <TransactionFrame> - orphaned subtree collapsed at this point.
     */
    public TransactionFrame collapse() {
        return FrameUtils.collapse(this);
    }

    /**
     * Some products need to pass around concrete source objects.  This hook
     * allows implementations to set a source object at this level.
     * 
     * @return <Object> - the realsrc.
     */
    public Object getRealSrc() {
        return m_realSrc;
    }

    /**
     * Sets the concrete source object.
     * 
     * @param object <Object> - the realSrc to set.
     */
    public void setRealSrc(Object object) {
        m_realSrc = object;
    }

    /**
     * Returns the capture flags for this frame.
     * 
     * @return <long> - frame bits.
     */
    public long getFlags() {
        return m_flags;
    }

    /**
     * Sets the bit-mapped flags on this frame.
     * 
     * @param flagBits <long> - the flags to set.
     */
    public void setFlags(long flagBits) {
        m_flags = flagBits;
    }

    /**
     * Returns true if this frame is "lightweight".
     * 
     * @return <boolean> - true if lightweight, false otherwise.
     */
    public boolean isLightWeight() {
        // Every flag accessor below follows the same pattern: test one bit, then set it with OR or
        // clear it with AND NOT. Other bits are left untouched.
        return (m_flags & (long) (FLAG_LIGHTWEIGHT)) == (long) (FLAG_LIGHTWEIGHT);
    }

    /**
     * Sets the lightweight flag on this frame.
     * 
     * @param lightWeight <boolean> - true to set, false to clear.
     */
    public void setLightWeight(boolean lightWeight) {
        if (lightWeight) {
            m_flags |= (long) (FLAG_LIGHTWEIGHT);
        }
        if (!lightWeight) {
            m_flags &= (long) (~FLAG_LIGHTWEIGHT);
        }
    }

    /**
     * Returns true if this frame is a local-only root.
     * 
     * @return <boolean> - true if local-root, false otherwise.
     */
    public boolean isLocalRoot() {
        return (m_flags & (long) (FLAG_LOCAL_ROOT)) == (long) (FLAG_LOCAL_ROOT);
    }

    /**
     * Sets the local-only root flag on this frame.
     * 
     * @param localRoot <boolean> - true to set, false to clear.
     */
    public void setLocalRoot(boolean localRoot) {
        if (localRoot) {
            m_flags |= (long) (FLAG_LOCAL_ROOT);
        }
        if (!localRoot) {
            m_flags &= (long) (~FLAG_LOCAL_ROOT);
        }
    }

    /**
     * Returns true if this frame is a globally-scoped root.
     * 
     * @return <boolean> - true if global-root, false otherwise.
     */
    public boolean isGlobalRoot() {
        return (m_flags & (long) (FLAG_GLOBAL_ROOT)) == (long) (FLAG_GLOBAL_ROOT);
    }

    /**
     * Sets the globally-scope flag on this frame.
     * 
     * @param globalRoot <boolean> - true to set, false to clear.
     */
    public void setGlobalRoot(boolean globalRoot) {
        if (globalRoot) {
            m_flags |= (long) (FLAG_GLOBAL_ROOT);
        }
        if (!globalRoot) {
            m_flags &= (long) (~FLAG_GLOBAL_ROOT);
        }
    }

    /**
     * Returns true if this frame is pinned.
     * 
     * @return <boolean> - true if pinned frame, false otherwise.
     */
    public boolean isPinned() {
        return (m_flags & (long) (FLAG_PIN)) == (long) (FLAG_PIN);
    }

    /**
     * Sets the pinned flag on this frame.
     * 
     * @param pinned <boolean> - true to set, false to clear.
     */
    public void setPinned(boolean pinned) {
        if (pinned) {
            m_flags |= (long) (FLAG_PIN);
        }
        if (!pinned) {
            m_flags &= (long) (~FLAG_PIN);
        }
    }

    /**
     * Returns true if this frame is part of an archive cache.
     * 
     * @return <boolean> - true if archived frame, false otherwise.
     */
    public boolean isArchived() {
        return (m_flags & (long) (FLAG_ARCHIVE)) == (long) (FLAG_ARCHIVE);
    }

    /**
     * Sets the archive flag on this frame.
     * 
     * @param archive <boolean> - true to set, false to clear.
     */
    public void setArchived(boolean archive) {
        if (archive) {
            m_flags |= (long) (FLAG_ARCHIVE);
        }
        if (!archive) {
            m_flags &= (long) (~FLAG_ARCHIVE);
        }
    }

    /**
     * Returns true if this frame represents a cause of a callback frame (see FLAG_OUTGOING).
     * 
     * @return <boolean> - true if incoming frame, false otherwise.
     */
    public boolean isIncoming() {
        return (m_flags & (long) (FLAG_INCOMING)) == (long) (FLAG_INCOMING);
    }

    /**
     * Sets the incoming flag on this frame.
     * 
     * @param incoming <boolean> - true to set, false to clear.
     */
    public void setIncoming(boolean incoming) {
        if (incoming) {
            m_flags |= (long) (FLAG_INCOMING);
        }
        if (!incoming) {
            m_flags &= (long) (~FLAG_INCOMING);
        }
    }

    /**
     * Returns true if this frame represents a outgoing call with a callback.
     * 
     * @return <boolean> - true if outgoing frame, false otherwise.
     */
    public boolean isOutgoing() {
        return (m_flags & (long) (FLAG_OUTGOING)) == (long) (FLAG_OUTGOING);
    }

    /**
     * Sets the outgoing flag on this frame.
     * 
     * @param outgoing <boolean> - true to set, false to clear.
     */
    public void setOutgoing(boolean outgoing) {
        if (outgoing) {
            m_flags |= (long) (FLAG_OUTGOING);
        }
        if (!outgoing) {
            m_flags &= (long) (~FLAG_OUTGOING);
        }
    }

    /**
     * Returns true if this frame represents a exit point on the boundary of agency.
     * 
     * @return <boolean> - true if at exit frame, false otherwise.
     */
    public boolean isExitPoint() {
        return (m_flags & (long) (FLAG_EXIT_POINT)) == (long) (FLAG_EXIT_POINT);
    }

    /**
     * Sets the exit point flag on this frame.
     * 
     * @param exitPoint <boolean> - true to set, false to clear.
     */
    public void setExitPoint(boolean exitPoint) {
        if (exitPoint) {
            m_flags |= (long) (FLAG_EXIT_POINT);
        }
        if (!exitPoint) {
            m_flags &= (long) (~FLAG_EXIT_POINT);
        }
    }

    /**
     * Returns true if this frame represents a point at which the instrumentation package is active
     * 
     * @return <boolean> - true if at instrumented exit frame, false otherwise.
     */
    public boolean isInstrumented() {
        return (m_flags & (long) (FLAG_INSTRUMENTED)) == (long) (FLAG_INSTRUMENTED);
    }

    /**
     * Sets the instrumented flag on this frame.
     * 
     * @param instrumented <boolean> - true to set, false to clear.
     */
    public void setInstrumented(boolean instrumented) {
        if (instrumented) {
            m_flags |= (long) (FLAG_INSTRUMENTED);
        }
        if (!instrumented) {
            m_flags &= (long) (~FLAG_INSTRUMENTED);
        }
    }

    /**
     * Returns true if this frame represents a point at which processing spawned asynchronously.
     * 
     * @return <boolean> - true if asynchronous, false otherwise.
     */
    public boolean isAsynchronous() {
        return (m_flags & (long) (FLAG_ASYNCHRONOUS)) == (long) (FLAG_ASYNCHRONOUS);
    }

    /**
     * Sets the asynchronous flag on this frame.
     * 
     * @param async <boolean> - true to set, false to clear.
     */
    public void setAsynchronous(boolean async) {
        if (async) {
            m_flags |= (long) (FLAG_ASYNCHRONOUS);
        }
        if (!async) {
            m_flags &= (long) (~FLAG_ASYNCHRONOUS);
        }
    }

    /**
     * Returns true if this frame represents an incomplete transaction.
     * 
     * @return <boolean> - true if incomplete, false otherwise.
     */
    public boolean isIncomplete() {
        return (m_flags & (long) (FLAG_INCOMPLETE)) == (long) (FLAG_INCOMPLETE);
    }

    /**
     * Sets the incomplete flag on this frame.
     * 
     * @param incomplete <boolean> - true to set, false to clear.
     */
    public void setIncomplete(boolean incomplete) {
        if (incomplete) {
            m_flags |= (long) (FLAG_INCOMPLETE);
        }
        if (!incomplete) {
            m_flags &= (long) (~FLAG_INCOMPLETE);
        }
    }

    /**
     * Returns true if this frame represents an forwarded transaction.
     * 
     * @return <boolean> - true if forwarded, false otherwise.
     */
    public boolean isForwarded() {
        return (m_flags & (long) (FLAG_FORWARDED)) == (long) (FLAG_FORWARDED);
    }

    /**
     * Sets the forwarded flag on this frame.
     * 
     * @param forwarded <boolean> - true to set, false to clear.
     */
    public void setForwarded(boolean forwarded) {
        if (forwarded) {
            m_flags |= (long) (FLAG_FORWARDED);
        }
        if (!forwarded) {
            m_flags &= (long) (~FLAG_FORWARDED);
        }
    }

    /**
     * Returns true if this frame represents an vse record transaction.
     * 
     * @return <boolean> - true if vse record, false otherwise.
     */
    public boolean isVSERecord() {
        return (m_flags & (long) (FLAG_VSE_RECORD)) == (long) (FLAG_VSE_RECORD);
    }

    /**
     * Sets the vse record flag on this frame.
     * 
     * @param vse <boolean> - true to set, false to clear.
     */
    public void setVSERecord(boolean vse) {
        if (vse) {
            m_flags |= (long) (FLAG_VSE_RECORD);
        }
        if (!vse) {
            m_flags &= (long) (~FLAG_VSE_RECORD);
        }
    }

    /**
     * Returns true if this frame represents a vse playback transaction.
     * 
     * @return <boolean> - true if vse playback, false otherwise.
     */
    public boolean isVSEPlayback() {
        return (m_flags & (long) (FLAG_VSE_PLAYBACK)) == (long) (FLAG_VSE_PLAYBACK);
    }

    /**
     * Sets the vse playback flag on this frame.
     * 
     * @param vse <boolean> - true to set, false to clear.
     */
    public void setVSEPlayback(boolean vse) {
        if (vse) {
            m_flags |= (long) (FLAG_VSE_PLAYBACK);
        }
        if (!vse) {
            m_flags &= (long) (~FLAG_VSE_PLAYBACK);
        }
    }

    /**
     * Returns true if this client transaction must be returned immediately.
     * 
     * @return <boolean> - true if immediate wait, false otherwise.
     */
    public boolean isAlwaysWait() {
        return (m_flags & (long) (FLAG_ALWAYS_WAIT)) == (long) (FLAG_ALWAYS_WAIT);
    }

    /**
     * Sets the always-wait flag on this frame.
     * 
     * @param alwaysWait <boolean> - true to set, false to clear.
     */
    public void setAlwaysWait(boolean alwaysWait) {
        if (alwaysWait) {
            m_flags |= (long) (FLAG_ALWAYS_WAIT);
        }
        if (!alwaysWait) {
            m_flags &= (long) (~FLAG_ALWAYS_WAIT);
        }
    }

    /**
     * Returns true if this node has no children
     * 
     * @return <boolean> - true if leaf node, false otherwise.
     */
    public boolean isLeaf() {
        return m_children == null || m_children.size() == 0;
    }

    /**
     * Returns the root of this tree - useful when selecting by leaf.
     * 
     * @return <TransactionFrame> - root of this tree.
     */
    public TransactionFrame getRoot() {
        TransactionFrame root = this;
        int i = 0;
        // The walk is capped at 21 steps. A tree deeper than that returns an ancestor rather than
        // the true root, and a parent cycle cannot loop forever.
        while (root.getParent() != null && root != root.getParent() && i++ <= 20) {
            // bounded walk guards against a parent cycle
            root = root.getParent();
        }
        return root;
    }

    /**
     * Returns true if this frame was a manual call-stack construction.
     * 
     * @return <boolean> - returns true if manual construction, false otherwise.
     */
    public boolean isManualStack() {
        return m_manualStack;
    }

    /**
     * Sets the manual-stack flag on this call.
     * 
     * @param manualStack <boolean> - true if manual stack, false otherwise.
     */
    public void setManualStack(boolean manualStack) {
        m_manualStack = manualStack;
    }

    /**
     * Returns the auxiliary size information for this frame.
     * 
     * @return <int> - the size data.
     */
    public int getSize() {
        return m_size;
    }

    /**
     * Sets the auxiliary size information for this frame.
     * 
     * @param size <int> - the size to set.
     */
    public void setSize(int size) {
        m_size = size;
    }

    /**
     * Returns the running state of this stack.
     * 
     * @return <boolean> - true if running, false otherwise.
     */
    public boolean isRunning() {
        return m_running;
    }

    /**
     * Sets the running state of this stack.
     * 
     * @param running <boolean> - true if running, false otherwise.
     */
    public void setRunning(boolean running) {
        m_running = running;
    }

    /**
     * Returns the waiting state of this stack.
     * 
     * @return <boolean> - true if waiting, false otherwise.
     */
    public boolean isWaiting() {
        return m_waiting;
    }

    /**
     * Sets the waiting state of this stack.
     * 
     * @param waiting <boolean> - true if waiting, false otherwise.
     */
    public void setWaiting(boolean waiting) {
        m_waiting = waiting;
    }

    /**
     * Gets the runnable assigned to this stack to monitor.
     * 
     * @return <Runnable> - the runnable to monitor.
     */
    public Runnable getRunnable() {
        // The runnable is held weakly, so this returns null once it has been garbage collected.
        // commit() then looks up or removes a null key in the auxiliary map.
        return m_runnable != null ? (Runnable) m_runnable.get() : null;
    }

    /**
     * Sets the runnable to be monitored.
     * 
     * @param runnable <Runnable> - the runnable to monitor.
     */
    public void setRunnable(Runnable runnable) {
        // A weak reference keeps this frame from holding the monitored task alive.
        m_runnable = new WeakReference(runnable);
    }

    /**
     * Returns the socket message associated with this frame.
     *
     * @return <SocketMessage> - the socket message.
     */
    public SocketMessage getSocketMsg() {
        return m_socketMsg;
    }

    /**
     * Sets the socket message associated with this frame.
     *
     *  @param sockMsg <SocketMessage> - the message to set
     */
    public void setSocketMsg(SocketMessage sockMsg) {
        m_socketMsg = sockMsg;
    }

    /**
     * Merges children of this frame; currently does nothing.
     */
    public void mergeChildren() {
        // do nothing
    }

    /**
     * Returns true if this frame represents a client
     * 
     * @return <boolean> - true if this frame represents a client, false otherwise.
     */
    public boolean isClient() {
        return getCategory() == CATEGORY_CLIENT;
    }

    /**
     * Returns true if this frame represents a completed server piece.
     * 
     * @param loadBalancedIPs <Set> - the load-balanced IPs.
     * 
     * @return <boolean> - true if the server piece is complete, false otherwise.
     */
    public boolean isServerComplete(Set loadBalancedIPs) {
        return TransactionAssemblerUtils.isServerComplete(this, loadBalancedIPs);
    }

    /**
     * Returns true if this client frame represents a completed call, false otherwise.
     * 
     * @return <boolean> - true if this client frame has children, false otherwise.
     */
    public boolean isComplete() {
        if (getCategory() != CATEGORY_CLIENT) {
            // I know nothing about call completion for non-client frames directly
            throw new UnsupportedOperationException("Complete status can only be queried directly on client transactions");
        }
        // A client frame counts as complete as soon as any child has been attached to it.
        return m_children != null && m_children.size() > 0;
    }

    /**
     * Waits for completion of this client frame or the timeout.
     * 
     * @param timeout <long> - timeout in ms.
     * 
     * @return <boolean> - true if complete, false on timeout.
     */
    public boolean waitForComplete(long timeout) {
        if (getCategory() != CATEGORY_CLIENT) {
            // I know nothing about call completion for non-client frames directly
            throw new UnsupportedOperationException("Complete status can only be queried directly on client transactions");
        }
        long delay = 1;
        long start = System.currentTimeMillis();
        // A timeout of zero or less skips the loop and returns false without checking completion.
        while (System.currentTimeMillis() < start + timeout) {
            if (isComplete()) {
                Log.getLogger().debug(this + ".waitForComplete(" + timeout + ") completed in " + (System.currentTimeMillis() - start) + " ms");
                return true;
            }
            ThreadUtils.sleep(delay);
            // The poll delay doubles while it is under half the timeout and then stays fixed. For
            // a timeout of 100 ms the delays are 1, 2, 4, 8, 16, 32, 64, 64, and so on. The total
            // wait can overrun the timeout by up to one delay.
            if (delay < timeout / 2) {
                delay *= 2;
            }
        }
        Log.getLogger().debug(this + ".waitForComplete(" + timeout + ") timed out...");
        return false;
    }

    /**
     * Returns true if this frame represents a network interaction.
     * 
     * @return <boolean> - true if frame represents network call, false otherwise.
     */
    public boolean isNetwork() {
        // incoming or outgoing frames are network calls; otherwise ask the children
        if (isOutgoing() || isIncoming()) {
            // The search stops at the first incoming or outgoing frame found anywhere in the
            // subtree.
            return true;
        } else {
            Iterator i = getChildren().iterator();
            while (i.hasNext()) {
                TransactionFrame child = (TransactionFrame) i.next();
                if (child.isNetwork()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the maximum depth of this frame and it's children in a graph.
     * 
     * @return <int> - the depth, min 1.
     */
    public int depth() {
        int depth = 1;
        if (isLeaf()) {
            // A frame with no children counts as depth 1. Each level of nesting
            // adds one to the deepest child's depth.
            return depth;
        }
        Iterator i = m_children.iterator();
        while (i.hasNext()) {
            TransactionFrame child = (TransactionFrame) i.next();
            int cdepth = child.depth();
            if (cdepth > depth) {
                depth = cdepth;
            }
        }
        // my own depth now
        return depth + 1;
    }

    /**
     * Returns this frame or the first descendant for which the given
     * traversal yields true.
     * 
     * @param criteria <ITransactionTraversal> - the criteria to traverse.
     */
    public TransactionFrame selectOne(ITransactionTraversal criteria) {
        // The search is pre-order and depth-first: this frame is tested before its children, and
        // the first match wins.
        if (criteria.traverse(this)) {
            return this;
        }
        Iterator i = getChildren().iterator();
        while (i.hasNext()) {
            TransactionFrame child = (TransactionFrame) i.next();
            TransactionFrame ret = child.selectOne(criteria);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Returns a <List> of this frame and all descendants for 
     * which the given traversal yields true.
     * 
     * @param criteria <ITransactionTraversal> - the criteria to traverse.
     */
    public List selectAll(ITransactionTraversal criteria) {
        List ret = new ArrayList();
        selectAll(this, criteria, ret);
        return ret;
    }

    /**
     * Adds the given frame and all descendants for 
     * which the given traversal yields true to the accumulator.
     * 
     * @param frame <TransactionFrame> - the root of the tree to begin this traversal.
     * @param criteria <ITransactionTraversal> - the criteria to traverse.
     * @param ret <List[TransactionFrame]> - accumulator to populate.
     */
    private static void selectAll(TransactionFrame frame, ITransactionTraversal criteria, List ret) {
        // Matches are appended in pre-order, parent before children and left to right.
        if (criteria.traverse(frame)) {
            ret.add(frame);
        }
        Iterator i = frame.getChildren().iterator();
        while (i.hasNext()) {
            TransactionFrame child = (TransactionFrame) i.next();
            selectAll(child, criteria, ret);
        }
    }

    /**
     * Returns an xml representation of this frame.
     * 
     * @return <String> - xml representation.
     */
    public String toXML() {
        return TransactionFrameMarshaller.toXML(this);
    }

    /**
     * Copies the value of an XML-based frame onto this instance.
     * 
     * @param xml <String> - a String-rep of a frame.
     * 
     * @return <TransactionFrame> - reference to <code>this</code>.
     */
    public TransactionFrame fromXML(String xml) {
        TransactionFrameMarshaller.fromXML(xml, this);
        return this;
    }

    /**
     * Returns a debug string that decorates a tree across frame
     * ids.
     * 
     * @return <String> - all descendants with id trails.
     */
    public String toDebugString() {
        StringBuffer sb = new StringBuffer();
        toDebugString(sb, this, 0);
        return sb.toString();
    }

    /**
     * Uses builder signature to construct a prefixed tree with id
     * trails.
     * 
     * @param sb <StringBuffer> - working buffer.
     * @param frame <TransactionFrame> - frame being processed.
     * @param depth <int> - depth.
     */
    private void toDebugString(StringBuffer sb, TransactionFrame frame, int depth) {
        for (int i = 0; i < depth; i++) {
            // Each nesting level is marked with four asterisks. The SIZE field is printed only on
            // the top frame.
            sb.append("****");
        }
        String args = frame.getArgumentsString();
        if (args == null) {
            args = "";
        }
        // keep only the first line of the arguments
        int nidx = args.indexOf('\n');
        if (nidx != -1) {
            args = args.substring(0, nidx);
        }
        sb.append(" [").append(frame.toString()).append("]").append("[FID: ").append(frame.getFrameId()).append("]").append("[PID: ").append(frame.getParentId()).append("]").append("[TID: ").append(frame.getTransactionId()).append("]").append("[AID: ").append(frame.getAgentGuid()).append("]").append("[CAT: ").append(FrameUtils.getCategoryDebug(frame)).append("]").append("[FLG: ").append(FrameUtils.getFlagsDebug(frame)).append("]")
                .append("[THD: ").append(frame.getThreadName()).append("]").append("[ARG: ").append(args).append("]").append(depth == 0 ? "[SIZE: " : "").append(depth == 0 ? String.valueOf(frame.getSize()) : "").append(depth == 0 ? "]" : "").append(FrameUtils.getTcpDebug(frame)).append("\r\n");

        // children
        if (frame.m_children != null) {
            Iterator i = frame.m_children.iterator();
            while (i.hasNext()) {
                TransactionFrame child = (TransactionFrame) i.next();
                this.toDebugString(sb, child, depth + 1);
            }
        }
    }

    /**
     * Hash code - return frameid hashcode.
     *
     * @return <int> - the hash code
     */
    public int hashCode() {
        // Identity is the frame id alone, so two frames with the same id are equal whatever their
        // contents. A frame without an id throws here.
        return getFrameId().hashCode();
    }

    /**
     * Frames are equal when their frame ids match.
     *
     * @return <boolean> - true if equal, false otherwise
     */
    public boolean equals(Object o) {
        // A frame without an id throws from equals unless o is not a TransactionFrame.
        return ((o instanceof TransactionFrame) && ((TransactionFrame) o).getFrameId().equals(getFrameId()));
    }

    public String toString() {
        // A frame attributed to agent 0 prints as an empty string. The default of -1 still prints
        // the class and method.
        return (m_agentGuid != 0 ? m_className + (m_method != null ? "." + m_method : "") + (m_queue != null ? " [" + m_queue + "]" : "") : "");
    }

    /**
     * This method creates a shallow clone of 'this' TransactionFrame.
     * It will clone itself, but not any of its children.
     * 
     * @return shallow clone
     * @throws CloneNotSupportedException
     * 
     */
    public final Object shallowClone() throws CloneNotSupportedException {
        // Object.clone copies every field, including the parent reference and the child list, and
        // the list would then be shared. Setting the children to null gives the clone no child
        // list of its own.
        TransactionFrame clone = (TransactionFrame) super.clone();
        clone.setChildren(null);
        return clone;
    }

    /**
     * This method creates a deep clone of 'this' TransactionFrame.
     * It will clone itself and all of its children, and perform the fix up
     * of the parent hierarchy.
     * 
     * @return deep clone
     * 
     * @throws CloneNotSupportedException
     * 
     */
    public final Object clone() throws CloneNotSupportedException {
        // After super.clone the clone shares the original's child list. It is replaced below with
        // a new list of cloned children, so edits to either tree do not affect the other.
        TransactionFrame clone = (TransactionFrame) super.clone();
        if (clone.hasChildren()) {
            // Clone the children as well
            List children = clone.getChildren();
            ArrayList cloneChildren = new ArrayList(children.size());
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                TransactionFrame child = (TransactionFrame) iter.next();
                TransactionFrame cloneChild = (TransactionFrame) child.clone();
                // Fix up the parent heirarchy
                if (cloneChild.getParent() == this) {
                    cloneChild.setParent(clone);
                }
                // Re-add child
                cloneChildren.add(cloneChild);
            }
            clone.setChildren(cloneChildren);
        }
        return clone;
    }

    /**
     * Creates a VSE frame carrying this frame's agent guid.
     * 
     * @return <VSEFrame> - the new VSE frame.
     */
    public VSEFrame toVSEFrame() {
        VSEFrame f = new VSEFrame();
        // Only the agent guid is carried over to the VSE frame. All other fields start at the
        // VSEFrame defaults.
        f.setAgentGuid(getAgentGuid());
        return f;
    }
}
