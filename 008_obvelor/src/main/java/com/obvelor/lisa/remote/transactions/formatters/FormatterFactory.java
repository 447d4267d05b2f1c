/*
 * Chooses the formatter for an intercepted call. It returns the shared HTTPFormatter when the
 * source is recognized as a servlet or filter, or when spec names one of four web-dispatch types,
 * and the shared DefaultFormatter otherwise. clazz and method are not consulted, and both
 * formatters are static singletons shared by every caller.
 */
package com.obvelor.lisa.remote.transactions.formatters;

import com.obvelor.lisa.remote.transactions.wrappers.servlet.Filter;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServlet;

public abstract class FormatterFactory {

    private static IFormatter s_defaultFormatter = new DefaultFormatter();
    private static IFormatter s_httpFormatter = new HTTPFormatter();

    public static IFormatter getFormatter(Object src, String spec, String clazz, String method) {
        if (HttpServlet.is(src) || Filter.is(src))
            return s_httpFormatter;
        else if ("javax.faces.webapp.FacesServlet".equals(spec) || "javax.servlet.RequestDispatcher".equals(spec) || "com.ibm.ws.webcontainer.webapp.WebApp".equals(spec)|| "com.sun.net.httpserver.HttpHandler".equals(spec))
            return s_httpFormatter;
        else
            return s_defaultFormatter;

    }

}
