/*
 * Holds a cookie's name, value, domain labels and path segments, and tests whether a request host
 * or path falls within the cookie's scope. FilterHttpCookieBuilder takes the name, value and
 * request URL, and build fills in the scope. An explicit domain or path is used as given and also
 * allows subdomains or subpaths; a missing one is taken from the request URL and matches only
 * exactly. Paths are split on '/', each segment is cut at its first reserved character, and empty
 * segments are dropped, both in build and in matchPath, so both sides are normalized alike.
 * matchDomain compares labels from the right, and matchPath compares segments from the left.
 */
package com.obvelor.lisa.test;

/**
 * Immutable cookie matcher
 */
public class FilterHttpCookie {

	/**
	 * Only name and value are copied here. build sets the element arrays and flags right
	 * afterwards, and the match methods and shouldReplace dereference those arrays, so cookies
	 * should be made through build.
	 */
	public FilterHttpCookie(FilterHttpCookieBuilder source) {
		this.name = source.name;
		this.value = source.value;
	}

	/**
	 * Labels in their written order, for example "example.com" gives {"example", "com"}.
	 */
	private String[] cookieDomainElements;
	/**
	 * Normalized segments with empties removed, so a path of "/" gives an empty array.
	 */
	private String[] cookiePathElements;
	private String name;
	private String value;
	private boolean includeSubDomains;
	private boolean includeSubPaths;

	public static final String testString = "1=scsk; Domain=example.com; Path=/this(thing)/thatOther; Expires=Wed, 09 Jun 2021 10:18:14 GMT";

	public boolean matchPath(String path) {
		if (null == path || path.isEmpty()) {
			return false;
		}
		// "/a/b" splits to {"", "a", "b"}. The leading empty string is removed below.
		String[] reqPath = path.split("/");
		for (int i = 0; i < reqPath.length; i++) {
			String s = reqPath[i];
			// Despite its name, the variable holds the index of the first reserved character. The
			// segment keeps only what precedes it, so "b;x" becomes "b". If that index is 0, the
			// segment becomes "" and is later dropped.
			int lastSafeChar = findFirstReservedChar(s);
			if (-1 != lastSafeChar) {
				reqPath[i] = s.substring(0, lastSafeChar);
			}
		}
		reqPath = removeEmptyElements(reqPath);
		// cookie path > request path = no
		if (cookiePathElements.length > reqPath.length) {
			return false;
		}
		for (int i = 0; i < Math.min(reqPath.length, cookiePathElements.length); i++) {
			if (!reqPath[i].equals(cookiePathElements[i])) {
				return false;
			}
		}
		// An equal-length prefix match always succeeds. A longer request path matches only when
		// includeSubPaths is set, so a cookie path /a taken from the request URL rejects /a/b.
		if (reqPath.length == cookiePathElements.length) {
			return true;
		}
		return isIncludeSubPaths();
	}

	public boolean matchDomain(String domain) {
		if (null == domain || domain.isEmpty()) {
			return false;
		}
		String reqDomain[] = domain.split("\\.");
		// cookie element > request element = no
		if (cookieDomainElements.length > reqDomain.length) {
			return false;
		}
		// Check from end backward.
		for (int i = 1; i <= cookieDomainElements.length; i++) {
			String cookieElement = cookieDomainElements[cookieDomainElements.length - i];
			String reqElement = reqDomain[reqDomain.length - i];
			if (!cookieElement.equalsIgnoreCase(reqElement)) {
				return false;
			}
		}
		if (reqDomain.length == cookieDomainElements.length) {
			return true;
		}
		return isIncludeSubDomains();
	}

	public boolean shouldReplace(FilterHttpCookie newCookie) {
		// The name is compared with case, and the value and both include flags play no part in the
		// result.
		if (!newCookie.name.equals(name)) {
			return false;
		}

		// The lengths are checked first, so the backward loop compares labels position by
		// position, ignoring case.
		if (cookieDomainElements.length != newCookie.cookieDomainElements.length) {
			return false;
		}
		for (int i = 1; i <= cookieDomainElements.length; i++) {
			String cookieElement = cookieDomainElements[cookieDomainElements.length - i];
			String reqElement = newCookie.cookieDomainElements[newCookie.cookieDomainElements.length - i];
			if (!cookieElement.equalsIgnoreCase(reqElement)) {
				return false;
			}
		}
		if (cookiePathElements.length != newCookie.cookiePathElements.length) {
			return false;
		}
		// Path segments must match exactly and with case.
		for (int i = 0; i < cookiePathElements.length; i++) {
			if (!newCookie.cookiePathElements[i].equals(cookiePathElements[i])) {
				return false;
			}
		}
		return true;
	}

	public static class FilterHttpCookieBuilder {
		/**
		 * An empty string means "not given"; build then derives the value from the request URL.
		 */
		private String domain = "";
		private String path = "";
		private final String name;
		private final String value;
		private final String requestUrl;
		private boolean includeSubDomains;
		private boolean includeSubPaths;

		public FilterHttpCookieBuilder(String name, String value, String requestUrl) {
			this.name = name;
			this.value = value;
			this.requestUrl = requestUrl;
		}

