/*
 * Replaces every hit with the configured replacement text passed through TestExec.parseInState,
 * computed once per distinct hit.
 */
package com.obvelor.lisa.desensitize;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

public class LisaPropReplacer extends PatternedVolatileDesensitizer {
	private TestExec testExec = new TestExec(new TestCase(), "", null, 0, 0);

	protected String newValue(String hit) {
		return testExec.parseInState(getReplacementText());
	}
}
