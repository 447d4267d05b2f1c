/*
 * Static servlet hooks: feature flags read from Rules when the class loads and changeable at
 * runtime, a request hijack that runs ProcessRequestCommand with transaction dispatching
 * suspended, an error handler that logs the error and writes it into the response, and entry
 * points into RenderLisaBoxCommand. The flag setters write both the static field and the agent
 * property, keeping the two in step.
 */
package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.YStream;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class WebExtensions {

	/**
	 * Each flag is loaded once at class initialization; the second argument is the default used
	 * when Rules has no value.
	 */
	protected static boolean s_enableCaptureScreenshot = Rules.getBoolean("ENABLE_CAPTURE_SCREENSHOT", true);
	protected static boolean s_enableSuperCapture = Rules.getBoolean("ENABLE_SUPER_CAPTURE", false);
	protected static boolean s_enableFirebug = Rules.getBoolean("ENABLE_FIREBUG", false);
	protected static int s_dispatchPort = Rules.getInt("JS_DISPATCH_PORT", 0);
	protected static boolean s_enableFlexCapture = Rules.getBoolean("ENABLE_FLEX_CAPTURE", false);

	/**
	 * Updates the cached field and persists the agent property in the same call.
	 */
	public static void enableCaptureScreenshot(boolean enable) {
		WebExtensions.s_enableCaptureScreenshot = enable;
		Rules.setAgentProperty("ENABLE_CAPTURE_SCREENSHOT", enable);
	}

	public static void enableSuperCapture(boolean enable) {
		WebExtensions.s_enableSuperCapture = enable;
		Rules.setAgentProperty("ENABLE_SUPER_CAPTURE", enable);
	}

	public static void enableFlexCapture(boolean enable) {
		WebExtensions.s_enableFlexCapture = enable;
		Rules.setAgentProperty("ENABLE_FLEX_CAPTURE", enable);
	}

	/**
	 * Returns false without acting when either object is not a servlet request or response;
	 * otherwise wraps both and returns what ProcessRequestCommand reports.
	 */
	public static boolean methodHijack(Object request, Object response) {
		if (HttpServletRequest.is(request) && HttpServletResponse.is(response)) {
			HttpServletRequest servletRequest = new HttpServletRequest(request);
			HttpServletResponse servletResponse = new HttpServletResponse(response);
			// The previous state is saved so finally restores it instead of always re-enabling,
			// which keeps a suspension set by an outer caller in place.
			boolean wasSuspended = TransactionDispatcher.isDispatchingSuspended();
			try {
				TransactionDispatcher.suspendDispatching(true);
				return ProcessRequestCommand.execute(servletRequest, servletResponse);
			} finally {
				TransactionDispatcher.suspendDispatching(wasSuspended);
			}
		}
		return false;
	}

	/**
	 * Always returns true. Exceptions are logged with their stack trace and other objects as
	 * YStream XML; the error text is written to the client only while the response is uncommitted.
	 */
	@SuppressWarnings("deprecation")
	public static boolean methodHijackError(HttpServletRequest request, HttpServletResponse response, final Object error) {
		Log.getLogger().error("methodHijackError: " + request.getRequestURL() + ": " + error);
		if (error instanceof Exception) Log.getLogger().error("methodHijackError", (Exception) error);
		else Log.getLogger().error("methodHijackError: " + new YStream(6, true).toXML(error));

		if (!response.isCommitted()) {
			try {
				// An IOException from the writer is swallowed, since the error has already been
				// logged.
				response.getWriter().println(error.toString());
			} catch (IOException e) {
			} catch (IllegalStateException e) {
				// the output stream is already in use, so no writer can be obtained
				try {
					println(response.getOutputStream(), error.toString());
				} catch (IOException ignore) {
				}
			}
		}
		return true;
	}

	/**
	 * Runs the render command inside doPrivileged so it executes with this code's permissions
	 * under a security manager; only a wrapped checked exception reaches the catch, where its
	 * cause is logged.
	 */
	public static void dispatch(final TransactionFrame frame, final HttpServletRequest request, final boolean useRequestWriter, final HttpServletResponse response, final boolean useResponseWriter) {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					new RenderLisaBoxCommand().execute(frame, request, useRequestWriter, response, useResponseWriter);
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			Log.getLogger().error("dispatch", e.getCause());
		}
	}

	public static String getLisaBoxScript(ServletFrame servletFrame, byte[] reply) {
		return new RenderLisaBoxCommand().getLisaBoxScript(servletFrame, reply);
	}

	/**
	 * Writes one byte per char followed by CR LF; null is printed as the text null. Chars already
	 * written stay in the stream if a later char is rejected.
	 */
	protected static void println(OutputStream os, String s) throws IOException {
		if (s == null) s = "null";

		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// The 0xFF00 mask rejects any char above 0xFF: 0xE9 passes and is written as byte
			// 0xE9, while 0x20AC masks to 0x2000 and throws.
			if ((c & 0xFF00) != 0) throw new CharConversionException("Not not_iso8859_1: " + new Character(c));
			os.write(c);
		}
		os.write('\r');
		os.write('\n');
	}

}
