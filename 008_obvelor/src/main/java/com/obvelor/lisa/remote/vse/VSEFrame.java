/*
 * Represents one intercepted method call for recording and playback: class, method, signature,
 * arguments and result are kept as XML strings so the frame can travel and be stored as text.
 * Arguments and results are turned into XML with XStream streams from XStreamFactory and, when the
 * Rules serialize flag is on, also into Base64 Java serialization. Before that, each object passes
 * through transform, which runs a BeanShell script chosen by the object's class. getResult
 * reverses the process: it strips state blocks, parses plain primitives by the signature's return
 * type, and caches objects by result text and signature. execute runs the frame's script code on a
 * per-thread interpreter that transform also uses.
 */
package com.obvelor.lisa.remote.vse;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.serializers.VSEFrameMarshaller;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.WeakObjectMap;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A wrapper around a service request for virtualization
 */
public class VSEFrame implements Serializable {
	private static final long serialVersionUID = 8242427568109115799L;
	private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());
	private static final WeakObjectMap s_oMap = new WeakObjectMap();
	/**
	 * Keyed weakly by the raw result XML, each value a synchronized map from signature to the
	 * deserialized object; only getResult reads and fills it, and only while the cache-responses
	 * flag is on.
	 */
	private static final Map s_cacheMap = Collections.synchronizedMap(new WeakHashMap()); // <result,<signature,Object>>
	/**
	 * Holds one BeanShell Interpreter per thread, created lazily by execute or transform and then
	 * reused, so variables set by an earlier eval on the same thread stay visible to later ones.
	 */
	private static final ThreadLocal s_interpreter = new ThreadLocal();
	/**
	 * Argument strings equal to this after trimming are treated as null by getArguments and
	 * getArguments2; cHash also maps it to 0, but compares it untrimmed.
	 */
	public static final String NULL_TOKEN = "__NULL";

	/**
	 * These static accessors only read or write Rules flags, so they are not tied to any one frame
	 * and change the behaviour of every frame that consults those flags.
	 */
	public static void setSerializeObjects(boolean b) {
		Rules.virtualize_serialize_objects.set(b);
	}

	public static void setOmitByRef(boolean b) {
		Rules.virtualize_omit_by_ref.set(b);
	}

	public static void setCacheResponses(boolean b) {
		Rules.virtualize_cache_responses.set(b);
	}
	
	public static void setIncludeNulls(boolean b) {
		Rules.virtualize_include_nulls.set(b);
	}

	public static boolean isIncludeNulls() {
		return Rules.virtualize_include_nulls.get();
	}
	
	public static boolean isBypassCustomSerialization() {
		return Rules.virtualize_bypass_custom_serialization.get();
	}

	public static void setBypassCustomSerialization(boolean bypassCustomSerialization) {
		Rules.virtualize_bypass_custom_serialization.set(bypassCustomSerialization);
	}

	/**
	 * Stays at -1 until a guid is set, for example by the copy constructor.
	 */
	private long m_agentGuid = -1;
	private String m_frameId;
	private String m_srcId;
	private String m_sessionId;
	private String m_threadName;
	private String m_spec;
	private String m_className;
	private String m_method;
	private String m_signature;
	private String m_operation;
	/**
	 * The argument arrays start empty rather than null so toString and the length getters work on
	 * a new frame; the setters can still store null.
	 */
	private String[] m_arguments = new String[]{};
	/**
	 * Second XML form of the arguments, filled by setArguments2; an entry is null when it matched
	 * the matching entry of m_arguments.
	 */
	private String[] m_arguments2 = new String[]{};
	private String m_result;
	/**
	 * Base64 Java-serialized copies, rebuilt by setArguments only while the serialize-objects flag
	 * is on.
	 */
	private String[] m_serializedArguments = new String[]{};
	private String m_serializedResult;
	private String m_state;
	private long m_time;
	private long m_sleep;
	private long m_clockDuration;
	private String m_code;
	/**
	 * When true, toString shows m_code in place of the result XML.
	 */
	private boolean m_useCode;
	private boolean m_isValidating;
	// hold by reference - don't serialize
	private transient Object m_realSrc;
	private int m_matchScore;
	private boolean m_jitted;
	private long m_jitHitCount;
	private boolean m_manualQuery;
	private long m_lookupTimeout;
	/**
	 * Set only by setFrameResult, not by setResult; being transient, it is false again after Java
	 * deserialization.
	 */
	private transient boolean m_frameResultSet;
	/**
	 * Created on the first setAttribute and not serialized, so attributes exist only on the live
	 * object.
	 */
	private transient Map m_attributes;

	/**
	 * Every frame, including one built by the copy constructor, starts with a fresh UUID frame id.
	 */
	public VSEFrame() {
		m_frameId = UUID.newUUID();
	}

	/**
	 * Copies the call details from a transaction frame, but leaves the operation null and takes no
	 * source, because setSource ignores its argument.
	 */
	public VSEFrame(TransactionFrame source) {
		this();
		setAgentGuid(source.getAgentGuid());
		setSpec(source.getSpec());
		setClassName(source.getClassName());
		setClockDuration(source.getClockDuration());
		setMethod(source.getMethod());
		setSignature(source.getSignature());
		setOperation(null);
		setRealSrc(source.getRealSrc());
		setSource(source.getSource());
		setState(source.getState());
		setThreadName(source.getThreadName());
		setTime(source.getTime());
		setSessionId(source.getSessionId());

		// For dynamic proxy classes the class name is replaced by the first source token that is
		// not blank, not a proxy name and has no '@'. Example: source "[$Proxy12@1a2b, com.x.Foo]"
		// splits into "", "$Proxy12@1a2b", "", "com.x.Foo", so the class name becomes "com.x.Foo".
		// If no token qualifies, the copied name stays.
		if (source.getClassName().startsWith("$Proxy") && source.getSource() != null) {
			String[] tokens = source.getSource().split("\\[|\\]|,|\\s");
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].trim().length() > 0 && !tokens[i].startsWith("$Proxy") && tokens[i].indexOf("@") == -1) {
					setClassName(tokens[i]);
					break;	
				}
			}
		}
	}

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
		m_agentGuid = agentGuid;
	}

	public String getThreadName() {
		return m_threadName;
	}

	public void setThreadName(String threadName) {
		m_threadName = threadName;
	}

	public String getSpec() {
		return m_spec;
	}

	public void setSpec(String spec) {
		m_spec = spec;
	}

	public String getClassName() {
		return m_className;
	}

	public void setClassName(String className) {
		m_className = className;
	}

	public String getMethod() {
		return m_method;
	}

	public void setMethod(String method) {
		m_method = method;
	}

	public String getSignature() {
		return m_signature;
	}

	public void setSignature(String signature) {
		m_signature = signature;
	}

	/**
	 * Index 0 of the converted signature holds the comma-separated parameter types and index 1 the
	 * return type; the split tolerates whitespace around the commas.
	 */
	public String[] getArgumentTypes() {
		return SignatureUtils.vmToJava(getSignature())[0].split("\\s*,\\s*");
	}

	public String getReturnType() {
		return SignatureUtils.vmToJava(getSignature())[1];
	}

	public String getOperation() {
		return m_operation;
	}

	public void setOperation(String operation) {
		m_operation = operation;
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

	public long getSleep() {
		return m_sleep;
	}

	public void setSleep(long sleep) {
		m_sleep = sleep;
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

	public void setValidating(boolean validating) {
		m_isValidating = validating;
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
		m_jitted = jitted;
	}

	public long getJitHitCount() {
		return m_jitHitCount;
	}

	public void setJitHitCount(long jitHitCount) {
		m_jitHitCount = jitHitCount;
	}

	public boolean isManualQuery() {
		return m_manualQuery;
	}

	public void setManualQuery(boolean manualQuery) {
		m_manualQuery = manualQuery;
	}

	public long getLookupTimeout() {
		return m_lookupTimeout;
	}

	public void setLookupTimeout(long lookupTimeout) {
		m_lookupTimeout = lookupTimeout;
	}

	public Object getSource() {
		return null;
	}

	public void setSource(Object source) {
	}

	public Object getRealSrc() {
		return m_realSrc;
	}

	public void setRealSrc(Object realSrc) {
		m_realSrc = realSrc;
	}

	/**
	 * Deserialized object arguments
	 */
	public Object[] getArguments() {
		// A fresh deserialization stream is built on every call. Entries that are null, empty,
		// "null" or NULL_TOKEN stay null, and any entry that fails to parse is logged and left
		// null, so the result always has the same length as m_arguments.
		XStream xs = XStreamFactory.newVSEDeserializationStream();
		Object[] arguments = new Object[m_arguments == null ? 0 : m_arguments.length];
		long start = System.currentTimeMillis();
		long approxSize = 0;
		for (int i = 0; i < arguments.length; i++) {
			if (m_arguments[i] != null && m_arguments[i].length() > 0 && !"null".equals(m_arguments[i].trim()) && !NULL_TOKEN.equals(m_arguments[i].trim())) {
				try {
					approxSize += m_arguments[i].length();
					arguments[i] = xs.fromXML(m_arguments[i]);
				} catch (Exception e) {
					Log.getLogger().error("Could not deserialize " + m_arguments[i] + "... Skipping", e);
				}
			}
		}
		long end = System.currentTimeMillis();
		if (arguments.length > 0) {
			s_vseLogger.dev("Deserialized " + arguments.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
		}
		return arguments;
	}

	public Object[] getSerializedArguments() {
		// Each non-null entry is Base64-decoded and read with an ObjectInputStream; a failure is
		// logged and leaves that slot null.
		Object[] arguments = new Object[m_serializedArguments == null ? 0 : m_serializedArguments.length];
		for (int i = 0; i < arguments.length; i++) {
			if (m_serializedArguments[i] != null) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(m_serializedArguments[i]));
					ObjectInputStream ois = new ObjectInputStream(bais);
					arguments[i] = ois.readObject();
				} catch (Exception e) {
					Log.getLogger().error("Could not object deserialize " + m_serializedArguments[i] + "... Skipping", e);
				}
			}
		}
		return arguments;
	}

	public String[] getSerializedArgumentStrings() {
		return m_serializedArguments != null ? m_serializedArguments : new String[0];
	}
	
	/**
	 * Serializes the given arguments to XML (and optionally to Base64 object form)
	 */
	public void setArguments(Object[] arguments) {

		// The stream is built inside doPrivileged, so under a security manager the permission
		// checks stop at this class's protection domain rather than including the caller's.
		final XStream xs = (XStream) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return XStreamFactory.newVSESerializationStream();
			}
		});

		// A null array counts as zero arguments, which still replaces m_arguments with an empty
		// array.
		if (arguments == null) {
			arguments = new Object[0];
		}
		m_arguments = new String[arguments.length];
		// With the flag off, m_serializedArguments is not reset and keeps whatever it held before.
		if (Rules.virtualize_serialize_objects.get()) {
			m_serializedArguments = new String[arguments.length];
		}
		long start = System.currentTimeMillis();
		long approxSize = 0;
		for (int i = 0; i < m_arguments.length; i++) {
			// Null arguments leave null in both the XML and Base64 arrays.
			if (arguments[i] != null) {
				Object argument = arguments[i];
				try {
					// If the transform fails, the error is logged and the untransformed object is
					// used; from here on, argument holds the transformed value, so both the XML
					// and the Java-serialized forms are built from it.
					argument = transform(argument);
				} catch (Exception e) {
					Log.getLogger().error("Can't transform argument " + i + " for VSEFrame " + getClassName() + "." + getMethod(), e);
				}
				try {
					// If the XML conversion fails, the slot stays null while the Java
					// serialization below is still attempted.
					m_arguments[i] = xs.toXML(argument);
					approxSize += m_arguments[i] != null ? m_arguments[i].length() : 0;
				} catch (Exception e) {
					Log.getLogger().error("Can't xml serialize argument " + i + " for VSEFrame " + getClassName() + "." + getMethod(), e);
				}
				if (Rules.virtualize_serialize_objects.get()) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(argument);
						m_serializedArguments[i] = Base64.encode(baos.toByteArray());
					} catch (Exception e) {
						Log.getLogger().error("Can't object serialize argument " + i + " for VSEFrame " + getClassName() + "." + getMethod(), e);
					}
				}
			}
		}
		long end = System.currentTimeMillis();
		if (arguments.length > 0) {
			s_vseLogger.dev("Serialized " + arguments.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
		}
	}

	public void setSerializedArguments(String[] args) {
		m_serializedArguments = args;
	}

	public Object[] getArguments2() {
		XStream xs = XStreamFactory.newVSEDeserializationStream();
		Object[] arguments2 = new Object[m_arguments2 == null ? 0 : m_arguments2.length];
		long start = System.currentTimeMillis();
		long approxSize = 0;
		for (int i = 0; i < arguments2.length; i++) {
			if (m_arguments2[i] != null && m_arguments2[i].length() > 0 && !"null".equals(m_arguments2[i].trim()) && !NULL_TOKEN.equals(m_arguments2[i].trim())) {
				try {
					approxSize += m_arguments2[i].length();
					arguments2[i] = xs.fromXML(m_arguments2[i]);
				} catch (Exception e) {
					Log.getLogger().error("Could not deserialize " + m_arguments2[i] + "... Skipping", e);
				}
			}
		}
		long end = System.currentTimeMillis();
		if (arguments2.length > 0) {
			s_vseLogger.dev("Deserialized " + arguments2.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
		}
		return arguments2;
	}

	public void setArguments2(Object[] arguments2) {
		// Returns without touching m_arguments2 when the omit-by-ref flag is on or there are no
		// primary arguments, so setArguments must run first for this to record anything.
		if (Rules.virtualize_omit_by_ref.get()) {
			return;
		}

		if (m_arguments == null || m_arguments.length == 0) {
			return;
		}

		if (arguments2 == null) {
			arguments2 = new Object[0];
		}
		XStream xs = XStreamFactory.newVSESerializationStream();
		m_arguments2 = new String[arguments2.length];
		long start = System.currentTimeMillis();
		long approxSize = 0;
		for (int i = 0; i < m_arguments2.length; i++) {
			if (arguments2[i] != null) {
				Object argument2 = arguments2[i];
				try {
					argument2 = transform(argument2);
				} catch (Exception e) {
					Log.getLogger().error("Can't transform argument " + i + " for VSEFrame " + getClassName() + "." + getMethod(), e);
				}
				try {
					m_arguments2[i] = xs.toXML(argument2);
					approxSize += m_arguments2[i] != null ? m_arguments2[i].length() : 0;
					// Equality is checked against the primary argument at the same index. Example:
					// an argument the call left unchanged serializes to the same XML, so only null
					// is kept here.
					if (m_arguments2[i] != null && m_arguments2[i].equals(m_arguments[i])) { //don't keep the same serialized value twice
						m_arguments2[i] = null;
					}
				} catch (Exception e) {
					Log.getLogger().error("Can't xml serialize argument " + i + " for VSEFrame " + getClassName() + "." + getMethod(), e);
				}
			}
		}
		long end = System.currentTimeMillis();
		if (arguments2.length > 0) {
			s_vseLogger.dev("Serialized " + arguments2.length + " VSE arguments (" + approxSize + " bytes) in " + (end - start) + "ms");
		}
	}

	public int getArgumentsLength() {
		return m_arguments != null ? m_arguments.length : 0;
	}

	public int getArguments2Length() {
		return m_arguments2 != null ? m_arguments2.length : 0;
	}

	/**
	 * Takes these steps in order: no XML gives null, "<null/>" gives null, and blank text gives
	 * null unless the return type is String. Anything else goes through the cache, state
	 * stripping, primitive parsing, then XStream.
	 */
	public Object getResult() {
		if (m_result != null) {
			if (m_result.trim().equals("<null/>")) {
				return null;
			} else if (m_result.trim().length() == 0 && !String.class.getName().equals(getReturnType())) {
				Log.getLogger().warn("Received a blank response instead of null for " + getOperation() + " {" + toShortString() + "}. Converting to null...");
				return null;
			} else {
				if (Rules.virtualize_cache_responses.get()) {
					// The lookup uses the raw result text, before state stripping, together with
					// the signature, so equal XML under two signatures is cached separately.
					Map byResult = (Map) s_cacheMap.get(m_result);
					Object cret = byResult != null ? byResult.get(m_signature) : null;
					if (cret != null) {
						s_vseLogger.dev("Found result in cache: " + cret.getClass().getName());
						return cret;
					}
				}
				long start = System.currentTimeMillis();
				String result = parseState(m_result);
				boolean isMultiSet = result.startsWith("<multiset>");
				// Multiset payloads skip primitive parsing and are read with the JDBC stream.
				Object ret = isMultiSet ? null : parsePrimitive(result);
				if (ret == null) {
					XStream xs;
					if (result.trim().length() == 0) {
						throw new VSEException("Illegal (empty) response from VSE - recording is likely corrupted for " + toShortString() + " {" + getOperation() + "}");
					} else if (isMultiSet) {
						xs = XStreamFactory.newJDBCStream();
					} else {
						xs = (XStream) AccessController.doPrivileged(new PrivilegedAction() {
							public Object run() {
								return XStreamFactory.newVSEDeserializationStream();
							}
						});
					}
					ret = xs.fromXML(result);
				}
				long end = System.currentTimeMillis();
				s_vseLogger.dev("Deserialized VSE result (" + m_result.length() + " bytes) in " + (end - start) + "ms - " + (ret != null ? "type: " + ret.getClass().getName() : ""));
				if (Rules.virtualize_cache_responses.get()) {
					Map byResult = (Map) s_cacheMap.get(m_result);
					if (byResult == null) {
						s_cacheMap.put(m_result, byResult = Collections.synchronizedMap(new HashMap()));
					}
					// The cached object itself is stored, so later frames with the same result
					// text and signature get the same instance rather than a new one.
					byResult.put(m_signature, ret);
				}
				return ret;
			}
		}
		return null;
	}

	public Object getSerializedResult() {
		// Returns null both when no Base64 form was recorded and when decoding or reading fails;
		// the failure is logged.
		if (m_serializedResult != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(m_serializedResult));
				ObjectInputStream ois = new ObjectInputStream(bais);
				return ois.readObject();
			} catch (Exception e) {
				Log.getLogger().error("Could not object deserialize " + m_serializedResult + "... Skipping", e);
				return null;
			}
		} else {
			return null;
		}

	}

	public String getSerializedResultString() {
		return m_serializedResult;
	}

	public boolean isFrameResultSet() {
		return m_frameResultSet;
	}

	/**
	 * Same as setResult, but also marks the frame so isFrameResultSet reports true.
	 */
	public void setFrameResult(Object result) {
		setResult(result);
		m_frameResultSet = true;
	}

	public void setResult(Object result) {
		// A null result leaves m_result and m_serializedResult as they were instead of clearing
		// them.
		if (result != null) {
			long start = System.currentTimeMillis();
			try {
				// The XML form is built from the transformed result; if that fails, the previous
				// m_result is kept.
				m_result = (XStreamFactory.newVSESerializationStream()).toXML(transform(result));
			} catch (Exception e) {
				Log.getLogger().error("Can't object serialize result for VSEFrame " + getClassName() + "." + getMethod(), e);
			}
			if (Rules.virtualize_serialize_objects.get()) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					// Unlike setArguments, the Java-serialized form is written from the original
					// result, not the transformed one.
					oos.writeObject(result);
					m_serializedResult = Base64.encode(baos.toByteArray());
				} catch (Exception e) {
					Log.getLogger().error("Can't serialize result for VSEFrame " + getClassName() + "." + getMethod(), e);
				}
			}
			long end = System.currentTimeMillis();
			s_vseLogger.dev("Serialized VSE result (" + (m_result != null ? m_result.length() : 0) + " bytes) in " + (end - start) + "ms");
		}
	}

	public void setSerializedResult(String ret) {
		m_serializedResult = ret;
	}

	public Object execute() {
		return execute(null, null, new Object[0]);
	}

	/**
	 * Binds $_ to Rules.NO_HIJACK, $0 to src, $m to method, $f to this frame and $1..$n to the
	 * arguments, then evaluates the frame's code. Afterwards $1..$n are copied back into the
	 * array, so the caller sees any reassignment the script made. The arguments array must not be
	 * null. Because the interpreter is reused per thread, bindings from an earlier call with more
	 * arguments remain defined.
	 */
	public Object execute(Object src, String method, Object[] arguments) {
		s_vseLogger.dev("Executing " + getCode() + " on " + this);

		Interpreter i = (Interpreter) s_interpreter.get();
		if (i == null) {
			s_interpreter.set(i = new Interpreter());
			try {
				i.eval("import com.obvelor.lisa.remote.*");
				i.eval("import com.obvelor.lisa.remote.instrument.*");
			} catch (EvalError ee) {
				// default imports are ignored on failure
			}
		}
		try {
			i.set("$_", Rules.NO_HIJACK);
			i.set("$0", src);
			i.set("$m", method);
			i.set("$f", this);
			for (int j = 0; j < arguments.length; j++) {
				i.set("$" + (j + 1), arguments[j]);
			}
			Object ret = i.eval(getCode());
			for (int j = 0; j < arguments.length; j++) {
				arguments[j] = i.get("$" + (j + 1));
			}
			return ret;
		} catch (TargetError ee) {
			throw new VSEException(ee.getTarget());
		} catch (EvalError ee) {
			throw new VSEException(ee.getMessage() + ": " + ee.getErrorText() + "\r\n" + ee.getScriptStackTrace());
		}
	}

	/**
	 * Uses the first configured entry whose key class is assignable from the object's class; which
	 * entry wins among several matches depends on the map's iteration order. Keys whose class
	 * cannot be loaded are skipped. The script sees the object as __this, because every whole word
	 * "this" is rewritten, and the frame's state as "that"; the script's value replaces the
	 * object. Example: "this.getId()" runs as "__this.getId()". The object must not be null.
	 */
	private Object transform(Object o) {
		String transform = null;

		Iterator i = Rules.getVirtualizeTransforms().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			try {
				Class c = Class.forName((String) e.getKey());
				if (c.isAssignableFrom(o.getClass())) {
					transform = (String) e.getValue();
					break;
				}
			} catch (ClassNotFoundException ex) {
				// skip transforms for unknown classes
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
					// default imports are ignored on failure
				}
			}
			try {
				it.set("__this", o);
				it.set("that", getState());
				Object ret = it.eval(transform.replaceAll("\\bthis\\b", "__this"));
				return ret;
			} catch (EvalError ee) {
				throw new VSEException(ee.getMessage() + ": " + ee.getErrorText() + "\r\n" + ee.getScriptStackTrace());
			}
		}

		return o;
	}

	public String toShortString() {
		return "[" + getFrameId() + "] " + getClassName() + "." + getMethod();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		String argsLength = "";
		// Builds one dot per argument for the method display. Example: three arguments show as
		// "foo(...)".
		for (int i = 0; i < m_arguments.length; i++) {
			argsLength += ".";
		}
		// Values are appended as is, without escaping, so the output is for reading and logging
		// only; toXML produces the marshalled form.
		sb.append("<Frame>").append("\n");
		sb.append("  <Id>").append(m_frameId).append("</Id>").append("\n");
		sb.append("  <SrcId>").append(m_srcId).append("</SrcId>").append("\n");
		sb.append("  <SessionId>").append(m_sessionId).append("</SessionId>").append("\n");
		sb.append("  <Thread>").append(m_threadName).append("</Thread>").append("\n");
		sb.append("  <Validating>").append(m_isValidating).append("</Validating>").append("\n");
		sb.append("  <Method>").append(getClassName()).append(".").append(getMethod()).append("(").append(argsLength).append(")").append("</Method>").append("\n");
		sb.append("  <Operation>").append(getOperation()).append("</Operation>").append("\n");
		for (int i = 0; i < m_arguments.length; i++) {
			sb.append("  <Arg>").append(m_arguments[i]).append("</Arg>").append("\n");
		}
		for (int i = 0; i < m_arguments2.length; i++) {
			sb.append("  <Arg2>").append(m_arguments2[i]).append("</Arg2>").append("\n");
		}
		sb.append("  <Result>").append(m_useCode ? m_code : m_result).append("</Result>").append("\n");
		// When the serialize-objects flag is on, the Base64 forms are decoded again so the live
		// objects' toString appears in the dump.
		if (Rules.virtualize_serialize_objects.get()) {
			try {
				Object[] arguments = getSerializedArguments();
				Object result = getSerializedResult();
				for (int i = 0; i < arguments.length; i++) {
					sb.append("  <SArg>").append(i).append(": ").append(arguments[i]).append("</SArg>").append("\n");
				}
				sb.append("  <SResult>").append(result).append("</SResult>").append("\n");
			} catch (Exception e) {
				sb.append("<Error>").append(e.getMessage()).append("</Error>");
			}
		}
		sb.append("<Code>").append(m_useCode).append("</Code>").append("\n");
		sb.append("<Jitted>").append(m_jitted).append("</Jitted>").append("\n");
		sb.append("<Manual>").append(m_manualQuery).append("</Manual>").append("\n");
		sb.append("</Frame>").append("\n");
		return sb.toString();
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		VSEFrameMarshaller.toXML(sb, this);
		return sb.toString();
	}

	/**
	 * Fills this instance from the XML rather than creating a new frame, and returns it for
	 * chaining.
	 */
	public VSEFrame fromXML(String xml) {
		VSEFrameMarshaller.fromXML(xml, this);
		return this;
	}

	public void compress() {
	}

	public Object getAttribute(String name) {
		Object value;
		// Returns null when no attribute was ever set, as well as for unknown names.
		if (m_attributes == null) {
			value = null;
		} else {
			value = m_attributes.get(name);
		}
		return value;
	}

	public void setAttribute(String name, Object value) {
		if (m_attributes == null) {
			m_attributes = new HashMap();
		}
		m_attributes.put(name, value);
	}

	//content key built from class, source, session, method and argument hashes
	public String cHash() {
		// Null fields appear as "null". Null and NULL_TOKEN arguments contribute 0, and others
		// contribute String.hashCode, so different XML with colliding hashes gives equal keys.
		// Example: class A, source s, no session, method m, arguments [x, null] gives
		// "A.s.null.m.<hash of x>.0.".
		StringBuffer sb = new StringBuffer();
		sb.append(m_className).append(".");
		sb.append(m_srcId).append(".");
		sb.append(m_sessionId).append(".");
		sb.append(m_method).append(".");
		if (m_arguments != null) {
			for (int i = 0; i < m_arguments.length; i++) {
				if (m_arguments[i] == null || m_arguments[i].equals(NULL_TOKEN)) {
					sb.append(0).append(".");
				} else {
					sb.append(m_arguments[i].hashCode()).append(".");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Converts plain text only when the return type is String or a primitive or its wrapper, and
	 * the text is not already in tagged XStream form. Example: return type int with "42" gives
	 * Integer 42, while "<int>42</int>" gives null so XStream parses it. Other types such as short
	 * also give null. Non-numeric text for a numeric type throws NumberFormatException, and
	 * boolean text other than "true" in any case yields false.
	 */
	private Object parsePrimitive(String s) {
		if (s == null) {
			return null;
		}

		//inspect signature
		String rt = getReturnType();
		String t = s.trim();
		if (String.class.getName().equals(rt) && !t.startsWith("<string>")) {
			// String is returned untrimmed, while the other types are trimmed before parsing.
			return s;
		} else if ((boolean.class.getName().equals(rt) || Boolean.class.getName().equals(rt)) && !t.startsWith("<boolean>")) {
			return Boolean.valueOf(s.trim());
		} else if ((byte.class.getName().equals(rt) || Byte.class.getName().equals(rt)) && !t.startsWith("<byte>")) {
			return Byte.valueOf(s.trim());
		} else if ((char.class.getName().equals(rt) || Character.class.getName().equals(rt)) && !t.startsWith("<char>")) {
			return new Character(s.trim().charAt(0));
		} else if ((int.class.getName().equals(rt) || Integer.class.getName().equals(rt)) && !t.startsWith("<int>")) {
			return Integer.valueOf(s.trim());
		} else if ((float.class.getName().equals(rt) || Float.class.getName().equals(rt)) && !t.startsWith("<float>")) {
			return Float.valueOf(s.trim());
		} else if ((long.class.getName().equals(rt) || Long.class.getName().equals(rt)) && !t.startsWith("<long>")) {
			return Long.valueOf(s.trim());
		} else if ((double.class.getName().equals(rt) || Double.class.getName().equals(rt)) && !t.startsWith("<double>")) {
			return Double.valueOf(s.trim());
		}
		return null;
	}

	//strips {{= ... }} state blocks from the payload, keeping only /* ... */ content inside them
	private static String parseState(String payload) {
		if (payload.indexOf("{{=") == -1) {
			return payload;
		}

		StringBuffer sb = new StringBuffer();
		char[] pchars = payload.toCharArray();
		boolean inBraces = false;
		boolean inStars = false;
		for (int i = 0; i < pchars.length; i++) {
			if (i < pchars.length - 3 && pchars[i] == '{' && pchars[i + 1] == '{' && pchars[i + 2] == '=') {
				inBraces = true;
				i += 2;
			} else if (i < pchars.length - 2 && pchars[i] == '}' && pchars[i + 1] == '}') {
				inBraces = false;
				i++;
			} else if (inBraces && i < pchars.length - 2 && pchars[i] == '/' && pchars[i + 1] == '*') {
				inStars = true;
				i++;
			} else if (inBraces && i < pchars.length - 2 && pchars[i] == '*' && pchars[i + 1] == '/') {
				inStars = false;
				i++;
			} else if (!inBraces || (inBraces && inStars)) {
				sb.append(pchars[i]);
			}
		}
		return sb.toString();
	}

	public String getVirtualizedResourceURI() {
		// A class name containing ':' is treated as a URI, and the method is appended after '#' so
		// different operations on one resource differ. Example: "jms:queue" with method "send"
		// gives "jms:queue#send". Other names, or a URI with no method, are returned unchanged.
		String className = m_className;
		if (className != null && className.indexOf(':') >= 0) { // a URI
			if (m_method != null && m_method.length() > 0) {
				className += "#" + m_method; // so we can differentiate
			}
		}
		return className;
	}

	public static void main(String[] args) {
		// Sample run: the signature's return type is String and the result already starts with
		// "<string>", so parsePrimitive returns null and the deserialization stream parses the
		// text.
		VSEFrame f = new VSEFrame();
		f.setSignature("()Ljava/lang/String;");
		f.setResultXML("<string>abc</string>");
		System.out.println(f.getResult());
	}
}
