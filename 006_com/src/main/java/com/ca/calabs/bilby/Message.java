package com.ca.calabs.bilby;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One message of an interaction (a request or a response) as a sequence of characters, with the
 * names of its sender and receiver when they are known.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final String destination;
	private final char[] data;

	public Message(char[] data) {
		this(null, null, data);
	}

	public Message(String source, String destination, String data) {
		this(source, destination, data == null ? new char[0] : data.toCharArray());
	}

	public Message(String source, String destination, char[] data) {
		this.source = source;
		this.destination = destination;
		this.data = data == null ? new char[0] : data;
	}

	public String getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	public char[] getData() {
		return data;
	}

	public String getDataAsString() {
		return new String(data);
	}

	/**
	 * @return the data with each character outside printable ASCII shown as a dot, for logs
	 */
	public String printableBody() {
		StringBuilder sb = new StringBuilder(data.length);
		for (char c : data) {
			sb.append(c >= 32 && c < 127 ? c : '.');
		}
		return sb.toString();
	}

	public int getLength() {
		return data.length;
	}

	@Override
	public int hashCode() {
		int h = Arrays.hashCode(data);
		h = 31 * h + (source == null ? 0 : source.hashCode());
		return 31 * h + (destination == null ? 0 : destination.hashCode());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Message)) {
			return false;
		}
		Message m = (Message) other;
		return Arrays.equals(data, m.data) && (source == null ? m.source == null : source.equals(m.source))
				&& (destination == null ? m.destination == null : destination.equals(m.destination));
	}

	@Override
	public String toString() {
		return getDataAsString();
	}
}
