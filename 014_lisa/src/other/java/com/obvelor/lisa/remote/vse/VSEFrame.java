/*
 * Records one intercepted method call (its class, method, arguments, result, session and source)
 * so that it can be stored and later replayed. Arguments and results are turned into XML strings
 * by XStream streams, and optionally into Base64 Java-serialized strings, after each value passes
 * through any matching BeanShell transform script; the getters reverse this. A static map links
 * each source object to a generated id, so the frame carries only the id. execute runs the frame's
 * script in a per-thread BeanShell interpreter that transform shares. Three static switches read
 * from Rules control object serialization, by-reference argument capture and result caching, for
 * every frame in the JVM.
 */
package com.obvelor.lisa.remote.vse;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.serializers.VSEFrameMarshaller;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.WeakObjectMap;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * used for virtualizing objects
 */
public class VSEFrame implements Serializable {

    private static final long serialVersionUID = 8242427568109115799L;

    private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());

    /**
     * Read once when the class loads. When true, setArguments and setResult also store Base64
     * Java-serialized copies, and toString prints them; setSerializeObjects can change it at run
     * time.
     */
    private static boolean s_serializeObjects = Rules.getBoolean("VIRTUALIZE_SERIALIZE_OBJECTS", false);

    /**
     * When true, setArguments2 returns at once, so no second argument snapshot is ever stored.
     */
    private static boolean s_omitByRef = Rules.getBoolean("VIRTUALIZE_OMIT_BY_REF", false);

    /**
     * When true, getResult reads and fills s_cacheMap, keyed by the raw result XML string.
     */
    private static boolean s_cacheResponses = Rules.getBoolean("VIRTUALIZE_CACHE_RESPONSES", false);

    /**
     * Shared by all frames: setSource registers objects here under a generated id and getSource
     * reads them back, so only the id travels with the frame.
     */
    private static final WeakObjectMap s_oMap = new WeakObjectMap();

    /**
     * Synchronized weak-keyed map from result XML to the deserialized result; an entry can be
     * dropped once its key string is no longer strongly referenced, for example by a frame's
     * m_result.
     */
    private static final Map s_cacheMap = Collections.synchronizedMap(new WeakHashMap());

    /**
     * One BeanShell Interpreter per thread, created lazily by execute or transform and reused by
     * both, so variables bound in one call stay visible to later calls on the same thread.
     */
    private static final ThreadLocal s_interpreter = new ThreadLocal();

    /**
     * Marker for a null argument: getArguments, getArguments2 and cHash treat it like a missing
     * value.
     */
    public static final String NULL_TOKEN = "__NULL";

    /**
     * Stays -1 until setAgentGuid is called.
     */
    private long m_agentGuid = -1;

    /**
     * Each of these three setters changes the static flag for all frames and also pushes the value
     * to Rules as an agent property.
     */
    public static void setSerializeObjects(boolean b) {
        s_serializeObjects = b;
        Rules.setAgentProperty("VIRTUALIZE_SERIALIZE_OBJECTS", b);
    }

    public static void setOmitByRef(boolean b) {
        s_omitByRef = b;
        Rules.setAgentProperty("VIRTUALIZE_OMIT_BY_REF", b);
    }

    public static void setCacheResponses(boolean b) {
        s_cacheResponses = b;
        Rules.setAgentProperty("VIRTUALIZE_CACHE_RESPONSES", b);
    }

    /**
     * A fresh id for each instance; setFrameId can replace it.
     */
    private String m_frameId = UUID.newUUID();

    /**
     * Key into s_oMap written by setSource; the frame never holds the source object itself.
     */
    private String m_srcId;

    private String m_sessionId;

    private String m_threadName;

    private String m_className;

    private String m_method;

    /**
     * XML of each argument as passed to setArguments; a slot stays null for a null argument or a
     * failed serialization.
     */
    private String m_arguments[];
    /**
     * Second XML snapshot written by setArguments2; slots equal to the first snapshot are nulled,
     * so a non-null slot marks an argument whose XML differs.
     */
    private String m_arguments2[];

    private String m_result;

    /**
     * Base64 Java-serialized form of each argument, replaced only when s_serializeObjects is true
     * during setArguments.
     */
    private String m_serializedArguments[];

    private String m_serializedResult;

    /**
     * Passed to transform scripts as the variable "that".
     */
    private String m_state;

    private long m_time;

    private long m_clockDuration;

    /**
     * BeanShell script run by execute; toString shows it in place of the result when m_useCode is
     * true.
     */
    private String m_code;

    private boolean m_useCode;

    private boolean m_isValidating;

    /**
     * Transient, so Java serialization leaves it out and it is null after deserialization.
     */
    private transient Object m_realSrc;

    private int m_matchScore;

    private boolean m_jitted;

    private long m_jitHitCount;

    private boolean m_manualQuery;

    public String getFrameId() {
        return m_frameId;
    }

    public void setFrameId(String frameId) {
        m_frameId = frameId;
    }

    public long getAgentGuid() {
        return m_agentGuid;
    }

    public void setAgentGuid(long agentGuid) {
        this.m_agentGuid = agentGuid;
    }

    public String getThreadName() {
        return m_threadName;
    }

    public void setThreadName(String threadName) {
        this.m_threadName = threadName;
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String name) {
        m_className = name;
    }

    public String getMethod() {
        return m_method;
    }

    public void setMethod(String method) {
        m_method = method;
    }

    public String getSourceId() {
        return m_srcId;
    }

    public void setSourceId(String srcId) {
        m_srcId = srcId;
    }

    public String getSessionId() {
        return m_sessionId;
    }

    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;
    }

    public String[] getArgumentsXML() {
        return m_arguments;
    }

    public void setArgumentsXML(String[] arguments) {
        m_arguments = arguments;
    }

    public String[] getArgumentsXML2() {
        return m_arguments2;
    }

    public void setArgumentsXML2(String[] arguments2) {
        m_arguments2 = arguments2;
    }

    public String getResultXML() {
        return m_result;
    }

    public void setResultXML(String result) {
        m_result = result;
    }

    public String getState() {
        return m_state;
    }

    public void setState(String state) {
        m_state = state;
    }

    public long getTime() {
        return m_time;
    }

    public void setTime(long time) {
        m_time = time;
    }

    public long getClockDuration() {
        return m_clockDuration;
    }

    public void setClockDuration(long clockDuration) {
        m_clockDuration = clockDuration;
    }

    public boolean isUseCode() {
        return m_useCode;
    }

    public void setUseCode(boolean useCode) {
        m_useCode = useCode;
    }

    public String getCode() {
        return m_code;
    }

    public void setCode(String code) {
        m_code = code;
    }

    public boolean isValidating() {
        return m_isValidating;
    }

    public void setValidating(boolean isValidating) {
        m_isValidating = isValidating;
    }

    public int getMatchScore() {
        return m_matchScore;
    }

    public void setMatchScore(int matchScore) {
        m_matchScore = matchScore;
    }

    public boolean isJitted() {
        return m_jitted;
    }

    public void setJitted(boolean jitted) {
        this.m_jitted = jitted;
    }

    public long getJitHitCount() {
        return m_jitHitCount;
    }

    public void setJitHitCount(long jitHitCount) {
        this.m_jitHitCount = jitHitCount;
    }

    public boolean isManualQuery() {
        return m_manualQuery;
    }

    public void setManualQuery(boolean manualQuery) {
        this.m_manualQuery = manualQuery;
    }

    /**
     * Returns null when no id was set; otherwise whatever s_oMap holds for that id.
     */
    public Object getSource() {
        return m_srcId != null ? s_oMap.get(m_srcId) : null;
    }

    /**
     * An object already registered keeps its existing id, so frames recorded from the same source
     * share a srcId, which feeds cHash. A null argument leaves m_srcId unchanged.
     */
    public void setSource(Object obj) {
        if (obj != null) {
            if (s_oMap.contains(obj)) {
                m_srcId = s_oMap.get(obj);
            } else {
                s_oMap.put(m_srcId = UUID.newUUID(), obj);
            }
        }
    }

    public Object getRealSrc() {
        return m_realSrc;
    }

    public void setRealSrc(Object obj) {
        m_realSrc = obj;
    }

    /**
     * The returned array always has the length of m_arguments, and bad slots never throw. Slots
     * that are null, empty, "null" or NULL_TOKEN stay null. Slots containing "__OMITTED" are
     * skipped with a warning. Deserialization failures are logged and left null. For example,
     * three stored entries with "__NULL" in the middle give a three-element array with index 1
     * null.
     */
    public Object[] getArguments() {
        XStream xs = XStreamFactory.newVSEDeserializationStream();
        Object args[] = new Object[m_arguments != null ? m_arguments.length : 0];
        long start = System.currentTimeMillis();
        long approxSize = 0;
        for (int x = 0; x < args.length; x++) {
            if (m_arguments[x] != null && m_arguments[x].length() > 0 && !"null".equals(m_arguments[x].trim()) && !NULL_TOKEN.equals(m_arguments[x].trim())) {
                if (m_arguments[x].indexOf("__OMITTED") != -1) {
                    Log.getLogger().warn("Can not deserialize incomplete VSE frames. " + "Please consider raising the value of VIRTUALIZE_MAX_OBJECT_DEPTH...");
                    continue;
                }
                try {
                    approxSize += m_arguments[x].length();
                    args[x] = xs.fromXML(m_arguments[x]);
                } catch (Exception ee) {
                    Log.getLogger().error("Could not deserialize " + m_arguments[x] + "... Skipping", ee);
                }
            }
        }
        long end = System.currentTimeMillis();
        // Keeps no-argument calls out of the timing log.
        if (args.length > 0) {
            s_vseLogger.dev("Deserialized " + args.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
        }
        return args;
    }

    /**
     * Decodes each Base64 slot and reads it back with Java serialization; null slots and failures
     * both yield null, and failures are logged.
     */
    public Object[] getSerializedArguments() {
        Object args[] = new Object[m_serializedArguments != null ? m_serializedArguments.length : 0];
        for (int x = 0; x < args.length; x++) {
            if (m_serializedArguments[x] != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(m_serializedArguments[x]));
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    args[x] = ois.readObject();
                } catch (Exception ee) {
                    Log.getLogger().error("Could not object deserialize " + m_serializedArguments[x] + "... Skipping", ee);
                }
            }
        }
        return args;
    }

    /**
     * Never returns null, so callers can iterate without a check.
     */
    public String[] getSerializedArgumentStrings() {
        return m_serializedArguments != null ? m_serializedArguments : new String[0];
    }

    /**
     * A null array counts as zero arguments. m_arguments2 is reallocated at the same length, which
     * discards any earlier second snapshot and keeps getArguments2Length in step even if
     * setArguments2 later returns early.
     */
    public void setArguments(Object args[]) {
        XStream xs = XStreamFactory.newVSESerializationStream();
        if (args == null) {
            args = new Object[0];
        }
        m_arguments = new String[args.length];
        m_arguments2 = new String[args.length]; // create it
        // With the flag off, m_serializedArguments keeps whatever value it had before.
        if (s_serializeObjects) {
            m_serializedArguments = new String[args.length];
        }
        long start = System.currentTimeMillis();
        long approxSize = 0;
        for (int x = 0; x < m_arguments.length; x++) {
            if (args[x] != null) {
                Object obj = args[x];
                try {
                    // If the transform throws, obj keeps the original argument, so the
                    // untransformed value is serialized instead.
                    obj = transform(obj);
                } catch (Exception ee) {
                    Log.getLogger().error("Can't transform argument " + x + " for VSEFrame " + getClassName() + "." + getMethod(), ee);
                }
                try {
                    m_arguments[x] = xs.toXML(obj);
                    approxSize += m_arguments[x] != null ? m_arguments[x].length() : 0;
                } catch (Exception ee) {
                    Log.getLogger().error("Can't xml serialize argument " + x + " for VSEFrame " + getClassName() + "." + getMethod(), ee);
                }
                // Runs even when XML serialization failed. It writes the transformed value, unlike
                // setResult, which Java-serializes the original.
                if (s_serializeObjects) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        oos.writeObject(obj);
                        m_serializedArguments[x] = Base64.encode(baos.toByteArray());
                    } catch (Exception ee) {
                        Log.getLogger().error("Can't object serialize argument " + x + " for VSEFrame " + getClassName() + "." + getMethod(), ee);
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        if (args.length > 0) {
            s_vseLogger.dev("Serialized " + args.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
        }
    }

    public void setSerializedArguments(String args[]) {
        m_serializedArguments = args;
    }

    /**
     * Same skipping rules as getArguments, applied to the second snapshot; a null slot means the
     * value matched the first snapshot or was not captured.
     */
    public Object[] getArguments2() {
        XStream xs = XStreamFactory.newVSEDeserializationStream();
        Object args[] = new Object[m_arguments2 != null ? m_arguments2.length : 0];
        long start = System.currentTimeMillis();
        long approxSize = 0;
        for (int x = 0; x < args.length; x++) {
            if (m_arguments2[x] != null && m_arguments2[x].length() > 0 && !"null".equals(m_arguments2[x].trim()) && !NULL_TOKEN.equals(m_arguments2[x].trim())) {
                if (m_arguments2[x].indexOf("__OMITTED") != -1) {
                    Log.getLogger().warn("Can not deserialize incomplete VSE frames. " + "Please consider raising the value of VIRTUALIZE_MAX_OBJECT_DEPTH...");
                    continue;
                }
                try {
                    approxSize += m_arguments2[x].length();
                    args[x] = xs.fromXML(m_arguments2[x]);
                } catch (Exception ee) {
                    Log.getLogger().error("Could not deserialize " + m_arguments2[x] + "... Skipping", ee);
                }
            }
        }
        long end = System.currentTimeMillis();
        if (args.length > 0) {
            s_vseLogger.dev("Deserialized " + args.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
        }
        return args;
    }

    /**
     * Must run after setArguments, because it compares against m_arguments and returns early when
     * there are none. For example, an argument whose XML is the same before and after stores null,
     * and one whose XML changed keeps the new XML.
     */
    public void setArguments2(Object args[]) {
        if (s_omitByRef) {
            return; // don't store references at all
        }
        // don't store reference if no args
        if (m_arguments == null || m_arguments.length == 0) {
            return;
        }
        if (args == null) {
            args = new Object[0];
        }
        XStream xs = XStreamFactory.newVSESerializationStream();
        // Replaces the array that setArguments allocated; when nothing is stored here, the earlier
        // all-null array stays.
        m_arguments2 = new String[args.length];
        long start = System.currentTimeMillis();
        long approxSize = 0;
        for (int x = 0; x < m_arguments2.length; x++) {
            if (args[x] != null) {
                Object obj = args[x];
                try {
                    obj = transform(obj);
                } catch (Exception ee) {
                    Log.getLogger().error("Can't transform argument " + x + " for VSEFrame " + getClassName() + "." + getMethod(), ee);
                }
                try {
                    m_arguments2[x] = xs.toXML(obj);
                    approxSize += m_arguments2[x] != null ? m_arguments2[x].length() : 0;
                    // if equal to the normal argument, drop it
                    if (m_arguments2[x] != null && m_arguments2[x].equals(m_arguments[x])) {
                        m_arguments2[x] = null;
                    }
                } catch (Exception ee) {
                    Log.getLogger().error("Can't xml serialize argument " + x + " for VSEFrame " + getClassName() + "." + getMethod(), ee);
                }
            }
        }
        long end = System.currentTimeMillis();
        if (args.length > 0) {
            s_vseLogger.dev("Serialized " + args.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
        }
    }

    public int getArgumentsLength() {
        return m_arguments != null ? m_arguments.length : 0;
    }

    public int getArguments2Length() {
        return m_arguments2 != null ? m_arguments2.length : 0;
    }

    /**
     * Steps run in order: the "__OMITTED" check, the cache lookup, parseState stripping, XStream
     * deserialization, and the cache store. Any exception is logged and gives null.
     */
    public Object getResult() {
        if (m_result != null) {
            if (m_result.indexOf("__OMITTED") != -1) {
                Log.getLogger().warn(
                        "Can not deserialize icomplete VSE frames. " + "Please consider raising the value of VIRTUALIZE_MAX_OBJECT_DEPTH...");
                return null;
            }
            try {
                if (s_cacheResponses) {
                    // The cache key is the raw m_result before parseState. A cached null result is
                    // stored, but it reads back as a miss, so it is deserialized again.
                    Object cret = s_cacheMap.get(m_result);
                    if (cret != null) {
                        s_vseLogger.dev("Found result in cache: " + cret.getClass().getName());
                        return cret;
                    }
                }
                long start = System.currentTimeMillis();
                String result = parseState(m_result);
                Object ret = XStreamFactory.newVSEDeserializationStream().fromXML(result);
                long end = System.currentTimeMillis();
                s_vseLogger.dev("Deserialized VSE result (" + m_result.length() + " bytes) in " + (end - start) + "ms - "
                        + (ret != null ? "type: " + ret.getClass().getName() : ""));
                if (ret == null && m_result.length() > 0) {
                    Log.getLogger().error("Deserialized XStream yielded null result: " + m_result);
                }
                if (s_cacheResponses) {
                    s_cacheMap.put(m_result, ret);
                }
                return ret;
            } catch (Exception ee) {
                Log.getLogger().error("Could not deserialize " + m_result + "... Skipping", ee);
            }
            return null;
        }
        return null;
    }

    /**
     * Returns null when no serialized result exists or when decoding or reading fails; failures
     * are logged.
     */
    public Object getSerializedResult() {
        if (m_serializedResult != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(m_serializedResult));
                ObjectInputStream ois = new ObjectInputStream(bais);
                return ois.readObject();
            } catch (Exception ee) {
                Log.getLogger().error("Could not object deserialize " + m_serializedResult + "... Skipping", ee);
            }
            return null;
        }
        return null;
    }

    public String getSerializedResultString() {
        return m_serializedResult;
    }

    /**
     * A null result leaves m_result as it was. If transform or XML serialization throws, m_result
     * also keeps its previous value, while the Java-serialized copy is still attempted on the
     * original object.
     */
    public void setResult(Object obj) {
        if (obj != null) {
            long start = System.currentTimeMillis();
            try {
                m_result = XStreamFactory.newVSESerializationStream().toXML(transform(obj));
            } catch (Exception ee) {
                Log.getLogger().error("Can't object serialize result for VSEFrame " + getClassName() + "." + getMethod(), ee);
            }
            if (s_serializeObjects) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(obj);
                    m_serializedResult = Base64.encode(baos.toByteArray());
                } catch (Exception ee) {
                    Log.getLogger().error("Can't serialize result for VSEFrame " + getClassName() + "." + getMethod(), ee);
                }
            }
            long end = System.currentTimeMillis();
            s_vseLogger.dev("Serialized VSE result (" + (m_result != null ? m_result.length() : 0) + " bytes) in " + (end - start) + "ms");
        }
    }

    public void setSerializedResult(String ret) {
        m_serializedResult = ret;
    }

    /**
     * Binds $_ to Rules.NO_HIJACK, $0 to src, $m to the method, $f to this frame and $1..$n to the
     * arguments. It then evaluates getCode() and copies $1..$n back into the caller's array, so
     * the script can replace arguments in place; arguments must be non-null.
     */
    public Object execute(Object src, String method, Object arguments[]) throws Exception {
        s_vseLogger.dev("Executing " + getCode() + " on " + this);
        Interpreter i = (Interpreter) s_interpreter.get();
        if (i == null) {
            s_interpreter.set(i = new Interpreter());
            // Import failures are ignored; scripts then need fully qualified names.
            try {
                i.eval("import com.obvelor.lisa.remote.*");
                i.eval("import com.obvelor.lisa.remote.instrument.*");
            } catch (EvalError ee) {
            }
        }
        try {
            i.set("$_", Rules.NO_HIJACK);
            i.set("$0", src);
            i.set("$m", method);
            i.set("$f", this);
            for (int x = 0; x < arguments.length; x++) {
                i.set("$" + (x + 1), arguments[x]);
            }
            Object ret = i.eval(getCode());
            for (int x = 0; x < arguments.length; x++) {
                arguments[x] = i.get("$" + (x + 1));
            }
            return ret;
        } catch (TargetError ee) {
            // A script that threw rethrows its original exception when that is an Exception; any
            // other Throwable is wrapped.
            throw ee.getTarget() instanceof Exception ? (Exception) ee.getTarget() : new Exception(ee.getTarget());
        } catch (EvalError ee) {
            // Other evaluation errors become unchecked exceptions carrying the error text and the
            // script stack trace.
            throw new RuntimeException(ee.getMessage() + ": " + ee.getErrorText() + "\r\n" + ee.getScriptStackTrace());
        }
    }

    /**
     * Uses the first entry in Rules.getVirtualizeTransforms, in that map's iteration order, whose
     * key names a class assignable from obj's class; its value is the script. Class names that
     * cannot be loaded are skipped. obj must be non-null, and when no entry matches obj is
     * returned unchanged.
     */
    private Object transform(Object obj) {
        String transform = null;
        Iterator i = Rules.getVirtualizeTransforms().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            try {
                Class c = Class.forName((String) e.getKey());
                if (c.isAssignableFrom(obj.getClass())) {
                    transform = (String) e.getValue();
                    break;
                }
            } catch (ClassNotFoundException ee) {
            }
        }
        if (transform != null) {
            Interpreter it = (Interpreter) s_interpreter.get();
            if (it == null) {
                s_interpreter.set(it = new Interpreter());
                try {
                    it.eval("import com.obvelor.lisa.remote.*");
                    it.eval("import com.obvelor.lisa.remote.instrument.*");
                } catch (EvalError ee) {
                }
            }
            try {
                it.set("__this", obj);
                it.set("that", getState());
                // Whole-word "this" is rewritten to the bound variable, so "this.getName()" runs
                // as "__this.getName()". The script's value, possibly null, replaces the object.
                Object ret = it.eval(transform.replaceAll("\\bthis\\b", "__this"));
                return ret;
            } catch (EvalError ee) {
                throw new RuntimeException(ee.getMessage() + ": " + ee.getErrorText() + "\r\n" + ee.getScriptStackTrace());
            }
        }
        return obj;
    }

    /**
     * @return a hopefully concise version of toString call
     */
    public String toShortString() {
        // For example "[id] Foo.bar".
        return ("[" + getFrameId() + "] " + getClassName() + "." + getMethod());
    }

    /**
     * The method signature shows one dot per argument, so three arguments print as "Foo.bar(...)".
     * Serialized copies are decoded and printed only when s_serializeObjects is on.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String argsLength = "";
        for (int i = 0; i < getArgumentsLength(); i++) {
            argsLength += ".";
        }
        sb.append("<Frame>").append("\n");
        sb.append("  <Id>").append(m_frameId).append("</Id>").append("\n");
        sb.append("  <SrcId>").append(m_srcId).append("</SrcId>").append("\n");
        sb.append("  <SessionId>").append(m_sessionId).append("</SessionId>").append("\n");
        sb.append("  <Validating>").append(m_isValidating).append("</Validating>").append("\n");
        sb.append("  <Method>").append(getClassName()).append(".").append(getMethod()).append("(").append(argsLength).append(")").append("</Method>").append(
                "\n");
        for (int i = 0; i < getArgumentsLength(); i++) {
            sb.append("  <Arg>").append(m_arguments[i]).append("</Arg>").append("\n");
        }
        for (int i = 0; i < getArguments2Length(); i++) {
            sb.append("  <Arg2>").append(m_arguments2[i]).append("</Arg2>").append("\n");
        }
        sb.append("  <Result>").append(m_useCode ? m_code : m_result).append("</Result>").append("\n");
        if (s_serializeObjects) {
            try {
                Object arguments[] = getSerializedArguments();
                Object result = getSerializedResult();
                for (int x = 0; x < arguments.length; x++) {
                    sb.append("  <SArg>").append(x).append(": ").append(arguments[x]).append("</SArg>").append("\n");
                }
                sb.append("  <SResult>").append(result).append("</SResult>").append("\n");
            } catch (Exception ee) {
                sb.append("<Error>").append(ee.getMessage()).append("</Error>");
            }
        }
        sb.append("<Code>").append(m_useCode).append("</Code>").append("\n");
        sb.append("<Jitted>").append(m_jitted).append("</Jitted>").append("\n");
        sb.append("<Manual>").append(m_manualQuery).append("</Manual>").append("\n");
        sb.append("</Frame>").append("\n");
        return sb.toString();
    }

    /**
     * Field layout is left entirely to VSEFrameMarshaller.
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        VSEFrameMarshaller.toXML(sb, this);
        return sb.toString();
    }

    /**
     * Fills this instance rather than creating a new one, and returns it so calls can be chained.
     */
    public VSEFrame fromXML(String data) {
        VSEFrameMarshaller.fromXML(data, this);
        return this;
    }

    /**
     * does nothing
     */
    public void compress() {
    }

    /**
     * Builds a key from class, source id, session id, method and each argument's XML hashCode,
     * with 0 for null or NULL_TOKEN slots. The second snapshot and the result are not included.
     * For example, class "A", source "s1", no session, method "m" and one null argument give
     * "A.s1.null.m.0.".
     */
    public String cHash() {
        StringBuffer sb = new StringBuffer();
        sb.append(m_className).append(".");
        sb.append(m_srcId).append(".");
        sb.append(m_sessionId).append(".");
        sb.append(m_method).append(".");
        if (m_arguments != null) {
            for (int x = 0; x < m_arguments.length; x++) {
                if (m_arguments[x] == null || m_arguments[x].equals(NULL_TOKEN)) {
                    sb.append(0).append(".");
                } else {
                    sb.append(m_arguments[x].hashCode()).append(".");
                }
            }
        }
        return sb.toString();
    }

    private static String parseState(String payload) {
        if (payload.indexOf("{{=") == -1) {
            return payload;
        }
        StringBuffer sb = new StringBuffer();
        char pchars[] = payload.toCharArray();
        boolean inBraces = false;
        boolean inStars = false;
        for (int i = 0; i < pchars.length; i++) {
            if (i < pchars.length - 3 && pchars[i] == '{' && pchars[i + 1] == '{' && pchars[i + 2] == '=') {
                inBraces = true;
                i = i + 2;
            } else if (i < pchars.length - 2 && pchars[i] == '}' && pchars[i + 1] == '}') {
                inBraces = false;
                i = i + 1;
            } else if (inBraces && i < pchars.length - 2 && pchars[i] == '/' && pchars[i + 1] == '*') {
                inStars = true;
                i = i + 1;
            } else if (inBraces && i < pchars.length - 2 && pchars[i] == '*' && pchars[i + 1] == '/') {
                inStars = false;
                i = i + 1;
            } else if (!inBraces || (inBraces && inStars)) {
                sb.append(pchars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Prints parseState's output for a sample byte-array payload.
     */
    public static void main(String args[]) {
        System.out.println(
                parseState("<byte-array>{{=TXN_2_arg0_NETSCAPE_LDAP_LDAPENTRY_ATTRSET_ATTRS_NETSCAPE_LDAP_LDAPATTRIBUTE_9_VALUES_BYTE-ARRAY;/*aVRLTy5MSVNBQGl0a28uY29t*/}}</byte-array>"));
    }
}