		public FilterHttpCookie build() {
			// A request URL is required even when both domain and path are set.
			if (null == requestUrl || requestUrl.isEmpty()) {
				throw new IllegalStateException("No default host");
			}
			FilterHttpCookie r = new FilterHttpCookie(this);
			String reqDomain = "";
			String reqPath = "";
			// The URL is parsed only when the domain or the path is missing.
			if (null == domain || null == path || domain.isEmpty() || path.isEmpty()) {
				String[] urlParts = processUri(requestUrl);
				reqDomain = urlParts[0];
				reqPath = urlParts[1];
			}

			String workingDomain;
			// An explicit domain widens matching to subdomains; one derived from the URL does not.
			// The path below follows the same rule.
			if (null != domain && !domain.isEmpty()) {
				workingDomain = domain;
				includeSubDomains = true;
			} else {
				workingDomain = reqDomain;
				includeSubDomains = false;
			}
			String domainElements[] = workingDomain.split("\\.");

			String workingPath;
			if (null != path && !path.isEmpty()) {
				workingPath = path;
				includeSubPaths = true;
			} else {
				workingPath = reqPath;
				includeSubPaths = false;
			}
			// This normalization is the same one matchPath applies, so the two sides compare like
			// for like.
			String pathElements[] = workingPath.split("/");
			for (int i = 0; i < pathElements.length; i++) {
				String s = pathElements[i];
				int lastSafeChar = findFirstReservedChar(s);
				if (-1 != lastSafeChar) {
					pathElements[i] = s.substring(0, lastSafeChar);
				}
			}
			pathElements = removeEmptyElements(pathElements);

			r.cookieDomainElements = domainElements;
			r.cookiePathElements = pathElements;
			r.includeSubDomains = includeSubDomains;
			r.includeSubPaths = includeSubPaths;
			return r;
		}

		public String getDomain() {
			return domain;
		}

		public FilterHttpCookieBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public String getPath() {
			return path;
		}

		public FilterHttpCookieBuilder setPath(String path) {
			this.path = path;
			return this;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public String getDefaultHost() {
			return requestUrl;
		}

		public static String[] processUri(String uri) {
			String hostSegment;
			String pathSegment;
			int colonSlashes = uri.indexOf("://");
			int hostEnd;
			if (colonSlashes > 0) {
				hostEnd = uri.indexOf('/', colonSlashes + 3);
				hostEnd = hostEnd > 0 ? hostEnd : uri.length();
				hostSegment = uri.substring(colonSlashes + 3, hostEnd);
			} else {
				// Without "://", the host runs to the first '/'. Input with no '/' or a leading
				// '/' ("h" or "/a") is returned whole as the host, with an empty path.
				hostEnd = uri.indexOf('/');
				if (hostEnd <= 0) {
					return new String[] { uri, "" };
				}
				hostSegment = uri.substring(0, hostEnd);
			}
			uri = uri.substring(hostEnd);
			int queryStart = uri.indexOf('?');
			// The path stops at the first '?' or, when there is no query, at the first '#'.
			int fragStart = uri.indexOf('#', queryStart > 0 ? queryStart : 0);
			if (queryStart >= 0 && fragStart >= 0) {
				pathSegment = uri.substring(0, queryStart);
			} else if (queryStart >= 0) {
				pathSegment = uri.substring(0, queryStart);
			} else if (fragStart >= 0) {
				pathSegment = uri.substring(0, fragStart);
			} else {
				pathSegment = uri;
			}
			return new String[] { hostSegment, pathSegment };
		}
	}

	/**
	 * @param s
	 * @return first index of a reserved URI character.
	 *         returns -1 if there was no such character.
	 */
	public static final int findFirstReservedChar(String s) {
		// Returns the first index only. "b;x" gives 1, and an empty string gives -1.
		char chars[] = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if ('!' == c || '$' == c || c >= 0x26 && c <= 0x2C || ':' == c || ';' == c || '=' == c || '@' == c) {
				return i;
			}
		}
		return -1;
	}

	public static String[] removeEmptyElements(String[] stringArray) {
		// Works in two passes, counting and then copying, so the result is exactly sized and keeps
		// the original order. Null entries are dropped along with empty ones.
		int count = 0;
		for (String s : stringArray) {
			if (s != null && !s.isEmpty()) {
				++count;
			}
		}
		String r[] = new String[count];
		count = 0;
		for (String s : stringArray) {
			if (s != null && !s.isEmpty()) {
				r[count++] = s;
			}
		}

		return r;
	}

	public String[] getDomainElements() {
		// Returns the field array itself, not a copy; the same holds for getPathElements.
		return cookieDomainElements;
	}
	
	public String getDomain() {
		// Rejoins the labels with dots; the per-label capacity is only a sizing hint.
		StringBuffer buff = new StringBuffer(cookieDomainElements.length * 8);
		boolean firstElement = true;
		for (String s : cookieDomainElements) {
			if (!firstElement) {
				buff.append('.');
			}
			else {
				firstElement=false;
			}
			buff.append(s);
		}
		return buff.toString();
	}

	public String[] getPathElements() {
		return cookiePathElements;
	}

	public String getPath() {
		// Joins the segments with '/', with no leading slash and a trailing slash always appended.
		// {"a", "b"} gives "a/b/", and an empty array gives "/".
		StringBuffer buff = new StringBuffer(cookiePathElements.length * 8);
		boolean firstElement = true;
		for (String s : cookiePathElements) {
			if (!firstElement) {
				buff.append('/');
			}
			else {
				firstElement=false;
			}
			buff.append(s);
		}
		buff.append('/');
		return buff.toString();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isIncludeSubDomains() {
		return includeSubDomains;
	}

	public boolean isIncludeSubPaths() {
		return includeSubPaths;
	}
}
