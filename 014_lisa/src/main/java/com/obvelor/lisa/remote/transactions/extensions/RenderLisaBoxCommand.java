package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpSession;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Renders the LISA Box to the HTTP Response.
 */
public class RenderLisaBoxCommand {
	
	private static final String LISA_EXT_CAPTURE_APP = "defectcapture/lisa-loader-min.js";

	public void execute(final TransactionFrame frame, final HttpServletRequest request,
			final boolean useRequestWriter, final HttpServletResponse response, final boolean useResponseWriter) {

		try {
			String ct = ServletUtils.getContentType(response);
			if (Log.getLogger().isDevEnabled()) Log.getLogger().debug("RenderLisaBoxCommand.execute - ct = " + ct);
			if (ct.startsWith("text")) {
				String uri = request.getRequestURI();
				if (Log.getLogger().isDevEnabled()) Log.getLogger().debug("RenderLisaBoxCommand.execute - uri = " + uri);
				if (!excludeURI(uri)) {
					if (Log.getLogger().isDebugEnabled()) {
						Log.getLogger().debug("Rendering LisaBox Snippet for " + uri);
					}

					String ticket = generateTicketNumber();

					// Render the snippet script into the response
					String sessionId = "";
					try {
						HttpSession session = request.getSession(WebExtensions.s_enableSuperCapture);
						sessionId = session != null ? session.getId() : "";
					} catch (Exception e) {}
					
					if (WebExtensions.s_enableSuperCapture && sessionId.length() > 0) {
						frame.getRoot().setSessionId(sessionId);
					}
					
					String html = getLisaBoxScript(request.getContextPath(), ticket, sessionId, frame.getRoot().getFrameId());
					saferOutput(response, html, useResponseWriter);
				}
				
				if (frame != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("<!--<lisa.pathfinder.rt>").append(frame.getClockDuration() / 1000 / 1000)
							.append("</lisa.pathfinder.rt>-->");
					saferOutput(response, sb.toString(), useResponseWriter);
				}
			}
		} catch (Exception e) {
			Log.getLogger().error("dispatch", e);
		}
	}

	public String getLisaBoxScript(ServletFrame servletFrame, byte[] content) {
		try {
			String html = "";
			
			TransactionFrame frame = servletFrame.getFrame();
			if (frame == null) return html;

			HttpServletRequest request = servletFrame.getSuperRequest();
			HttpServletResponse response = servletFrame.getSuperResponse();

			String contentText = "";
			try {
				contentText = new String(content, response.getCharacterEncoding());
			} catch (UnsupportedEncodingException uee) {
				Log.getLogger().debug("RenderLisaBoxCommand.getLisaBoxScript - error: " + uee.getStackTrace());
				contentText = new String(content); // fallback to default charset
			}
			String ct = ServletUtils.getContentType(response);
			if (ServletUtils.isHtmlResponseType(ct, contentText)) {
				String uri = request.getRequestURI();
				if (!excludeURI(uri)) {
					Log.getLogger().debug("RenderLisaBoxCommand.getLisaBoxScript - rendering LisaBox Snippet for " + uri);
					String ticket = generateTicketNumber();
					String sessionId = "";
					try {
						HttpSession session = request.getSession(WebExtensions.s_enableSuperCapture);
						sessionId = session != null ? session.getId() : "";
					} catch (Exception e) {}
					if (WebExtensions.s_enableSuperCapture && sessionId.length() > 0) {
						frame.getRoot().setSessionId(sessionId);
					}
					html = getLisaBoxScript(request.getContextPath(), ticket, sessionId, frame.getRoot()
							.getFrameId());
				}
				
			}
			
			return html;
		} catch (Exception ex) {
			Log.getLogger().error("getLisaBoxScript", ex);
		}
		
		return "";
	}
	
	/**
	 * Gets the HTML snippet for injection
	 */
	public static String getLisaBoxScript(String contextPath, String ticketId, String sessionId, String frameId) {
		return getLisaBoxScript(contextPath, ticketId, sessionId, frameId, WebExtensions.s_enableSuperCapture,
				WebExtensions.s_enableFirebug, WebExtensions.s_dispatchPort);
	}
	
