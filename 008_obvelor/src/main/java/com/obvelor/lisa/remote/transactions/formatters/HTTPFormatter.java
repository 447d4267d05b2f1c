/*
 * Formats HTTP requests as a request line plus headers and hands anything else to
 * DefaultFormatter. A request passed directly, or the first request found in an Object[] of
 * arguments, is wrapped in HttpServletRequest and rendered by formatHttpRequest. Arrays without a
 * request, and all other values, use the inherited bounded formatting.
 */
package com.obvelor.lisa.remote.transactions.formatters;

import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;

import java.util.Enumeration;

public class HTTPFormatter extends DefaultFormatter implements IFormatter {

    public String format(Object o) {
        if (HttpServletRequest.is(o)) {
            HttpServletRequest req = new HttpServletRequest(o);
            return formatHttpRequest(req);
        } else if (o instanceof Object[]) {
            Object[] objs = (Object[]) o;
            for (int i = 0;i < objs.length;i++) {
                if (HttpServletRequest.is(objs[i])) {
                    return formatHttpRequest(new HttpServletRequest(objs[i]));
                }
            }
        }
        return super.format(o);
    }

    private String formatHttpRequest(HttpServletRequest req) {
        // Without a request URL only the URI is returned, with no method line or headers.
        if (req.getRequestURL() == null) return req.getRequestURI();
        String url = req.getRequestURL().toString();
        String qs = req.getQueryString();
        // Unlike the inherited path, this text has no length limit.
        StringBuffer sb = new StringBuffer(1024);
        sb.append(req.getMethod()).append(" ").append(url);
        if (qs != null) {
            sb.append("?");
            sb.append(qs);
        }
        // The protocol is always written as HTTP/1.1, whatever the request used. Each header then
        // adds one line holding the value getHeader returns for its name.
        sb.append(" HTTP/1.1").append("\n");
        Enumeration e = req.getHeaderNames();
        while (e.hasMoreElements()) {
            String nm = (String) e.nextElement();
            String vl = req.getHeader(nm);
            sb.append(nm).append(": ").append(vl).append("\n");
        }
        return sb.toString();
    }
}
