/*
 * Records the text written to output streams and writers. Synchronous records live in a per-thread
 * weak map; asynchronous ones live in one synchronized weak map shared by all threads, and the
 * async flag of mapOutput picks which map is used. addToBuffer turns the arguments of one write
 * call into text and appends it. getOutput prefers the current thread's longest synchronous record
 * that does not start with "package", and otherwise looks up the asynchronous record for the given
 * object. Two further shared synchronized weak maps are only exposed through getters and are not
 * read or written here.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class StreamOutInfo {

	private final static ThreadLocal s_syncOutputMap = new ThreadLocal() {
		protected Object initialValue() {
			return new WeakHashMap();
		}
	};
	/**
	 * Shared across threads: synchronizedMap guards single calls, while mapOutput locks the map
	 * itself so that its lookup and insert happen as one step.
	 */
	private final static Map s_asyncOutputMap = Collections.synchronizedMap(new WeakHashMap());
	private final static Map s_streamToResponseMap = Collections.synchronizedMap(new WeakHashMap());
	private final static Map s_responseToFrameMap = Collections.synchronizedMap(new WeakHashMap());
	private String m_charSet = StringUtils.getDefaultCharset();
	private StringBuffer m_buffer = new StringBuffer();
	private int m_currentDepth = 0;
	private boolean m_isStream = false;
	private boolean m_isWriter = false;

	public static Map getStreamToResponseMap() {
		return s_streamToResponseMap;
	}

	public static Map getResponseToFrameMap() {
		return s_responseToFrameMap;
	}

	public static StreamOutInfo getOutput(Object streamOrWriter) {
		Map outputMap = (Map) s_syncOutputMap.get();
		int maxLength = 0;
		StreamOutInfo ret = null;
		Iterator i = outputMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			StreamOutInfo info = (StreamOutInfo) e.getValue();
			// Starting from zero with a strict comparison skips empty buffers, and on equal
			// lengths the first one iterated wins.
			if ((info.length() > maxLength) && (!info.exclude())) {
				maxLength = info.length();
				ret = info;
			}
		}
		if (ret == null) {
			// Reached only when no synchronous record qualifies; the result is null if the object
			// was never mapped as async.
			ret = (StreamOutInfo) s_asyncOutputMap.get(streamOrWriter);
		}
		return ret;
	}

	public static void clearAllOutputs() {
		((Map) s_syncOutputMap.get()).clear();
	}

	public static StreamOutInfo mapOutput(Object streamOrWriter, String encoding, boolean async) {
		if (async) {
			// Holding the map's own lock across get and put stops two threads from each creating a
			// record for the same stream.
			synchronized (s_asyncOutputMap) {
				StreamOutInfo info = (StreamOutInfo) s_asyncOutputMap.get(streamOrWriter);
				if (info == null) {
					s_asyncOutputMap.put(streamOrWriter, info = new StreamOutInfo(encoding, streamOrWriter instanceof OutputStream, streamOrWriter instanceof Writer));
				}
				return info;
			}
		} else {
			Map outputMap = (Map) s_syncOutputMap.get();
			StreamOutInfo info = (StreamOutInfo) outputMap.get(streamOrWriter);
			if (info == null) {
				outputMap.put(streamOrWriter, info = new StreamOutInfo(encoding, streamOrWriter instanceof OutputStream, streamOrWriter instanceof Writer));
			}
			return info;
		}
	}

	public StreamOutInfo(String charSet, boolean isStream, boolean isWriter) {
		m_charSet = (charSet != null) ? charSet : m_charSet;
		m_isStream = isStream;
		m_isWriter = isWriter;
	}

	/**
	 * args are the arguments of one write call; the decoded text is appended and returned. With
	 * one argument, a byte or char array is taken whole, an Integer becomes a single char (65
	 * gives "A"), and anything else goes through String.valueOf. With three arguments, args[1] and
	 * args[2] are the offset and length.
	 */
	public String addToBuffer(Object[] args) {
		String debug = "";
		if (args.length == 1) {
			if (args[0] instanceof byte[]) {
				debug = toString((byte[]) args[0]);
			} else if (args[0] instanceof char[]) {
				debug = new String((char[]) args[0]);
			} else if (args[0] instanceof Integer) {
				debug = String.valueOf((char) ((Integer) args[0]).intValue());
			} else {
				debug = String.valueOf(args[0]);
			}
		} else if (args.length == 2) {
			if (args[0] instanceof byte[]) {
				debug = toString((byte[]) args[0]);
			} else if (args[0] instanceof char[]) {
				debug = new String( (char[]) args[0]);
			} else {
				debug = String.valueOf(args[0]);
			}
			// If the bytes decode to blank text, such as "  ", a String second argument is used in
			// their place.
			if ((args[0] instanceof byte[]) && (args[1] instanceof String) && (debug.trim().length() == 0)) {
				debug = (String) args[1];
			}
		} else if (args.length == 3) {
			// Both must be Integers here; the unboxing throws on null.
			int offset = (Integer) args[1];
			int length = (Integer) args[2];

			if (args[0] instanceof byte[]) {
				debug = toString((byte[]) args[0], offset, length);
			} else if (args[0] instanceof char[]) {
				debug = new String((char[]) args[0], offset, length);
			} else if (args[0] instanceof Integer) {
				debug = String.valueOf((char) ((Integer) args[0]).intValue());
			} else if (args[0] instanceof String) {
				// Gives the same text as substring(offset, offset + length).
				debug = new String(((String) args[0]).toCharArray(), offset, length);
			}
		}

		m_buffer.append(debug);
		return debug;
	}

	public void pushDepth() {
		m_currentDepth++;
	}

	public int popDepth() {
		return --m_currentDepth;
	}

	public boolean isStream() {
		return m_isStream;
	}

	public boolean isWriter() {
		return m_isWriter;
	}

	private int length() {
		return m_buffer.length();
	}

	public String toString() {
		return m_buffer.toString();
	}

	private String toString(byte[] data) {
		return toString(data, 0, data.length);
	}

	// buffers starting with "package" are not picked as the output
	private boolean exclude() {
		// Compares at most the first seven characters, so a shorter buffer such as "pack" never
		// matches.
		return m_buffer.substring(0, Math.min(m_buffer.length(), "package".length())).equals("package");
	}

	private String toString(byte[] data, int offset, int length) {
		try {
			// An unsupported charset name falls back to the platform default charset.
			return new String(data, offset, length, m_charSet);
		} catch (UnsupportedEncodingException uee) {
			return new String(data, offset, length);
		}
	}
}
