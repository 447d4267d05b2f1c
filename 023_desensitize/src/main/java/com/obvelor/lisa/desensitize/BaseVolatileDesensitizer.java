/*
 * Gives concrete filters their shared parts: a name and replacement text read from XML, a walk
 * from a parameter list down to each parameter's value, and a per-instance cache that maps each
 * matched text to one replacement. Subclasses supply the string-level substitution and newValue.
 * They call getReplacementFor for each hit, which calls newValue only the first time that hit is
 * seen.
 */
package com.obvelor.lisa.desensitize;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class BaseVolatileDesensitizer implements
		VolatileDesensitizerStrategy {
	private static final Log log = LogFactory
			.getLog(BaseVolatileDesensitizer.class);

	private String name;
	private String replacement;
	/**
	 * Grows by one entry per distinct hit for the life of this object.
	 */
	private Map<String, String> realStringToDesensitizedString = new HashMap<String, String>();

	public void initialize(Element element) {
		name = XMLUtils.getAttributeOrChildText(element, "name");
		replacement = XMLUtils.findChildGetItsText(element, "replacement");
	}

	public String getName() {
		return name;
	}

	public String getReplacementText() {
		return replacement;
	}

	public boolean volatileSubstitution(ParameterList parameters) {
		boolean result = false;
		for (Parameter parameter : parameters) {
			// Uses |= rather than || so every parameter is still rewritten after the first change.
			result |= volatileSubstitution(parameter);
		}
		return result;
	}

	public boolean volatileSubstitution(Parameter parameter) {
		if (parameter != null) {
			String value = parameter.getValue();
			if (value != null) {
				String original = value;
				value = volatileSubstitution(value);
				// Only a changed value is written back and counted; null parameters and null
				// values report false.
				if (!original.equals(value)) {
					parameter.setValue(value);
					return true;
				}
			}
		}
		return false;
	}

	protected final String getReplacementFor(String hit) {
		String replacement = realStringToDesensitizedString.get(hit);
		if (replacement == null) {
			replacement = newValue(hit);
			realStringToDesensitizedString.put(hit, replacement);
		}
		return replacement;
	}

	protected abstract String newValue(String hit);
}
