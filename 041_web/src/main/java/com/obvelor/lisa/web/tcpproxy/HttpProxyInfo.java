package com.obvelor.lisa.web.tcpproxy;

import java.util.regex.Pattern;

/**
 * The chained (upstream) web proxy a proxy sends its server connections through, if any.
 * Built with HttpProxyInfoBuilder.
 */
public final class HttpProxyInfo {

    private EndPoint httpProxyEndPoint;
    private EndPoint httpsProxyEndPoint;
    private String nonProxyHosts;
    private String sslNonProxyHosts;
    private String proxyUserName;
    private String proxyPassword;
    private boolean excludeSimpleHostNames;

    private HttpProxyInfo() {
    }

    public EndPoint getHttpProxyEndPoint() {
        return httpProxyEndPoint;
    }

    public EndPoint getHttpsProxyEndPoint() {
        return httpsProxyEndPoint;
    }

    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    public String getSslNonProxyHosts() {
        return sslNonProxyHosts;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * The proxy to use for a server, or null for a direct connection: none is set, or the host
     * is a simple name (no dot) while those are excluded, or matches the bypass list (hosts separated by '|', ',' or ';', '*' as wildcard).
     */
    public EndPoint getProxyFor(String host, boolean ssl) {
        EndPoint proxy = ssl ? httpsProxyEndPoint : httpProxyEndPoint;
        if (proxy == null || (excludeSimpleHostNames && host != null && host.indexOf('.') < 0) || matches(host, ssl ? sslNonProxyHosts : nonProxyHosts)) {
            return null;
        }
        return proxy;
    }

    private static boolean matches(String host, String list) {
        if (host == null || list == null || list.trim().isEmpty()) {
            return false;
        }
        for (String entry : list.split("[|,;]")) {
            String e = entry.trim();
            if (e.isEmpty()) {
                continue;
            }
            String regex = Pattern.quote(e).replace("*", "\\E.*\\Q");
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
                return true;
            }
        }
        return false;
    }

    public static class HttpProxyInfoBuilder {

        private final HttpProxyInfo info = new HttpProxyInfo();

        public HttpProxyInfoBuilder withHTTPProxyEndPoint(EndPoint endPoint) {
            info.httpProxyEndPoint = endPoint;
            return this;
        }

        public HttpProxyInfoBuilder withHTTPSProxyEndPoint(EndPoint endPoint) {
            info.httpsProxyEndPoint = endPoint;
            return this;
        }

        public HttpProxyInfoBuilder withNonProxyHosts(String hosts) {
            info.nonProxyHosts = hosts;
            return this;
        }

        public HttpProxyInfoBuilder withSSLNonProxyHosts(String hosts) {
            info.sslNonProxyHosts = hosts;
            return this;
        }

        public HttpProxyInfoBuilder withProxyUserName(String user) {
            info.proxyUserName = user;
            return this;
        }

        public HttpProxyInfoBuilder withProxyPassword(String password) {
            info.proxyPassword = password;
            return this;
        }

        /** Simple host names (without a dot) are reached directly. */
        public HttpProxyInfoBuilder withExcludeSimpleHostNames(boolean exclude) {
            info.excludeSimpleHostNames = exclude;
            return this;
        }

        public HttpProxyInfo build() {
            return info;
        }
    }
}
