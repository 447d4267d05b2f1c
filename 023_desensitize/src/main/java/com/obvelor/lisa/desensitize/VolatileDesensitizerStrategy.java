/*
 * Contract for named, XML-configured filters that rewrite text in a string, one parameter or a
 * parameter list; BaseVolatileDesensitizer supplies the parameter forms.
 */
package com.obvelor.lisa.desensitize;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

public interface VolatileDesensitizerStrategy {
	public void initialize(Element element);

	public String getName();

	public String getReplacementText();

	public boolean volatileSubstitution(ParameterList parameters);

	public boolean volatileSubstitution(Parameter parameter);

	public String volatileSubstitution(String text);
}
