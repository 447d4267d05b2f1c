package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Saves the cookies set by the last response to the state. This can make it
 * easier to match on specific cookies during the run.
 */
@Filter(nameKey = "com.obvelor.lisa.test.FilterGetHTTPCookieHeader.name", descriptionKey = "com.obvelor.lisa.test.FilterGetHTTPCookieHeader.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "html", controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
@SuppressWarnings({ "nls", "StringBufferReplaceableByString" })
public class FilterGetHTTPCookieHeader extends FilterBaseImpl {

	/** logger */
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterGetHTTPCookieHeader");

	/** cookie header */
	@NonNls
	public static final String COOKIE_HDR = "set-cookie";

	/** param description */
	public static final String PROP_PREFIX = ModuleCore.resources.get("test.FilterGetHTTPCookieHeader.str.3");
	/** property key */
	public static final String PROP_PREFIX_KEY = "propPrefix";

	/** property prefix */
	@NonNls
	private String prefix = "COOKIE_";

	/** state property key for cookie names (csv) */
	@NonNls
	public final String COOKIE_NAME = "NAMES";

	/** state property key for cookie values (csv) */
	@NonNls
	public final String COOKIE_VALUE = "VALUES";

	/** state property key for cookie domains (csv) */
	@NonNls
	public final String COOKIE_DOMAIN = "DOMAINS";

	/** state property key for cookie paths (csv) */
	@NonNls
	public final String COOKIE_PATH = "PATHS";

	/** holds parsed cookies */
	private Map cookieMaps = new HashMap();

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.FilterGetHTTPCookieHeader.str.2");
	}

	@Override
	public ParameterList getParameters() {
		ParameterList p = new ParameterList();
		p.addParameter(new Parameter(PROP_PREFIX, PROP_PREFIX_KEY, prefix, String.class));
		return p;
	}

	/**
	 * @return Returns the prefix.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            The prefix to set.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		prefix = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, PROP_PREFIX_KEY));
	}

	/**
	 * Just continue, running the filters later.
	 * 
	 * @see com.obvelor.lisa.test.FilterBaseImpl#subPreFilter(com.obvelor.lisa.test.TestExec)
	 */
	@Override
	public boolean subPreFilter(TestExec ts) throws TestRunException {
		// Returns false, doing no work before the step; the cookies are read in the post filter.
		return false;
	}

	/**
	 * @see com.obvelor.lisa.test.FilterBaseImpl#subPostFilter(com.obvelor.lisa.test.TestExec)
	 */
	@Override
	public boolean subPostFilter(TestExec ts) throws TestRunException {
		// --- Get the last response header and break into parts ----
		try {
			if (ts.getLastResponse() == null) {
				cat.debug("No result so filter is ignored");
				return false;
			}

			// Cleared on each run so the map reflects only this step's response; the filter
			// instance keeps it between runs.
			cookieMaps.clear();

			ParameterList pl = FilterGetHTTPHeader.getHeadersForThisStep(ts);

			ArrayList<FilterHttpCookie> liveCookies = new ArrayList<FilterHttpCookie>();
			for (Parameter p : pl) {
				String key = p.getKey();

				if (COOKIE_HDR.equalsIgnoreCase(key)) {
					// Each Set-Cookie header writes its own prefixed state property, so with the
					// default prefix a cookie named sid is stored as COOKIE_sid.
					Parameter cookie = CookieManager.parseSetCookieHeader("any", 80, p.getValue());
					// A null prefix is treated as no prefix.
					String propKey = StrUtil.safeString(prefix) + cookie.getKey();
					String propValue = cookie.getValue();
					ts.setStateValue(propKey, propValue, true);
					cookieMaps.put(propKey, propValue);
					FilterHttpCookie httpCookie = parseString("any", p.getValue());
					boolean replaced = false;
					for (int i = 0; i < liveCookies.size(); i++) {
						// A later header replaces an earlier cookie it matches according to
						// shouldReplace, keeping the header's position in the list; otherwise it
						// is appended.
						if (liveCookies.get(i).shouldReplace(httpCookie)) {
							liveCookies.set(i, httpCookie);
							replaced = true;
							break;
						}
					}
					if (!replaced) {
						liveCookies.add(httpCookie);
					}
				}
			}

			if (liveCookies.size() > 0) {
				// Store each cookie attribute as a comma separated list
				// under the prefixed keys.
				StringBuffer cookieNameBuff = new StringBuffer();
				StringBuffer cookieValueBuff = new StringBuffer();
				StringBuffer cookiePathBuff = new StringBuffer();
				StringBuffer cookieDomainBuff = new StringBuffer();
				boolean firstCookie = true;

				for (FilterHttpCookie cookie : liveCookies) {
					if (firstCookie == false) {
						// The separator is a comma plus a space, written before every cookie
						// except the first: for a and b the names become "a, b".
						cookieNameBuff.append(", ");
						cookieValueBuff.append(", ");
						cookiePathBuff.append(", ");
						cookieDomainBuff.append(", ");
					} else {
						firstCookie = false;
					}
					cookieNameBuff.append(cookie.getName());
					cookieValueBuff.append(cookie.getValue());
					cookiePathBuff.append(cookie.getPath());
					cookieDomainBuff.append(cookie.getDomain());
					// Add all the parameters
					cookieMaps.put(cookie.getDomain() + "/" + cookie.getPath() + " :: " + cookie.getName(),
							cookie.getValue());
				}
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_NAME, cookieNameBuff.toString(), true);
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_VALUE, cookieValueBuff.toString(), true);
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_PATH, cookiePathBuff.toString(), true);
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_DOMAIN, cookieDomainBuff.toString(), true);
			} else {
				// With no Set-Cookie headers, the four list properties are set to null so values
				// from an earlier step do not remain.
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_NAME, null, true);
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_VALUE, null, true);
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_PATH, null, true);
				ts.setStateValue(StrUtil.safeString(prefix) + COOKIE_DOMAIN, null, true);
			}
		} catch (Exception e) {
			throw new TestRunException(ModuleLegacy.resources.get("test.fgethttphdr.ex"), e);
		}

		return false;
	}

	@Override
	public boolean supportsDynamicResponseToFilter() {
		// The cookies come from the step's response headers, not from a value selected by
		// valueToFilterPropKey.
		return false;
	}

	/**
	 * parse string cookie string header value
	 * 
	 * @param defaultHost
	 *            default host to use, if none is found
	 * @param cookieString
	 *            cookie
	 * @return Http Cookie
	 */
	public FilterHttpCookie parseString(final String defaultHost, final String cookieString) {
		// Split happens before the empty check; only an entirely empty string is rejected here.
		String[] elements = cookieString.split(";");

		if (0 == cookieString.length()) {
			throw new IllegalArgumentException("Empty cookie string"); //$NON-NLS-1$
		}

		// Get the cookie key and value first.
		String cookiePair = elements[0];
		int slice = cookiePair.indexOf('=');
		// A pair without "=" gives an index of -1, and substring then throws
		// StringIndexOutOfBoundsException.
		String name = cookiePair.substring(0, slice);
		String value;
		char[] value_candidate = cookiePair.substring(slice + 1).toCharArray();
		if (0 == value_candidate.length) {
			value = null;
		} else {
			boolean quoted;
			int valueStart, valueEnd, i;

			// See if we hit the quoted string.
			quoted = ('"' == value_candidate[0]) && ('"' == value_candidate[value_candidate.length - 1]);
			// 0 (or 1 if quoted) is the start for the index string.
			valueStart = quoted ? 1 : 0;

			// See where we stopped on the original string, by
			// iterating until we find an invalid character.
			for (i = valueStart; i < value_candidate.length; ++i) {
				char c = value_candidate[i];
				// The value is cut at the first disallowed character: for abc def only abc is
				// kept. A trailing quote is invalid, so it ends a quoted value.
				if (!isOctetValidChar(c)) {
					break;
				}
			}
			// The value ends at the first invalid character or at the end
			// of the string.
			valueEnd = i;

			// Now we can extract the value. It is from the original
			// slice point plus one, plus any quote, to the last valid
			// character.
			value = cookiePair.substring(slice + 1 + valueStart, slice + 1 + valueEnd);
		}

		// Look for other elements.
		String path = null;
		String domain = null;
		for (int i = 1; i < elements.length; ++i) {
			// Attributes with a second "=" in the value produce more than two parts and are
			// ignored.
			String[] subElements = elements[i].split("=");
			if (2 == subElements.length) {
				// Only the first Domain and the first Path attribute are used; later duplicates
				// are skipped.
				if ("Domain".equalsIgnoreCase(subElements[0].trim()) && (null == domain)) {
					domain = makeSafeCookieDomainValue(subElements[1]);
				} else if ("Path".equalsIgnoreCase(subElements[0].trim()) && (null == path)) {
					path = makeSafeCookiePathValue(subElements[1]);
				}
			}
		}

		// Build up the object
		com.obvelor.lisa.test.FilterHttpCookie.FilterHttpCookieBuilder r = new FilterHttpCookie.FilterHttpCookieBuilder(
				name, value, defaultHost);
		r.setDomain(domain).setPath(path);
		return r.build();
	}

	/**
	 * Get the map of parsed cookie parts
	 * 
	 * @return map
	 */
	public Map getCookieMap() {
		return cookieMaps;
	}

	/**
	 * Is a character a "valid" HTTP character for this
	 * 
	 * @param c
	 *            the character to validate
	 * @return {@code true} if valid, else {@code false}
	 */
	public static final boolean isOctetValidChar(final char c) {
		// Allows printable ASCII from '!' to '~' except quote, comma, semicolon and backslash;
		// space and control characters are rejected.
		return ((('!' <= c) && (c <= '~') && (c != '"') && (c != ',') && (c != ';') && (c != '\\')));
	}

	/**
	 * make a "safe" value of a cookie
	 * 
	 * @param value
	 *            the value
	 * @return the value, containing only safe characters
	 */
	public static String makeSafeCookieDomainValue(final String value) {
		int cut = 0;
		char[] chs = value.toCharArray();
		// At most 256 characters are kept, and the result stops at the first character that is not
		// a letter, digit, '-' or '.'; a leading space gives an empty string.
		for (cut = 0; cut < Math.min(256, value.length()); ++cut) {
			if (('0' <= chs[cut]) && (chs[cut] <= '9')) {
				continue;
			}
			if (('a' <= chs[cut]) && (chs[cut] <= 'z')) {
				continue;
			}
			if (('A' <= chs[cut]) && (chs[cut] <= 'Z')) {
				continue;
			}
			if ('-' == chs[cut]) {
				continue;
			}
			if ('.' == chs[cut]) {
				continue;
			}
			break;
		}

		// Chop it off so it's all okay for sure.
		return value.substring(0, cut);
	}

	/**
	 * make a "safe" path value of a cookie
	 * 
	 * @param value
	 *            the value
	 * @return the value, containing only safe characters
	 */
	public static String makeSafeCookiePathValue(final String value) {
		// Cut at the first space or control character.
		int cut = 0;
		char[] chs = value.toCharArray();
		// The result stops at the first character below '!', which covers space and control
		// characters; characters above '~' are kept, and at most 256 are examined.
		for (cut = 0; cut < Math.min(256, value.length()); ++cut) {
			if ('!' <= chs[cut]) {
				continue;
			}
			break;
		}

		// Chop it off so it's all okay for sure.
		return value.substring(0, cut);
	}
}
