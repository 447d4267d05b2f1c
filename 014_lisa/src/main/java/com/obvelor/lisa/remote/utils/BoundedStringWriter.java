package com.obvelor.lisa.remote.utils;

import java.io.StringWriter;

/**
 * Allows an upper bound of chars written. Used to limit the graph size in
 * specific cases.
 */
public class BoundedStringWriter extends StringWriter {
	private int m_bound;
	private int m_len;

	/**
	 * Create the string writer
	 * 
	 * @param bound
	 *            the upper bound
	 */
	public BoundedStringWriter(int bound) {
		m_bound = bound;
	}

	/**
	 * Write a single char
	 * 
	 * @param aChar
	 *            the char to write
	 */
	@Override
	public void write(int aChar) {
		checkLength();
		m_len++;
		super.write(aChar);
	}

	/**
	 * Write char[]
	 * 
	 * @param cbuf
	 *            the data
	 * @param off
	 *            offset start
	 * @param len
	 *            length to write
	 */
	@Override
	public void write(char[] cbuf, int off, int len) {
		checkLength();
		m_len += len;
		super.write(cbuf, off, len);
	}

	/**
	 * Write string
	 * 
	 * @param str
	 *            data
	 */
	@Override
	public void write(String str) {
		checkLength();
		m_len += str.length();
		super.write(str);
	}

	/**
	 * Write substring
	 * 
	 * @param str
	 *            data string
	 * @param off
	 *            start
	 * @param len
	 *            len
	 */
	@Override
	public void write(String str, int off, int len) {
		checkLength();
		m_len += len;
		super.write(str, off, len);
	}

	/**
	 * Check if current length > bound. throw isa if so
	 */
	private void checkLength() {
		if (m_len > m_bound) {
			throw new IllegalStateException("Writer capacity as set by lisa.agent.transaction.max.graph.size or lisa.agent.virtualize.max.graph.size (" + m_bound + ") exceeded");
		}
	}
}
