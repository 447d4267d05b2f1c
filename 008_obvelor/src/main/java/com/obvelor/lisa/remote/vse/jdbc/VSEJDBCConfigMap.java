package com.obvelor.lisa.remote.vse.jdbc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The JDBC virtualization configuration: the URL filters (regular expressions over the URL, or over
 * "url;user=name") of the connections to virtualize, under the keys "url_pattern", "url_pattern_2",
 * ..., and the other entries: "driverClass.connect" and "connectionClass.method" give the class to
 * stand in for the connection or statement, a SQL text gives the XML of its parameter data.
 */
public class VSEJDBCConfigMap extends HashMap {
    private static final long serialVersionUID = 1L;
    private static final String URL_PATTERN = "url_pattern";

    private final List m_filters = new ArrayList();

    public synchronized void fill(Map properties) {
        if (properties == null) {
            return;
        }
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = String.valueOf(e.getKey());
            if (key.startsWith(URL_PATTERN)) {
                if (e.getValue() != null && !m_filters.contains(e.getValue())) {
                    m_filters.add(e.getValue());
                }
            } else {
                put(key, e.getValue());
            }
        }
    }

    public synchronized boolean containsFilter(String filter) {
        return filter != null && m_filters.contains(filter);
    }

    public synchronized List getFilters() {
        return new ArrayList(m_filters);
    }

    /** Whether the URL, or the URL with ";user=" and the user name, matches a filter. */
    public synchronized boolean matches(String url, String user) {
        if (url == null) {
            return false;
        }
        String withUser = user != null && user.length() > 0 ? url + ";user=" + user : null;
        for (Iterator i = m_filters.iterator(); i.hasNext();) {
            Pattern p = Pattern.compile(String.valueOf(i.next()));
            if (p.matcher(url).matches() || (withUser != null && p.matcher(withUser).matches())) {
                return true;
            }
        }
        return false;
    }

    /** Drops the filters of the given map. */
    public synchronized void remove(VSEJDBCConfigMap other) {
        m_filters.removeAll(other.getFilters());
    }

    /** The class configured for the result of the method of the class, or null. */
    public String getClass(String className, String method) {
        Object value = get(className + "." + method);
        return value != null ? value.toString() : null;
    }
}
