package com.obvelor.util;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * A lenient URL split into its parts
 * ({@code protocol://user:password@host:port/path;pathParams?query#ref}). Unlike
 * {@link java.net.URL} it accepts text that is not a valid URL yet, such as one holding
 * {@code {{property}}} references, and gives it back unchanged by {@link #toString()}.
 */
public class YouRL {

    private String protocol;
    private String user;
    private String password;
    private String host;
    private String port;
    private String path;
    private String pathParams;
    private String query;
    private String ref;
    private final boolean defaultPort;

    public YouRL(String url) {
        this(url, true);
    }

    /**
     * @param url the text to split
     * @param defaultPort whether {@link #getPort()} gives the protocol's default port (80 for
     *        http, 443 for https) when the text has none
     */
    public YouRL(String url, boolean defaultPort) {
        this.defaultPort = defaultPort;
        parse(url == null ? "" : url.trim());
    }

    private YouRL() {
        this.defaultPort = false;
    }

    /**
     * Builds a URL from an element whose children hold the parts: {@code protocol}, {@code user},
     * {@code password}, {@code host}, {@code port}, {@code path} (or {@code file}), {@code query}
     * and {@code ref}. Missing children leave their part empty.
     */
    public static YouRL initialize(Element el) {
        YouRL u = new YouRL();
        u.protocol = child(el, "protocol");
        u.user = child(el, "user");
        u.password = child(el, "password");
        u.host = child(el, "host");
        u.port = child(el, "port");
        u.path = child(el, "path");
        if (u.path == null) {
            u.path = child(el, "file");
        }
        if (u.path != null && !u.path.isEmpty() && !u.path.startsWith("/")) {
            u.path = "/" + u.path;
        }
        u.query = child(el, "query");
        u.ref = child(el, "ref");
        if (StrUtil.isEmpty(u.protocol)) {
            u.protocol = "http";
        }
        return u;
    }

    private static String child(Element el, String name) {
        String s = XMLUtils.findChildGetItsText(el, name);
        return StrUtil.isEmpty(s) ? null : s.trim();
    }

    private void parse(String s) {
        int hash = s.indexOf('#');
        if (hash >= 0) {
            ref = s.substring(hash + 1);
            s = s.substring(0, hash);
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            query = s.substring(q + 1);
            s = s.substring(0, q);
        }
        int sep = s.indexOf("://");
        if (sep > 0 && isScheme(s.substring(0, sep))) {
            protocol = s.substring(0, sep);
            s = s.substring(sep + 3);
            int slash = s.indexOf('/');
            String authority = slash >= 0 ? s.substring(0, slash) : s;
            s = slash >= 0 ? s.substring(slash) : "";
            parseAuthority(authority);
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            pathParams = s.substring(semi + 1);
            s = s.substring(0, semi);
        }
        path = s;
    }

    private static boolean isScheme(String s) {
        if (s.isEmpty() || !Character.isLetter(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }

    private void parseAuthority(String authority) {
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int colon = userInfo.indexOf(':');
            if (colon >= 0) {
                user = userInfo.substring(0, colon);
                password = userInfo.substring(colon + 1);
            } else {
                user = userInfo;
            }
        }
        int colon;
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            colon = close >= 0 ? authority.indexOf(':', close) : -1;
        } else {
            colon = authority.lastIndexOf(':');
        }
        if (colon >= 0) {
            host = authority.substring(0, colon);
            port = authority.substring(colon + 1);
        } else {
            host = authority;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    /**
     * @return the port as written, or the protocol's default port when none is written and this
     *         URL was made to give one; else null
     */
    public String getPort() {
        if (StrUtil.isEmpty(port) && defaultPort && protocol != null) {
            if ("http".equalsIgnoreCase(protocol)) {
                return "80";
            }
            if ("https".equalsIgnoreCase(protocol)) {
                return "443";
            }
        }
        return port;
    }

    /**
     * @return the path without its path parameters
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the query without the '?', or null when there is none
     */
    public String getQuery() {
        return query;
    }

    public String getRef() {
        return ref;
    }

    /**
     * @return the path with its path parameters and query, as {@link java.net.URL#getFile()} does
     */
    public String getFile() {
        StringBuilder sb = new StringBuilder(StrUtil.safeString(path));
        if (pathParams != null) {
            sb.append(';').append(pathParams);
        }
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }

    /**
     * @return the ';'-separated path parameters, or null when the path has none
     */
    public ParameterList getPathParameterList() {
        return pathParams == null ? null : new ParameterList(pathParams, null, ";");
    }

    /**
     * Replaces the path parameters; null removes them.
     */
    public void applyPathParameterList(ParameterList pl) {
        pathParams = pl == null ? null : join(pl, ";");
    }

    /**
     * @return the '&'-separated query parameters (empty when there is no query)
     */
    public ParameterList getQueryParameterList() {
        return new ParameterList(query == null ? "" : query, null, "&");
    }

    /**
     * Replaces the query; a null or empty list removes it.
     */
    public void applyQueryParameterList(ParameterList pl) {
        query = (pl == null || pl.size() == 0) ? null : join(pl, "&");
    }

    private static String join(ParameterList pl, String delim) {
        StringBuilder sb = new StringBuilder();
        for (Enumeration<Parameter> e = pl.terms(); e.hasMoreElements();) {
            Parameter p = e.nextElement();
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(StrUtil.safeString(p.getKey()));
            if (!p.isSingle()) {
                sb.append('=').append(StrUtil.safeString(p.getValue()));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
            if (user != null) {
                sb.append(user);
                if (password != null) {
                    sb.append(':').append(password);
                }
                sb.append('@');
            }
            sb.append(StrUtil.safeString(host));
            if (!StrUtil.isEmpty(port)) {
                sb.append(':').append(port);
            }
        }
        sb.append(getFile());
        if (ref != null) {
            sb.append('#').append(ref);
        }
        return sb.toString();
    }
}
