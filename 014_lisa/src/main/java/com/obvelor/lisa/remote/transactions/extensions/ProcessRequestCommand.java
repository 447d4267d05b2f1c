package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashMap;

public class ProcessRequestCommand {

	private static final Log s_prcLog = Log.getLogger(ProcessRequestCommand.class.getName());
	
	/** Path to capture */
	private static final String FLEX_AGENT = "FlexAgent.swf";
	protected static final String LISA_EXT_CAPTURE_ROOT       = "/lisa_pathfinder_agent";
	protected static final String LISA_EXT_DEFECT_SUBMISSION  = "defectcapture/defectSubmission";
	protected static final String LISA_EXT_QC_SUBMISSION      = "defectcapture/qualityCenterSubmission";
	protected static final String LISA_EXT_FRAME_SUBMISSION   = "defectcapture/uiFrameSubmission";
	/** Folder of the agent's web files, the only files served under the capture root */
	protected static final String LISA_EXT_WEB_FILES          = "defectcapture/";
	
	/** Flash bytes */
	private static byte[] s_flexBytes = null;

	/** cache for content-types */
	private static HashMap<String, String> m_content_types = new HashMap<String, String>();
	static {
		m_content_types.put("txt", "text/plain");
		m_content_types.put("css", "text/css");
		m_content_types.put("js", "text/javascript");
		m_content_types.put("zip", "application/zip");
		m_content_types.put("pdf", "application/pdf");
		m_content_types.put("rpt", "application/rpt");
		m_content_types.put("xls", "application/msexcel");
		m_content_types.put("wma", "audio/x-ms-wma");
		m_content_types.put("asf", "video/x-ms-asf");
		m_content_types.put("asx", "video/x-ms-asf");
		m_content_types.put("wmv", "video/x-ms-wmv");
		m_content_types.put("tif", "image/tiff");
		m_content_types.put("tiff", "image/tiff");
		m_content_types.put("gif", "image/gif");
		m_content_types.put("jpg", "image/jpeg");
		m_content_types.put("png", "image/png");
		m_content_types.put("doc", "application/msword");
		m_content_types.put("rtf", "application/msword");
		m_content_types.put("html", "text/html");
		m_content_types.put("htm", "text/html");
		m_content_types.put("jar", "application/x-java-archive");
	}

	/**
	 * do the work.
	 * 
	 * @return true if we have done something.
	 */
	public static boolean execute(Object req, Object res) {
		final HttpServletRequest request = new HttpServletRequest(req);
		final HttpServletResponse response = new HttpServletResponse(res);
		return execute(request, response);
	}

	/**
	 * do the work.
	 * 
	 * @return true if we have done something.
	 */
	public static boolean execute(HttpServletRequest request, HttpServletResponse response) {

		String uri = request.getRequestURI();
		String qs  = request.getQueryString();
		String contextPlus = getContextPath(request) + LISA_EXT_CAPTURE_ROOT;
		s_prcLog.dev("ProcessRequestCommand.execute - uri         = " + uri);
		s_prcLog.dev("ProcessRequestCommand.execute - contextPlus = " + contextPlus);
		
		if (uri.startsWith(LISA_EXT_CAPTURE_ROOT) || uri.startsWith(contextPlus)) {
			s_prcLog.dev("ProcessRequestCommand.execute - processing capture request");
			return processCaptureRequest(request, response, uri);
		}
		else
			if (WebExtensions.s_enableFlexCapture && uri.endsWith(".swf") && (qs == null || qs.indexOf("srcswf") == -1)) {
				// hijack the swf and serve the Flex agent, unless the srcswf parameter is present
				s_prcLog.dev("ProcessRequestCommand.execute - Hijacking SWF control");
				return serveFlex(request, response);
			}

		return false;
	}

	private static String getContextPath(HttpServletRequest request) {
		if (request.getContextPath() != null)
			return request.getContextPath();
		
		s_prcLog.dev("ProcessRequestCommand.getContextPath - finding from URI: " + request.getRequestURI());
		String contextPath = "";
		String uri = request.getRequestURI();
		
		if (uri != null && uri.indexOf(LISA_EXT_CAPTURE_ROOT) != -1) {
			contextPath = uri.substring(0, uri.indexOf(LISA_EXT_CAPTURE_ROOT));
			s_prcLog.dev("ProcessRequestCommand.getContextPath - decoding from uri : " + contextPath);
			return contextPath;
		}

		String[] parts = uri.split("/");
		if (parts.length > 1) {
			contextPath = "/" + parts[1];
			s_prcLog.dev("ProcessRequestCommand.getContextPath - taking first path : " + contextPath);
			return contextPath;
		}
		
		s_prcLog.dev("ProcessRequestCommand.getContextPath - giving up");
		return contextPath;
	}
	
