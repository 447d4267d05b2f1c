/*
 * Builds two patterns from the XML "regex" child: one checks that the regex occurs at all, and the
 * other finds each match so it can be swapped for the cached replacement of that exact matched
 * text.
 */
package com.obvelor.lisa.desensitize;

import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class PatternedVolatileDesensitizer extends
		BaseVolatileDesensitizer {
	private static final Log log = LogFactory
			.getLog(PatternedVolatileDesensitizer.class);

	private Pattern pattern;
	private Pattern containsPattern;

	public void initialize(Element element) {
		super.initialize(element);
		String regex = XMLUtils.findChildGetItsText(element, "regex");
		pattern = Pattern.compile("(?m)" + regex);
		// DOTALL with the .* wrappers lets the check span line breaks, and the non-capturing group
		// keeps any alternation in the regex inside the wrappers.
		containsPattern = Pattern.compile("(?sm).*(?:" + regex + ").*");
	}

	public String volatileSubstitution(String text) {
		if (RegexUtil.isMatch(containsPattern, text)) {
			text = replaceAll(text);
		}
		return text;
	}

	private String replaceAll(String in) {
		Matcher matcher = pattern.matcher(in);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String hit = in.substring(matcher.start(), matcher.end());
			// quoteReplacement keeps $ and \ in replacements literal; for example, hits "id=7",
			// "id=7" and "id=9" yield two equal replacements and one distinct one.
			matcher.appendReplacement(sb,
					Matcher.quoteReplacement(getReplacementFor(hit)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
