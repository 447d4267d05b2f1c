package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A URL whose parts may hold {{property}} references, so it is taken apart by hand and not by
 * {@link java.net.URL}. The form is
 * <code>protocol://userInfo@host:port/path;pathParams?query#ref</code>; every part may be
 * missing. Path parameters (after the first ';' of the path) and the query are kept as written
 * and are handed out as {@link ParameterList}s.
 */
public class LisaURL {

  /** Copyright notice */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";

  private String protocol;
  private String userInfo;
  private String host;
  private String port;
  private String path;
  private String pathParams;
  private String query;
  private String ref;

  /** If true, the parameter lists handed out hold URL-decoded keys and values. */
  private boolean decode;

  public LisaURL(String url) {
    this(url, false);
  }

  /**
   * @param url the URL text
   * @param decode if true, the parameter lists handed out hold URL-decoded keys and values
   */
  public LisaURL(String url, boolean decode) {
    this.decode = decode;
    parse(url == null ? "" : url);
  }

  public LisaURL(URL url) {
    this(url.toExternalForm());
  }

  public LisaURL(String protocol, String host, String port, String file) {
    this(protocol, null, host, port, file, null, null);
  }

  /**
   * @param file the path, which may carry path parameters, a query and a ref
   * @param query the query, or null to keep the one of file
   * @param ref the ref, or null to keep the one of file
   */
  public LisaURL(String protocol, String userInfo, String host, String port, String file, String query, String ref) {
    this.protocol = empty(protocol);
    this.userInfo = empty(userInfo);
    this.host = empty(host);
    this.port = empty(port);
    parseFile(file == null ? "" : file);
    if (query != null)
      this.query = empty(query);
    if (ref != null)
      this.ref = empty(ref);
  }

  /** @return the default port of a protocol, or null when it is not known */
  public static String getDefaultPort(String protocol) {
    if (protocol == null)
      return null;
    String p = protocol.toLowerCase();
    if (p.equals("http"))
      return "80";
    if (p.equals("https"))
      return "443";
    if (p.equals("ftp"))
      return "21";
    return null;
  }

  private static String empty(String s) {
    return (s == null || s.length() == 0) ? null : s;
  }

  /** Index of the first of chars in s from start that is outside {{...}} and [...], or -1. */
  private static int indexOutside(String s, String chars, int start, boolean last) {
    int depth = 0;
    int found = -1;
    for (int i = start; i < s.length(); i++) {
      char c = s.charAt(i);
      if (s.startsWith("{{", i)) {
        depth++;
        i++;
      } else if (depth > 0 && s.startsWith("}}", i)) {
        depth--;
        i++;
      } else if (c == '[') {
        depth++;
      } else if (c == ']' && depth > 0) {
        depth--;
      } else if (depth == 0 && chars.indexOf(c) >= 0) {
        if (!last)
          return i;
        found = i;
      }
    }
    return found;
  }

  private void parse(String url) {
    protocol = null;
    userInfo = null;
    host = null;
    port = null;
    String rest = url;
    int p = rest.indexOf("://");
    if (p > 0 && indexOutside(rest.substring(0, p), "/?#;", 0, false) < 0) {
      protocol = rest.substring(0, p);
      rest = rest.substring(p + 3);
    } else if (rest.startsWith("//")) {
      rest = rest.substring(2);
    } else if (rest.startsWith("/") || rest.startsWith("?") || rest.startsWith("#") || rest.startsWith(";")) {
      parseFile(rest);
      return;
    }
    int end = indexOutside(rest, "/?#;", 0, false);
    String authority = end < 0 ? rest : rest.substring(0, end);
    parseFile(end < 0 ? "" : rest.substring(end));
    int at = indexOutside(authority, "@", 0, true);
    if (at >= 0) {
      userInfo = empty(authority.substring(0, at));
      authority = authority.substring(at + 1);
    }
    int colon = indexOutside(authority, ":", 0, true);
    if (colon >= 0) {
      port = empty(authority.substring(colon + 1));
      authority = authority.substring(0, colon);
    }
    host = empty(authority);
  }

  /** Take a path with its path parameters, query and ref apart. */
  private void parseFile(String file) {
    ref = null;
    query = null;
    pathParams = null;
    int hash = indexOutside(file, "#", 0, false);
    if (hash >= 0) {
      ref = file.substring(hash + 1);
      file = file.substring(0, hash);
    }
    int q = indexOutside(file, "?", 0, false);
    if (q >= 0) {
      query = file.substring(q + 1);
      file = file.substring(0, q);
    }
    setPath(file);
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = empty(protocol);
  }

  public String getUserInfo() {
    return userInfo;
  }

  public void setUserInfo(String userInfo) {
    this.userInfo = empty(userInfo);
  }

