package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What one Axis {@link Call} sent and received: the SOAP request and response (formatted), the
 * HTTP headers, status, cookies, attachments and any fault. The values are read once, when the
 * wrapper is made, so the call can be reused afterwards.
 */
public class CallWrapper {

    private static final Log log = LogFactory.getLog(CallWrapper.class);

    /** Message context property holding the transport statistics of the call. */
    public static final String CT_STATS_PROPERTY = "lisa.ws.ctStats";

    private final boolean dontSend;
    private final AxisFault theFault;
    private final boolean callNull;

    private String soapRequest;
    private String soapResponse;
    private String requestHttpHeaders = "";
    private String responseHttpHeaders = "";
    private final Map<String, String> responseHeadersMap = new LinkedHashMap<String, String>();
    private Map<String, String> cookies = new LinkedHashMap<String, String>();
    private Map<String, String> cookies2 = new LinkedHashMap<String, String>();
    private int responseCode = -1;
    private String url;
    private CommTransStats ctStats;
    private final List<AttachmentData> attachmentRequests = new ArrayList<AttachmentData>();
    private final List<AttachmentData> attachmentResponses = new ArrayList<AttachmentData>();

    /**
     * Wraps a call that was invoked without a fault.
     *
     * @param call the invoked call
     * @param dontSend true if the request was only built, not sent
     * @param ts the test the call ran for
     */
    public CallWrapper(Call call, boolean dontSend, TestExec ts) {
        this(call, dontSend, ts, null);
    }

    /**
     * Wraps a call whose invocation ended with the fault.
     */
    public CallWrapper(Call call, boolean dontSend, TestExec ts, AxisFault fault) {
        this.dontSend = dontSend;
        this.theFault = fault;
        this.callNull = (call == null);
        if (call == null) {
            return;
        }
        URL target = null;
        try {
            target = new URL(call.getTargetEndpointAddress());
        } catch (Exception e) {
            log.debug("No target endpoint address on the call", e);
        }
        url = call.getTargetEndpointAddress();
        MessageContext mc = call.getMessageContext();
        if (mc == null) {
            return;
        }
        Message request = mc.getRequestMessage();
        if (request != null) {
            soapRequest = format(partAsString(request));
            requestHttpHeaders = buildRequestHeaders(mc, request, target, call);
            readAttachments(request, attachmentRequests);
        }
        Object status = mc.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (status instanceof Integer) {
            responseCode = ((Integer) status).intValue();
        }
        Message response = mc.getResponseMessage();
        if (response != null && !dontSend) {
            soapResponse = format(partAsString(response));
            StringBuilder buf = new StringBuilder();
            Object statusMessage = mc.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
            if (responseCode > 0) {
                buf.append("HTTP/1.1 ").append(responseCode);
                if (statusMessage != null) {
                    buf.append(' ').append(statusMessage);
                }
                buf.append("\r\n");
            }
            MimeHeaders headers = response.getMimeHeaders();
            if (headers != null) {
                for (Iterator<?> i = headers.getAllHeaders(); i.hasNext();) {
                    MimeHeader h = (MimeHeader) i.next();
                    buf.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
                    String old = responseHeadersMap.get(h.getName());
                    responseHeadersMap.put(h.getName(), old == null ? h.getValue() : old + ", " + h.getValue());
                }
            }
            responseHttpHeaders = buf.toString();
            readAttachments(response, attachmentResponses);
        }
        cookies = cookieMap(mc.getProperty(HTTPConstants.HEADER_COOKIE));
        cookies2 = cookieMap(mc.getProperty(HTTPConstants.HEADER_COOKIE2));
        Object stats = mc.getProperty(CT_STATS_PROPERTY);
        if (stats instanceof CommTransStats) {
            ctStats = (CommTransStats) stats;
        }
    }

    private static String partAsString(Message message) {
        try {
            return message.getSOAPPartAsString();
        } catch (AxisFault e) {
            log.debug("Unable to read the SOAP part", e);
            return null;
        }
    }

    private static String format(String xml) {
        if (xml == null || xml.length() == 0) {
            return xml;
        }
        return XMLUtils.xmlPrettyFormatter(xml, false);
    }

