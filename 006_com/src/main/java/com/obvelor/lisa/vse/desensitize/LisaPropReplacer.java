package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

/**
 * This class will take a response (or request) and walk any defined text that matches the supplied regex pattern,
 * and then replace with an actual TestExec.parseInState text derived from the &lt;replacement&gt; value.
 * <br/>
 * <strong>Note: the element 'provider' points to this java class.</strong>
 * <pre>
 * &lt;pattern type="block" name="Email_1" provider="com.obvelor.lisa.vse.desensitize.LisaPropReplacer"&gt;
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
 */
public class LisaPropReplacer extends PatternedVolatileDesensitizer {

	/**
	 * One TestExec is built with an empty TestCase and shared by all calls, so each replacement is
	 * evaluated against that same state.
	 */
	private TestExec testExec = new TestExec(new TestCase(), "", null, 0, 0); // reused for every replacement

	/**
	 * Called only once per distinct hit, because getReplacementFor caches the result; the
	 * expression is not re-evaluated for repeats.
	 */
	@Override
	protected String newValue(String hit) {
		// the replacement text may hold a lisa.* function call, which is evaluated here
		return testExec.parseInState(getReplacementText());
	}
}