  /** @return the user of the user info, or null */
  public String getUser() {
    if (userInfo == null)
      return null;
    int colon = userInfo.indexOf(':');
    return colon < 0 ? userInfo : userInfo.substring(0, colon);
  }

  /** @return the password of the user info, or null */
  public String getPassword() {
    if (userInfo == null)
      return null;
    int colon = userInfo.indexOf(':');
    return colon < 0 ? null : userInfo.substring(colon + 1);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = empty(host);
  }

  /** @return the port as written, or null when the URL names none */
  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = empty(port);
  }

  public void setPort(int port) {
    this.port = port < 0 ? null : Integer.toString(port);
  }

  /** @return the path without its path parameters, or null */
  public String getPath() {
    return path;
  }

  /** Set the path; path parameters after its first ';' replace the current ones. */
  public void setPath(String path) {
    if (path != null) {
      int semi = indexOutside(path, ";", 0, false);
      if (semi >= 0) {
        pathParams = path.substring(semi + 1);
        path = path.substring(0, semi);
      }
    }
    this.path = empty(path);
  }

  /** @return the query as written (without '?'), or null */
  public String getQuery() {
    return query;
  }

  public String getRef() {
    return ref;
  }

  /** @return the query parameters, never null */
  public ParameterList getQueryParameterList() {
    ParameterList pl = new ParameterList("", null, "&");
    pl.addParameters(query, decode);
    return pl;
  }

  /** @return the path parameters (';' separated), never null */
  public ParameterList getPathParameterList() {
    ParameterList pl = new ParameterList("", null, ";");
    pl.addParameters(pathParams, decode);
    return pl;
  }

  /** Replace the query by the parameters of the list; a null or empty list removes it. */
  public void applyQueryParameterList(ParameterList pl) {
    query = join(pl, "&");
  }

  /** Replace the path parameters by those of the list; a null or empty list removes them. */
  public void applyPathParameterList(ParameterList pl) {
    pathParams = join(pl, ";");
  }

  private static String join(ParameterList pl, String delimiter) {
    if (pl == null || pl.size() == 0)
      return null;
    StringBuilder sb = new StringBuilder();
    for (Parameter p : pl.buildTempUnmergedList()) {
      if (sb.length() > 0)
        sb.append(delimiter);
      sb.append(p.toString(false));
    }
    return sb.toString();
  }

  /**
   * Apply a link found in a page of this URL: a whole URL replaces this one, other links replace
   * the parts they hold, and a relative path is resolved against the directory of this path.
   */
  public void applyPartOrWholeURL(String link) {
    if (link == null || link.length() == 0)
      return;
    int p = link.indexOf("://");
    if (p > 0 && indexOutside(link.substring(0, p), "/?#;", 0, false) < 0) {
      parse(link);
    } else if (link.startsWith("//")) {
      String proto = protocol;
      parse(link);
      protocol = proto;
    } else if (link.startsWith("/")) {
      parseFile(link);
    } else if (link.startsWith("?")) {
      String keepPath = path;
      String keepParams = pathParams;
      parseFile(link);
      path = keepPath;
      pathParams = keepParams;
    } else if (link.startsWith("#")) {
      ref = link.substring(1);
    } else {
      String dir = path == null ? "/" : path.substring(0, path.lastIndexOf('/') + 1);
      if (dir.length() == 0)
        dir = "/";
      parseFile(dir + link);
    }
  }

  /** @return true when both URLs are the same but for their refs */
  public boolean equalsIgnoringRef(LisaURL other) {
    if (other == null)
      return false;
    return same(protocol, other.protocol, true) && same(userInfo, other.userInfo, false)
        && same(host, other.host, true) && same(effectivePort(), other.effectivePort(), false)
        && same(path == null ? "/" : path, other.path == null ? "/" : other.path, false)
        && same(pathParams, other.pathParams, false) && same(query, other.query, false);
  }

  private String effectivePort() {
    return port != null ? port : getDefaultPort(protocol);
  }

  private static boolean same(String a, String b, boolean ignoreCase) {
    if (a == null || b == null)
      return a == b;
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  /**
   * @param ts the test whose state fills in property references, or null to take the text as is
   */
  public URL toURL(TestExec ts) throws MalformedURLException {
    String s = toString();
    if (ts != null)
      s = ts.parseInState(s);
    return new URL(s);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (protocol != null)
      sb.append(protocol).append("://");
    if (userInfo != null)
      sb.append(userInfo).append('@');
    if (host != null)
      sb.append(host);
    if (port != null)
      sb.append(':').append(port);
    if (path != null) {
      if (sb.length() > 0 && !path.startsWith("/") && !path.startsWith("{{"))
        sb.append('/');
      sb.append(path);
    }
    if (pathParams != null)
      sb.append(';').append(pathParams);
    if (query != null)
      sb.append('?').append(query);
    if (ref != null)
      sb.append('#').append(ref);
    return sb.toString();
  }
}
