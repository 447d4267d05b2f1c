/*
 * Classifies HTTP content for the servlet request and response wrappers: whether a body is binary,
 * whether a response is an HTML page, whether that page is complete, and whether a class name is
 * one of three servlet base types. Content types are read through the wrappers, with text/html
 * used when none is set. The binary test first exempts text types and text-like application and
 * multipart types, then exempts anything matching a configurable regex, and treats everything else
 * as binary. That regex is shared static state, and every read or replacement of it holds
 * s_monitor.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;

import java.util.regex.Pattern;

public class ServletUtils {
    
    
    public static final String DOCTYPE_HTML = "<!doctype html";
    
    
    public static final String HTML_DECLARATION = "<html";
    
    
    public static final String XML_DECLARATION = "<?xml";
    
    
    public static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    
    
    public static final String MIME_TEXT_PREFIX = "text";
    
    
    public static final String MIME_APPLICATION_PREFIX = "application";
    
    
    public static final String MIME_MULTIPART_PREFIX = "multipart";
    
    
    public static final String MIME_IMAGE_PREFIX = "image";
    
    
    public static final String MIME_AUDIO_PREFIX = "audio";
    
    
    public static final String MIME_VIDEO_PREFIX = "video";
    
    
    public static final String MIME_JAVASCRIPT_MARKER = "javascript";
    
    
    public static final String MIME_JSON_MARKER = "json";
    
    
    public static final String MIME_XML_MARKER = "xml";
    
    
    public static final String MIME_FORM_DATA_MARKER = "form-data";
    
    
    public static final String MIME_FORM_ENCODED_MARKER = "x-www-form-urlencoded";
    
    
    private static final String HTTP_SERVLET = "javax.servlet.http.HttpServlet";
    
    
    private static final String FACES_SERVLET = "javax.faces.webapp.FacesServlet";
    
    
    private static final String JSP_PAGE = "javax.servlet.jsp.HttpJspPage";
    
    
    /**
     * Lock guarding every read and replacement of s_mimeTypes, so the check in isBinary never sees
     * a pattern halfway through a swap.
     */
    private static final Object s_monitor = new Object();
    
    
    /**
     * Extra non-binary MIME types, compiled once at class load from the rules setting
     * CAPTURE_MIME_TYPES, with an empty default.
     */
    private static Pattern s_mimeTypes = Pattern.compile(Rules.getString("CAPTURE_MIME_TYPES", ""));
    
    
    public static boolean isServlet(String spec) {
        // Only exact matches on the fully qualified class name count; subclasses are not
        // recognized here.
        return HTTP_SERVLET.equals(spec) || FACES_SERVLET.equals(spec) || JSP_PAGE.equals(spec);
    }
    
    
    public static String getContentType(com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest request) {
        // A missing content type becomes text/html, so callers never get null and isBinary treats
        // the body as text.
        String ct = request.getContentType();
        if (ct == null) {
            ct = CONTENT_TYPE_TEXT_HTML;
        }
        return ct.trim();
    }
    
    
    public static String getContentType(com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse response) {
        String ct = response.getContentType();
        if (ct == null) {
            ct = CONTENT_TYPE_TEXT_HTML;
        }
        return ct.trim();
    }
    
    
    public static boolean isBinary(com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest request) {
        return isBinary(getContentType(request));
    }
    
    
    public static boolean isBinary(com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse response) {
        return isBinary(getContentType(response));
    }
    
    
    public static boolean isFlex(com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse response) {
        // An exact comparison, so a value with parameters, such as a charset suffix, does not
        // count.
        return "application/x-shockwave-flash".equals(getContentType(response));
    }
    
    
    /**
     * Matching is case-sensitive and runs on the trimmed header. For example, "application/json;
     * charset=utf-8" contains "json" and is not binary, while "image/png" falls through to true.
     */
    private static boolean isBinary(String ct) {
        if (ct.startsWith(MIME_TEXT_PREFIX)) {
            return false;
        }
        
        if (ct.startsWith(MIME_APPLICATION_PREFIX)) {
            if (ct.indexOf(MIME_JAVASCRIPT_MARKER) != -1 || ct.indexOf(MIME_JSON_MARKER) != -1
                    || ct.indexOf(MIME_XML_MARKER) != -1 || ct.indexOf(MIME_FORM_ENCODED_MARKER) != -1) {
                return false;
            }
        }
        
        if (ct.startsWith(MIME_MULTIPART_PREFIX)) {
            if (ct.indexOf(MIME_TEXT_PREFIX) != -1 || ct.indexOf(MIME_FORM_DATA_MARKER) != -1) {
                return false;
            }
        }
        
        // The pattern must match the whole string, parameters included. It is consulted only when
        // its source text is non-empty.
        synchronized (s_monitor) {
            if (!"".equals(s_mimeTypes.toString()) && s_mimeTypes.matcher(ct).matches()) {
                return false;
            }
        }
        
        if (ct.startsWith(MIME_IMAGE_PREFIX) || ct.startsWith(MIME_AUDIO_PREFIX) || ct.startsWith(MIME_VIDEO_PREFIX)) {
            return true;
        }
        
        return true;
    }
    
    
    public static boolean isHtmlResponseType(String contentType, String content) {
        // contentType must not be null; it only has to contain text/html, so a charset suffix is
        // allowed.
        if (content == null || contentType.indexOf(CONTENT_TYPE_TEXT_HTML) == -1) {
            return false;
        }
        
        content = content.trim();
        // This check runs before lowercasing, so only a lowercase "<?xml" prologue is rejected.
        if (content.startsWith(XML_DECLARATION)) {
            return false;
        }
        
        // Only the first 2048 characters are searched, case-insensitively. For example, "<!DOCTYPE
        // HTML>..." matches the doctype marker.
        content = content.substring(0, Math.min(2048, content.length())).toLowerCase();
        if (content.indexOf(HTML_DECLARATION) != -1 || content.indexOf(DOCTYPE_HTML) != -1) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * True when the page ends with its closing html tag (case ignored, trailing whitespace
     * allowed), that is when the whole page has been written.
     */
    public static boolean isHtmlClosed(String content) {
        return content != null && content.trim().toLowerCase().endsWith("</html>");
    }
    
    
    public static void setCapturedMimeTypes(String pattern) {
        // A pattern that does not compile throws, and the previous pattern stays in place.
        synchronized (s_monitor) {
            s_mimeTypes = Pattern.compile(pattern);
        }
    }
}
