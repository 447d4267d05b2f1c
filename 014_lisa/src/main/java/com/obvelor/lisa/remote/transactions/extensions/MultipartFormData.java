package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text fields of a multipart/form-data request body.
 */
public class MultipartFormData {
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private final Map<String, String> m_fields = new LinkedHashMap<String, String>();

	public MultipartFormData(HttpServletRequest request) throws IOException {
		String contentType = request.getContentType();
		int b = contentType != null ? contentType.indexOf("boundary=") : -1;
		if (b == -1) {
			throw new IOException("Not a multipart request: " + contentType);
		}
		String boundary = contentType.substring(b + 9);
		if (boundary.indexOf(';') != -1) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";

		// ISO-8859-1 maps every byte to one char, so the body can be split as text and each
		// value decoded again with the request charset
		String body = new String(read(request.getInputStream()), "ISO-8859-1");
		String delimiter = "--" + boundary;
		for (int start = body.indexOf(delimiter); start != -1;) {
			start += delimiter.length();
			if (body.startsWith("--", start)) {
				break;
			}
			int end = body.indexOf("\r\n" + delimiter, start);
			if (end == -1) {
				break;
			}
			parsePart(body.substring(start, end), charset);
			start = end + 2;
		}
	}

	private void parsePart(String part, String charset) throws UnsupportedEncodingException {
		int headersEnd = part.indexOf("\r\n\r\n");
		if (headersEnd == -1) {
			return;
		}
		Matcher name = NAME.matcher(part.substring(0, headersEnd));
		if (!name.find()) {
			return;
		}
		m_fields.put(name.group(1), new String(part.substring(headersEnd + 4).getBytes("ISO-8859-1"), charset));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public String get(String name) {
		return m_fields.get(name);
	}

	public int getInt(String name) {
		String value = m_fields.get(name);
		return value != null && value.trim().length() > 0 ? Integer.parseInt(value.trim()) : 0;
	}

	public Map<String, String> getFields() {
		return m_fields;
	}
}