	public static String getLisaBoxScript(String contextPath, String ticketId, String sessionId, String frameId,
			boolean enableRecord, boolean enableFirebug, int dispatchPort) {
		// create script snippet with testCase parameters
		StringBuffer script = new StringBuffer();
		byte[] loaderScript = ProcessRequestCommand.getFileBytes(LISA_EXT_CAPTURE_APP);
		
		script.append("<script>\n");
		script.append("var com_obvelor_pathfinder_defectcapture_ticketId         = '").append(ticketId).append("';\n");
		script.append("var com_obvelor_pathfinder_defectcapture_sessionId        = '").append(sessionId).append("';\n");
		script.append("var com_obvelor_pathfinder_defectcapture_frameId          = '").append(frameId).append("';\n");
		script.append("var com_obvelor_pathfinder_defectcapture_enableScreenshot =  ").append(WebExtensions.s_enableCaptureScreenshot).append(";\n");
		script.append("var com_obvelor_pathfinder_defectcapture_enableRecord     =  ").append(enableRecord).append(";\n");
		script.append("var com_obvelor_pathfinder_defectcapture_enableFirebug    =  ").append(enableFirebug).append(";\n");
		script.append("var com_obvelor_pathfinder_defectcapture_dispatchPort     =  ").append(dispatchPort).append(";\n");
		script.append("var com_obvelor_pathfinder_defectcapture_pathfinderUrl    = '").append(getPathfinderUrl()).append("';\n");
		
		script.append("var com_obvelor_pathfinder_defectcapture_oslcActive    = ").append(Rules.getString("lisa.pathfinder.oslc.active","false")).append(";\n");
		script.append("var com_obvelor_pathfinder_defectcapture_oslcName      = '").append(Rules.getString("lisa.pathfinder.oslc.name","Defect Tracker")).append("';\n");
		script.append("var com_obvelor_pathfinder_defectcapture_oslcUrl       = '").append(Rules.getString("lisa.pathfinder.oslc.location","")).append("';\n");
		script.append("var com_obvelor_pathfinder_defectcapture_oslcScriptUrl = '").append(Rules.getString("lisa.pathfinder.oslc.script","")).append("';\n");
        
		script.append("var com_obvelor_pathfinder_defectcapture_qcActive      =  ").append(Rules.getString("lisa.pathfinder.qc.active","false")).append(";\n");
        
		script.append(new String(loaderScript));
        script.append("</script>\n");

		return script.toString();
	}

	private static String getPathfinderUrl() {
		String url = Rules.getBrokerString("lisa.pathfinder.console", "");
		if (url == null || url.length() == 0) {
			Log.getLogger().warn(
					"Pathfinder URL not found.  This will cause problems with defect capture linking to the Pathfinder Console.");
		}
		return url;
	}

	private static void saferOutput(final HttpServletResponse response, final String output,
			final boolean useResponseWriter) throws IOException {
		boolean wrote = false;

		if (useResponseWriter) {
			try {
				if (response.getWriter() != null) {
					response.getWriter().println(output);
					wrote = true;
				}
			} catch (IllegalStateException e) {
				// the output stream is already in use, fall back to it
				if (response.getOutputStream() != null) {
					println(response.getOutputStream(), output);
					wrote = true;
				}
			}
		} else {
			try {
				if (response.getOutputStream() != null) {
					println(response.getOutputStream(), output);
					wrote = true;
				}
			} catch (IllegalStateException e) {
				// the writer is already in use, fall back to it
				if (null != response.getWriter()) {
					response.getWriter().println(output);
					wrote = true;
				}
			}
		}
		if (wrote == false) {
			Log.getLogger().warn("Unable to write RenderLisaBoxCommand to the HTTP response.");
		}
	}

	/**
	 * exclude the admin console from any enhancement.
	 * 
	 * @param uri
	 *            the request URI.
	 * @return true if this should be excluded.
	 */
	private static boolean excludeURI(String uri) {
		return uri != null && uri.startsWith("/ibm/console");
	}

	private static String generateTicketNumber() {
		return UUID.newUUID();
	}

	protected static void println(OutputStream os, String s) throws IOException {
		if (s == null) {
			s = "null";
		}
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// only ISO-8859-1 characters can be written to the raw stream
			if ((c & 0xff00) == 0) {
				os.write(c);
			} else {
				throw new CharConversionException("Not not_iso8859_1: " + new Character(c));
			}
		}
		os.write(13); // CR
		os.write(10); // LF
	}
}
