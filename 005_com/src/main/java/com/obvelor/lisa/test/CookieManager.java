package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the cookies of an HTTP conversation, and parses HTTP header lines and Set-Cookie
 * values.
 */
public class CookieManager implements Serializable {

	private static final long serialVersionUID = 1L;

	/** cookie name to value, per host */
	private final Map<String, Map<String, String>> cookies = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Splits a header line "Name: value" into {name, value} (both trimmed). A line without a
	 * colon gives {line, ""}.
	 */
	public static String[] parseHeaderLine(String line) {
		if (line == null)
			return new String[] { "", "" };
		int i = line.indexOf(':');
		if (i < 0)
			return new String[] { line.trim(), "" };
		return new String[] { line.substring(0, i).trim(), line.substring(i + 1).trim() };
	}

	/**
	 * Parses a Set-Cookie header value ("name=value; Path=/; ...").
	 *
	 * @return the cookie's name and value
	 */
	public static Parameter parseSetCookieHeader(String host, int port, String headerValue) {
		String s = headerValue == null ? "" : headerValue;
		int semi = s.indexOf(';');
		String pair = semi < 0 ? s : s.substring(0, semi);
		int eq = pair.indexOf('=');
		String name = eq < 0 ? pair.trim() : pair.substring(0, eq).trim();
		String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		return new Parameter(name, value);
	}

	/**
	 * Records the cookie of a Set-Cookie header received from the host.
	 */
	public synchronized void addSetCookieHeader(String host, int port, String headerValue) {
		Parameter p = parseSetCookieHeader(host, port, headerValue);
		Map<String, String> m = cookies.get(host);
		if (m == null) {
			m = new LinkedHashMap<String, String>();
			cookies.put(host, m);
		}
		m.put(p.getKey(), p.getValue());
	}

	/**
	 * @return the value of a Cookie header for the host, or null if it has no cookies
	 */
	public synchronized String getCookieHeader(String host) {
		Map<String, String> m = cookies.get(host);
		if (m == null || m.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	public synchronized void clear() {
		cookies.clear();
	}
}