    /**
     * The headers Axis writes for a SOAP POST, as far as the message context knows them.
     */
    private static String buildRequestHeaders(MessageContext mc, Message request, URL target, Call call) {
        StringBuilder buf = new StringBuilder();
        String path = target == null ? "/" : (target.getFile().length() == 0 ? "/" : target.getFile());
        buf.append("POST ").append(path).append(" HTTP/1.0\r\n");
        try {
            SOAPConstants sc = mc.getSOAPConstants();
            buf.append("Content-Type: ").append(request.getContentType(sc)).append("\r\n");
        } catch (AxisFault e) {
            log.debug("No content type for the request", e);
        }
        if (target != null) {
            buf.append("Host: ").append(target.getHost());
            if (target.getPort() != -1) {
                buf.append(':').append(target.getPort());
            }
            buf.append("\r\n");
        }
        String action = mc.useSOAPAction() ? mc.getSOAPActionURI() : null;
        buf.append("SOAPAction: \"").append(action == null ? "" : action).append("\"\r\n");
        MimeHeaders headers = request.getMimeHeaders();
        if (headers != null) {
            for (Iterator<?> i = headers.getAllHeaders(); i.hasNext();) {
                MimeHeader h = (MimeHeader) i.next();
                if (!"Content-Type".equalsIgnoreCase(h.getName()) && !"SOAPAction".equalsIgnoreCase(h.getName())) {
                    buf.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
                }
            }
        }
        Object extra = call.getProperty(HTTPConstants.REQUEST_HEADERS);
        if (extra == null) {
            extra = mc.getProperty(HTTPConstants.REQUEST_HEADERS);
        }
        if (extra instanceof Map) {
            for (Object o : ((Map<?, ?>) extra).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                buf.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        return buf.toString();
    }

    private static Map<String, String> cookieMap(Object value) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (value == null) {
            return map;
        }
        List<String> cookieStrings = new ArrayList<String>();
        if (value instanceof String[]) {
            Collections.addAll(cookieStrings, (String[]) value);
        } else {
            cookieStrings.add(value.toString());
        }
        for (String cookie : cookieStrings) {
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.length() == 0) {
                    continue;
                }
                int eq = p.indexOf('=');
                if (eq > 0) {
                    map.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
                } else {
                    map.put(p, "");
                }
            }
        }
        return map;
    }

    private static void readAttachments(Message message, List<AttachmentData> into) {
        try {
            if (message.countAttachments() == 0) {
                return;
            }
            for (Iterator<?> i = message.getAttachments(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof AttachmentPart) {
                    AttachmentPart part = (AttachmentPart) o;
                    into.add(new AttachmentData(part.getContentId(), part.getContentType(), readBytes(part)));
                }
            }
        } catch (Exception e) {
            log.warn("Unable to read the attachments of the message", e);
        }
    }

    private static byte[] readBytes(AttachmentPart part) throws Exception {
        InputStream in = part.getDataHandler().getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * @return true if there was no call to wrap
     */
    public boolean wasCallNull() {
        return callNull;
    }

    public boolean isDontSend() {
        return dontSend;
    }

    /**
     * @return the fault the invocation ended with, or null
     */
    public AxisFault getTheFault() {
        return theFault;
    }

    public String getSoapRequestFormated() {
        return soapRequest;
    }

    public String getSoapResponseFormated() {
        return soapResponse;
    }

    public String getRequestHttpHeaders() {
        return requestHttpHeaders;
    }

    public String getResponseHttpHeaders() {
        return responseHttpHeaders;
    }

    /**
     * @return the response HTTP headers, by name
     */
    public Map<String, String> getResponseHeadersMap() {
        return responseHeadersMap;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public Map<String, String> getCookies2() {
        return cookies2;
    }

    /**
     * @return the HTTP status code of the response, or -1 if unknown
     */
    public int getResposeCode() {
        return responseCode;
    }

    /**
     * @return the endpoint the call was sent to
     */
    public String getURL() {
        return url;
    }

    /**
     * @return the transport statistics of the call, or null
     */
    public CommTransStats getCTStats() {
        return ctStats;
    }

    public List<AttachmentData> getAttachmentRequests() {
        return attachmentRequests;
    }

    public List<AttachmentData> getAttachmentResponses() {
        return attachmentResponses;
    }

    /**
     * One MIME attachment of a SOAP message.
     */
    public static class AttachmentData {

        private final String cid;
        private final String contentType;
        private final byte[] bytes;

        public AttachmentData(String cid, String contentType, byte[] bytes) {
            this.cid = cid;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String getCid() {
            return cid;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getBytes() {
            return bytes;
        }

        /**
         * @return true if the content type is a text type
         */
        public boolean isText() {
            if (contentType == null) {
                return false;
            }
            String ct = contentType.toLowerCase();
            return ct.startsWith("text/") || ct.contains("xml") || ct.contains("json");
        }

        /**
         * @return the content as text, in the charset of the content type (UTF-8 if it names none)
         */
        public String getStr() {
            if (bytes == null) {
                return null;
            }
            String charset = "UTF-8";
            if (contentType != null) {
                int i = contentType.toLowerCase().indexOf("charset=");
                if (i >= 0) {
                    charset = contentType.substring(i + 8).split(";")[0].replace("\"", "").trim();
                }
            }
            try {
                return new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                return new String(bytes);
            }
        }

        /**
         * @return the content as text for text types, else the bytes
         */
        public Object getValue() {
            return isText() ? getStr() : bytes;
        }
    }
}
