package com.obvelor.lisa.ws.wsi;

import com.obvelor.lisa.ws.ModuleWS;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.wsi.WSIException;
import org.wsi.test.document.impl.DocumentWriterImpl;
import org.wsi.test.log.Log;
import org.wsi.test.log.LogWriter;

/**
 * Log writer that directs output into an in-memory StringWriter instead of a named destination.
 * setWriter must be called before write(Log), and getOut() exposes the buffer.
 */
public class WSILogWriterImpl extends DocumentWriterImpl implements LogWriter {

	private StringWriter out = new StringWriter();

	/**
	 * Throws IllegalStateException until setWriter has set the inherited writer. After that it
	 * delegates to the two-argument form.
	 */
	public synchronized void write(Log log) throws IllegalStateException, WSIException {
		if (writer == null)
			throw new IllegalStateException(ModuleWS.resources.get("autogen.ws.wsi.WSILogWriterImpl.str.0"));
		write(log, writer);
	}

	public synchronized void write(Log log, Writer writer) throws WSIException {
		throw new WSIException(ModuleWS.resources.get("autogen.ws.wsi.WSILogWriterImpl.str.1"));
	}

	/**
	 * Ignores the name and starts a fresh buffer on each call, so earlier output is dropped and
	 * getOut() must be called again to get the new buffer.
	 */
	public void setWriter(String name) throws UnsupportedEncodingException, FileNotFoundException {
		out = new StringWriter();
		writer = new PrintWriter(out);
	}

	public StringWriter getOut() {
		return out;
	}
}
