/*
 * Records proxy traffic as an XML log in the environment's temp directory, or on standard output
 * if the file cannot be opened. The constructor writes the XML header, a Lisa element holding
 * environment attributes, and an open Recording element. Each later logging call writes one Log
 * element tagged with the connection number and the milliseconds elapsed since construction.
 * close() ends the Recording element, so it must come after all other calls. The writing methods
 * are synchronized on this logger, so entries from concurrent connections do not interleave.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes logger events to a file in XML format
 */
public class FileProxyLogger implements ProxyLogger {

    private static final String INFO_TAG = "Lisa";

    private static final String DOC_TAG = "Recording";

    private static final String LOG_TAG = "Log";

    private static final String SENT_TAG = "Send";

    private static final String POST_TAG = "PostRec";

    private static final String PR_TAG = "ProxyTrans";

    private static final String REQUEST_TAG = "Request";

    private static final String RESPONSE_TAG = "Response";

    private static final String OBJECT_TAG = "obj";

    private static final String MSG_TAG = "msg";

    private static final String EX_TAG = "ex";

    private PrintWriter pw;

    /**
     * Set to false when output falls back to System.out, so close() flushes standard output but
     * leaves it open.
     */
    private boolean ownsStream = true;

    /**
     * Construction time in milliseconds; each ts attribute is an offset from it.
     */
    private long start;

    FileProxyLogger() {

        start = System.currentTimeMillis();
        // The timestamp in the file name uses a date pattern read from the module's resources.
        SimpleDateFormat dateFormat = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleHTTPWeb.resources.get(
                "autogen.web.recorder3.FileProxyLogger.str.0", new String[0])));
        File logFile = new File(Environment.getTempDir(), "proxy-" + dateFormat.format(new Date()) + ".log");
        OutputStream output;

        try {
            // The second argument false truncates any existing file with the same name instead of
            // appending to it.
            output = new FileOutputStream(logFile, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The error is only printed; logging goes on to standard output.
            output = System.out;
            ownsStream = false;
        }

        pw = new PrintWriter(output);
        XMLUtils.streamXMLHeader(pw);
        // The Lisa element carries only attributes and is closed at once, while Recording stays
        // open until close().
        XMLUtils.streamOpenTag(pw, INFO_TAG, getLisaAttributes());
        XMLUtils.streamCloseTag(pw, INFO_TAG);
        XMLUtils.streamOpenTag(pw, DOC_TAG);
    }

    private Map getLisaAttributes() {

        // Keys become attribute names on the Lisa element.
        Map attrs = new HashMap();

        attrs.put("edition", Environment.getEditionName());
        attrs.put("version", Environment.getVersionString());
        attrs.put("build", Environment.getBuildNumber());
        attrs.put("tempDir", Environment.getTempDir());
        attrs.put("app", Environment.getAppName());
        attrs.put("hotDeployPath", Environment.getHotDeployPath());

        return attrs;
    }

    /**
     * Returns raw attribute text for streamOpenTag; for example, cnum 3 logged 1500 ms after
     * construction gives cnum="3" ts="1500".
     */
    private String makeLogAttribs(int cnum) {

        StringBuffer buf = new StringBuffer(32);
        buf.append("cnum=\"").append(cnum).append("\" ");
        buf.append("ts=\"").append(System.currentTimeMillis() - start).append("\"");

        return buf.toString();
    }

    /**
     * Closes the document and flushes, then closes the underlying stream unless it is standard output.
     */
    @Override
    public void close() {

        XMLUtils.streamCloseTag(pw, DOC_TAG);
        pw.flush();
        if (ownsStream) {
            pw.close();
        }
    }

    @Override
    public void logMessage(int cnum, String msg) {

        // Null object and throwable mean only the msg child is written.
        logMessage(cnum, msg, null, null);
    }

    @Override
    public void logMessage(int cnum, String msg, Object o) {

        logMessage(cnum, msg, o, null);
    }

    @Override
    public synchronized void logMessage(int cnum, String msg, Object o, Throwable tw) {

        // Each entry is one Log element containing a msg child, then optional obj and ex children,
        // in that order.
        XMLUtils.streamOpenTag(pw, LOG_TAG, makeLogAttribs(cnum));
        XMLUtils.streamTagAndChild(pw, MSG_TAG, msg);

        if (o != null) {
            XMLUtils.streamOpenTag(pw, OBJECT_TAG);
            // The object is serialized to XML and embedded as markup inside the obj element.
            pw.println(XMLObjectSerialization.safeObjectToXML(o));
            XMLUtils.streamCloseTag(pw, OBJECT_TAG);
        }
        if (tw != null) {
            // The stack trace is written as CDATA inside the ex element.
            XMLUtils.streamCDATA(pw, EX_TAG, StringUtils.toString(tw));
        }

        XMLUtils.streamCloseTag(pw, LOG_TAG);
    }

    @Override
    public void logRequestBuffer(int cnum, byte[] chunk, int from, int size) {

        // Request bytes go under a Request element, rewritten bytes under Send, post bytes under
        // PostRec and response bytes under Response.
        logBuffer(REQUEST_TAG, cnum, chunk, from, size);
    }

    @Override
    public void logRewriteBuffer(int cnum, byte[] chunk, int from, int size) {

        logBuffer(SENT_TAG, cnum, chunk, from, size);
    }

    @Override
    public void logPostBuffer(int cnum, byte[] chunk, int from, int size) {

        logBuffer(POST_TAG, cnum, chunk, from, size);
    }

    @Override
    public void logResponseBuffer(int cnum, byte[] chunk, int from, int size) {

        logBuffer(RESPONSE_TAG, cnum, chunk, from, size);
    }

    /**
     * The given xml is written without escaping.
     */
    @Override
    public synchronized void logXMLChunk(int cnum, String xml) {

        XMLUtils.streamOpenTag(pw, LOG_TAG, makeLogAttribs(cnum));
        // The caller must supply markup that keeps the log document well formed.
        pw.print(xml);
        XMLUtils.streamCloseTag(pw, LOG_TAG);
    }

    @Override
    public synchronized void logProxyTrans(int cnum, ProxyTrans pr) {

        XMLUtils.streamOpenTag(pw, LOG_TAG, makeLogAttribs(cnum));
        XMLUtils.streamOpenTag(pw, PR_TAG);
        // The transaction is serialized to XML inside a ProxyTrans element within the Log entry.
        pw.println(XMLObjectSerialization.safeObjectToXML(pr));
        XMLUtils.streamCloseTag(pw, PR_TAG);
        XMLUtils.streamCloseTag(pw, LOG_TAG);
    }

    private synchronized void logBuffer(String tag, int cnum, byte[] chunk, int from, int size) {

        XMLUtils.streamOpenTag(pw, LOG_TAG, makeLogAttribs(cnum));
        // The bytes are decoded with the platform default charset, and from and size must lie
        // within chunk or the String constructor throws.
        XMLUtils.streamCDATA(pw, tag, new String(chunk, from, size));
        XMLUtils.streamCloseTag(pw, LOG_TAG);
    }
}
