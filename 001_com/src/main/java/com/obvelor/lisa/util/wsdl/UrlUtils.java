package com.obvelor.lisa.util.wsdl;

import com.obvelor.util.StrUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers for cleaning up and parsing URL text typed by users.
 */
public class UrlUtils {

	/**
	 * Turn a URL like "http://localhost:80/services" into
	 * "http://localhost/services"
	 *
	 * @param url the URL to normalize
	 * @return the URL without the default http port
	 */
	public static String normalizeURL(String url) {
		if (url.startsWith("http:") && url.contains(":80/")) {
			url = url.replace(":80/", "/");
		}
		return url;
	}

	/**
	 * Try to parse the string into a URL, including special cases like adding
	 * "http://" to the front.
	 *
	 * @param stringUrl the text to parse
	 * @return null if can't parse, or the URL if valid input
	 */
	public static URL tryToParseUrl(String stringUrl) {
		// Null or empty input gives null without trying to parse.
		if (StrUtil.isEmpty(stringUrl)) {
			return null;
		}
		URL result = null;
		try {
			// Tried as given first, so URLs that already carry any scheme keep it.
			result = new URL(stringUrl.trim());
		} catch (MalformedURLException mue) {
			// assume http
			try {
				result = new URL("http://" + stringUrl.trim() + "");
			}
			catch (MalformedURLException mue2) {
				result = null;
			}
		}
		return result;
	}

}
