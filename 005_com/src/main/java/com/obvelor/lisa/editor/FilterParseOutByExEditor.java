package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor support of the parse-out-by-expression filters.
 */
public class FilterParseOutByExEditor {

	private static final Pattern PROP = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

	/**
	 * Adds to state the properties the filter's expression sets (its {{name}} pieces), with empty
	 * values.
	 */
	public static void getStateParameters(TestNodeInfo ni, ParameterList params, ParameterList state) {
		String expression = params == null ? null : params.getParameterValue(AssertDiffEngine.PARAM);
		if (expression == null)
			return;
		Matcher m = PROP.matcher(expression);
		while (m.find())
			if (state.getParameter(m.group(1)) == null)
				state.addParameter(new Parameter(m.group(1), ""));
	}
}