	private static boolean processCaptureRequest(HttpServletRequest request, HttpServletResponse response, String uri) {

		boolean result = false;

		try {
			
			if (response.isCommitted()) {
				return result;
			}

			// get the last part of the path, this should be the file they want
			uri = uri.substring(uri.indexOf(LISA_EXT_CAPTURE_ROOT));
			String fileToServe = uri.substring(LISA_EXT_CAPTURE_ROOT.length() + 1);

			if (fileToServe.equals(LISA_EXT_DEFECT_SUBMISSION)) {
				s_prcLog.dev("Processing defect submission" );
				result = new ProcessKnockoutCommand().execute(request, response);
			}
			else if(fileToServe.equals(LISA_EXT_QC_SUBMISSION)) {
				s_prcLog.dev("Processing quality center defect submission");
				result = new ProcessQCDefectCommand().execute(request, response);
			}
			else if(fileToServe.equals(LISA_EXT_FRAME_SUBMISSION)) {
				s_prcLog.dev("Processing applet recording" );
				result = new ProcessRecordingCommand().execute(request, response);
			}
			else {
        		s_prcLog.dev("Serving file: " + fileToServe);
				byte[] contentToServe = fileToServe.startsWith(LISA_EXT_WEB_FILES) ? getFileBytes(fileToServe) : new byte[0];
	
				// send the file
				sendContent(response, fileToServe, contentToServe);
				result = true;
			}
			
		} catch (Exception ex) {
			response.setStatus(500);
            s_prcLog.error("processCaptureRequest", ex);
		}
		return result;
	}


	private static void sendContent(HttpServletResponse response, String fileToServe, byte[] contentToServe) throws IOException {
		if (response == null) {
			s_prcLog.error("sendContent - response is null, can't send content");
			return;
		}	
		// send the file
		String contentType = getContentType(fileToServe);
		response.setContentType(contentType);
		response.setContentLength(contentToServe.length);
		response.addHeader("Accept-Ranges", "bytes");
		OutputStream outputStream = response.getOutputStream();
		if (outputStream != null) {
			outputStream.write(contentToServe);
			try {
				outputStream.flush();
			} catch (IOException ioe) {
				s_prcLog.warn("sendContent - error on outputStream.flush() : " + ioe.getMessage());
			}
		} else {
			s_prcLog.error("sendContent - response.getOutputStream() is null, can't write content");
		}
		try {
			response.flushBuffer();
		} catch (IOException e) {
			s_prcLog.error("sendContent - could not flush buffer : " + e.getMessage());
		}
		response.setStatus(200);
	}
	
	private static InputStream findResource(ClassLoader cl, String filename) {
		if (cl == null || filename == null || filename.length() == 0)
			return null;
		
		InputStream is = cl.getResourceAsStream(filename);
		if (is == null) {
			String absoluteFilename = filename;
			if (filename.charAt(0) != '/')
				absoluteFilename = "/" + filename;
			is = cl.getResourceAsStream(absoluteFilename);
			if (is == null) {
				is = ProcessRequestCommand.class.getResourceAsStream(absoluteFilename);
			}
		}
		
		return is;
	}

	/**
	 * Get the bytes of the file specified
	 * 
	 * @param filename	The file to serve
	 * @return	array of bytes
	 */
	public static byte[] getFileBytes(String filename) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream bis = null;

		// refuse paths that climb out of the agent directory
		if (filename != null && ("/" + filename.replace('\\', '/') + "/").indexOf("/../") != -1) {
			s_prcLog.error("ProcessRequestCommand.getFileBytes - file not found: " + filename);
			return new byte[0];
		}

		try {
			InputStream is = null;

			File fileInAgentDir = new File(FileUtils.getAgentDir() + File.separator + filename);
			if (fileInAgentDir.exists()) {
				bis = new BufferedInputStream(new FileInputStream(fileInAgentDir));
			} else {
				is = findResource(ClassLoader.getSystemClassLoader(), filename);

				if (is == null) {
					is = findResource(Thread.currentThread().getContextClassLoader(), filename);
				}

				if (is == null) {
					is = findResource(ProcessRequestCommand.class.getClassLoader(), filename);
				}
				
				if (is == null) {
					s_prcLog.error("ProcessRequestCommand.getFileBytes - file not found: " + filename);
					return new byte[0];
				}
				// get the data
				bis = new BufferedInputStream(is);
			}
			
			DataOutputStream out = new DataOutputStream(baos);
			for (int i = bis.read(); i != -1; i = bis.read()) {
				out.write(i);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ioe) {
				}
			}
		}

		return baos.toByteArray();
	}

	/**
	 * serve the agent core
	 * 
	 * @return true if we have done something.
	 */
	private static boolean serveFlex(HttpServletRequest req, HttpServletResponse res) {
		if (s_flexBytes == null) {
			s_flexBytes = getFileBytes(FLEX_AGENT);
		}

		if (s_flexBytes == null || s_flexBytes.length == 0) {
			s_prcLog.warn("Unable to load LISA Flex Loader. Flex controls will not be instrumented");
		} else {
			try {
				// only hijack Flex swf if we think it has come from the server
				if (req.getHeader("cache-control") != null || "no-cache".equals(req.getHeader("pragma"))) {

					// this is a fresh request from the server, hijack it!
					res.setContentType("application/x-shockwave-flash");
					res.setContentLength(s_flexBytes.length);
					res.addHeader("Accept-Ranges", "bytes");

					res.getOutputStream().write(s_flexBytes);
					res.setStatus(200);
					res.getOutputStream().flush();
					res.flushBuffer();

					return true;
				}
			} catch (Exception e) {
				// Catch socket exceptions, outside of normal process 
				if (e instanceof SocketException || e.getCause() instanceof SocketException) {
					return false;
				}
				
				// Something went wrong with the process during transmission, 
				//  don't sent Flex Agent but return error 500
				res.setStatus(500);
				s_prcLog.error("methodHijack", e);
			}
		}
		return false;
	}

	private static String getContentType(String filename) {
		String result = "application/octet-stream";
		String ext = filename.substring(filename.lastIndexOf('.') + 1);

		if (ext != null && !ext.equals("")) {
			String type = m_content_types.get(ext.toLowerCase());
			if (type != null) {
				result = type;
			}
		}

		return result;
	}

}
