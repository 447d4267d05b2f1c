/*
 * Keeps, per thread, the text read from each input stream or reader, in a weak map keyed by the
 * source object. mapInput creates or reuses the record for a source, and addToBuffer appends what
 * one read call produced. getInput returns the current thread's record holding the most text.
 * pushDepth and popDepth keep a nesting counter on each record, and clearAllInputs empties only
 * the calling thread's map.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class StreamInInfo {
	
	/**
	 * Weak keys let an entry drop out once its stream or reader is no longer reachable, and the
	 * ThreadLocal keeps each thread's records apart.
	 */
	private final static ThreadLocal s_inputMap = new ThreadLocal() {
		protected Object initialValue() {
			return new WeakHashMap();
		}
	};
	private String m_charSet = StringUtils.getDefaultCharset();
	private StringBuffer m_buffer = new StringBuffer();
	private int m_currentDepth = 0;
	private boolean m_isStream = false;
	private boolean m_isReader = false;

	public static StreamInInfo getInput(Object streamOrReader) {
		Map inputMap = (Map) s_inputMap.get();
		int maxLength = 0;
		StreamInInfo ret = null;
		Iterator i = inputMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			StreamInInfo info = (StreamInInfo) e.getValue();
			// The strict comparison starting from zero means a record with an empty buffer is
			// never returned, and on equal lengths the first record met in iteration order wins;
			// with no text anywhere the result is null.
			if (info.length() > maxLength) {
				maxLength = info.length();
				ret = info;
			}
		}
		return ret;
	}

	public static void clearAllInputs() {
		((Map) s_inputMap.get()).clear();
	}
		
	public static StreamInInfo mapInput(Object streamOrReader, String encoding) {
		Map inputMap = (Map) s_inputMap.get();
		// The first call for a source fixes its encoding and its stream or reader flags; later
		// calls get that same record back, whatever encoding they pass.
		StreamInInfo info = (StreamInInfo) inputMap.get(streamOrReader);
		if (info == null) {
			inputMap.put(streamOrReader, info = new StreamInInfo(encoding, streamOrReader instanceof InputStream, streamOrReader instanceof Reader));
		}
		return info;
	}
	
	public StreamInInfo(String charSet, boolean isStream, boolean isReader) {
		m_charSet = (charSet != null) ? charSet : m_charSet;
		m_isStream = isStream;
		m_isReader = isReader;
	}
	
	/**
	 * args and ret are the arguments and result of one read call, and the appended text is also
	 * returned. A no-argument call returning a String appends it whole, and read() returning 65
	 * appends "A". read(buf, 4, 10) returning 3 appends buf[4..6].
	 */
	public String addToBuffer(Object[] args, Object ret) {
		String debug = "";
		if ((args.length == 0) && (ret instanceof String)) {
			debug = (String) ret;
		} else if ((args.length == 0) && (ret instanceof Integer) && (((Integer) ret).intValue() >= 0)) {
			// read() returning -1 marks the end of the stream and adds nothing.
			debug = String.valueOf ((char) ((Integer) ret).intValue());
		} else if (args.length > 0) {
			// args[1] must be an Integer when present; a one-argument read(buf) reads from offset
			// 0.
			int offset = (args.length > 1) ? ((Integer) args[1]).intValue() : 0;
			int read = ret instanceof Integer ? ((Integer) ret).intValue() : 0;
			// A result of 0 or -1, or a non-Integer result, appends nothing.
			if ((args[0] instanceof char[]) && (read > 0)) {
				debug = new String ((char[]) args[0], offset, read);
			} else if ((args[0] instanceof byte[]) && (read > 0)) {
				// Bytes are decoded with m_charSet.
				debug = toString ((byte[]) args[0], offset, read);
			}
		}

		m_buffer.append (debug);
		return debug;
	}
		
	public void pushDepth() {
		m_currentDepth++;
	}
	
	/**
	 * Returns the depth after the decrement, so one push followed by one pop returns 0.
	 */
	public int popDepth() {
		return --m_currentDepth;
	}

	public boolean isStream() { return m_isStream; }
	public boolean isReader() { return m_isReader; }

	private int length() {
		return m_buffer.length();
	}

	public String toString() {
		return m_buffer.toString();
	}
	
	private String toString(byte[] data) {
		return toString(data, 0, data.length);
	}
	
	/**
	 * An unsupported charset name falls back to the platform default charset.
	 */
	private String toString(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, m_charSet);
		} catch (UnsupportedEncodingException uee) {
			return new String(data, offset, length);
		}
	}
}
