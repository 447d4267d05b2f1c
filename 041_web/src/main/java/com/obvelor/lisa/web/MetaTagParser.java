/*
 * Pulls HTTP-EQUIV meta values out of an HTML response with regular expressions and splits a
 * refresh value into delay and URL. parseMetaTags looks only at the first HEAD section, drops
 * NOSCRIPT blocks, then pairs each META tag's HTTP-EQUIV with its CONTENT. parseMetaRefresh parses
 * one such content string. All patterns ignore case.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaTagParser {
	@NonNls private static final String NOSCRIPT_STRING     = "<\\s*NOSCRIPT\\s*>(.*?)</\\s*NOSCRIPT\\s*>";
	@NonNls private static final String HTML_HEAD_STRING    = "<\\s*HEAD\\s*>(.*?)</\\s*HEAD\\s*>";
	/**
	 * The lazy group captures the tag's attribute text up to the first '>', with any trailing
	 * slash and whitespace left out.
	 */
	@NonNls private static final String META_TAG_STRING     = "<\\s*META\\s*(.*?)\\s*/?>";
	@NonNls private static final String HTTP_EQUIV_STRING   = "HTTP-EQUIV=\"(.*?)\"";
	@NonNls private static final String CONTENT_STRING      = "CONTENT=\"(.*?)\"";
	/**
	 * Example: "5; URL=/next" gives wait "5" and url "/next"; the digits may be absent, so ";
	 * URL=x" gives wait "", and the greedy URL group keeps any trailing whitespace.
	 */
	@NonNls private static final String META_REFRESH_STRING = "\\s*(\\d*)\\s*;\\s*URL=(.*)\\s*";

	private static final Pattern NOSCRIPT_PATTERN     = Pattern.compile(NOSCRIPT_STRING    , Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_HEAD_PATTERN    = Pattern.compile(HTML_HEAD_STRING   , Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final Pattern META_TAG_PATTERN     = Pattern.compile(META_TAG_STRING    , Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final Pattern META_REFRESH_PATTERN = Pattern.compile(META_REFRESH_STRING, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final Pattern HTTP_EQUIV_PATTERN   = Pattern.compile(HTTP_EQUIV_STRING  , Pattern.CASE_INSENSITIVE);
	private static final Pattern CONTENT_PATTERN      = Pattern.compile(CONTENT_STRING     , Pattern.CASE_INSENSITIVE);
	
	public static Map<String,List<String>> parseMetaTags(String response) {

		Matcher headMatcher = HTML_HEAD_PATTERN.matcher(response);
		Map<String,List<String>> metaTags = new HashMap<String,List<String>>();

		// Without a HEAD section the returned map is empty; only the first HEAD section is
		// scanned.
		if (headMatcher.find()) {
			String head = headMatcher.group(1);
			Matcher noscriptMatcher = NOSCRIPT_PATTERN.matcher(head);
			// Meta tags inside NOSCRIPT blocks are removed before scanning, so they are not
			// counted.
			head = noscriptMatcher.replaceAll("");

			Matcher metaMatcher = META_TAG_PATTERN.matcher(head);
			// Both matchers are created once on empty input and reset onto each tag's text.
			Matcher equivMatcher = HTTP_EQUIV_PATTERN.matcher("");
			Matcher contentMatcher = CONTENT_PATTERN.matcher("");

			while (metaMatcher.find()) {
				String meta = metaMatcher.group(1);

				String equiv = null;
				String content = null;

				if (equivMatcher.reset(meta).find()) {
					equiv = equivMatcher.group(1);
				}

				if (contentMatcher.reset(meta).find()) {
					content = contentMatcher.group(1);
				}

				// Tags missing either double-quoted attribute are skipped. Keys are lowercased, so
				// "Refresh" and "REFRESH" share one list, and values stay in document order with
				// duplicates kept.
				if (equiv != null && content != null) {
					String key = equiv.toLowerCase();
					List<String> list = metaTags.get(key);
					if (list == null) {
						list = new ArrayList<String>();
						list.add(content);
						metaTags.put(equiv.toLowerCase(), list);
					} else {
						list.add(content);
					}
				}
			}
		}
		return metaTags;
	}

	public static String[] parseMetaRefresh(String refresh) {

		String wait=null;
		String url=null;

		Matcher refreshMatcher = META_REFRESH_PATTERN.matcher(refresh);
		// With no match, both entries of the returned array are null.
		if (refreshMatcher.find()) {
			wait = refreshMatcher.group(1);
			url = refreshMatcher.group(2);
		}
		return new String[] {
			wait, url
		};
	}
}
