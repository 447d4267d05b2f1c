package com.obvelor.lisa.vse.desensitize;

import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This class will take a response (or request) and walk any defined text that matches the supplied regex pattern,
 * and then replace with what ever the subclass does, provided hook at newValue(), here in this class
 * <br/>
 * <strong>Note: the element 'provider' points to the concrete java class.</strong>
 * <pre>
 * &lt;pattern type="email" provider="com.obvelor.lisa.vse.desensitize.LisaPropReplacer"&gt;
 *     &lt;regex&gt;[A-Za-z\.\-0-9]+@[A-Za-z\.\-0-9]+&lt;/regex&gt;
 *     &lt;replacement&gt;${lisa.newrandemail(${SCENARIO_NUMBER})}&lt;/replacement&gt;
 * &lt;/pattern&gt;
 *
 * &lt;pattern type="block" caps="attrs, md" provider="com.obvelor.lisa.vse.desensitize.LisaPropReplacer"&gt;    // not recommended
 *     &lt;regex&gt;some regex here&lt;/regex&gt;
 *     &lt;replacement&gt;some value&lt;/replacement&gt;
 * &lt;/pattern&gt;
 * </pre>
 * It is recommended that this filter only be used at scenario startup.
 * Otherwise any end-points tied to a replacement value in a request could be lost.
 * Most Lisa.* function would take as an input the SCENARIO_NUMBER (or any other value consistent across a VSA).
 *
 * @see #newValue(String)
 */
public abstract class PatternedVolatileDesensitizer extends BaseVolatileDesensitizer {

	private static final Log logger = LogFactory.getLog(PatternedVolatileDesensitizer.class);

	private Pattern pattern;
	private Pattern containsPattern;

	@Override
	public void initialize(Element elem) {
		super.initialize(elem);
		String regex = XMLUtils.findChildGetItsText(elem, "regex");
		// MULTILINE lets ^ and $ in the configured regex match at every line boundary of a body.
		pattern = Pattern.compile("(?m)" + regex);
		// DOTALL lets the surrounding .* cross line breaks. For example, regex "a@b" matches
		// "x\na@b\ny" as a whole, which serves as a cheap pre-check before replacing.
		containsPattern = Pattern.compile("(?sm).*(?:" + regex + ").*"); // matches text containing the regex anywhere, across line breaks
	}

	@Override
	public String volatileSubstitution(String hit) {
		// only rewrite the text if the regex occurs somewhere in it
		if (RegexUtil.isMatch(containsPattern, hit)) {
			hit = replaceAll(hit);
		}
		return hit;
	}
	private String replaceAll(String in) {
		Matcher matcher = pattern.matcher(in);

		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Each distinct match text goes through the cache, so repeated occurrences of the same
			// email get the same substitute.
			String hit = in.substring(matcher.start(), matcher.end());
			// quoteReplacement stops a $ or \ in the generated value from being read as a group
			// reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(getReplacementFor(hit)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
