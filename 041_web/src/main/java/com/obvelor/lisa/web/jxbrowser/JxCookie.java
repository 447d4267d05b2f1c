package com.obvelor.lisa.web.jxbrowser;

/**
 * A cookie to put into the embedded browser's cookie store.
 */
public class JxCookie {
	private final String domain;
	private final String domainsPath;
	private final String name;
	private final String value;
	private final boolean secure;
	private final boolean httpOnly;
	private final boolean session;
	private final long expiry;

	public JxCookie(String domain, String domainsPath, String name, String value, boolean secure, boolean httpOnly,
			boolean session, long expiry) {
		this.domain = domain;
		this.domainsPath = domainsPath;
		this.name = name;
		this.value = value;
		this.secure = secure;
		this.httpOnly = httpOnly;
		this.session = session;
		this.expiry = expiry;
	}

	public String getDomain() {
		return domain;
	}

	public String getDomainsPath() {
		return domainsPath;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public boolean isSession() {
		return session;
	}

	public long getExpiry() {
		return expiry;
	}
}
