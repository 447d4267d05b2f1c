package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Parses values out of the response by an expression: pieces of text that are found in order in
 * the response (what lies between them is skipped), and property references ({{key}}) among them
 * that take the text found between the pieces around them. The expression is kept as
 * {@link AssertDiffEngine} keeps its pieces.
 */
public class FilterParseOutByExpression extends FilterBaseImpl {
	private static final Log cat = LogFactory.getLog(FilterParseOutByExpression.class);
	private static final Pattern PROP = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

	private String[] expression = new String[0];

	public String getTypeName() {
		return getClass().getSimpleName();
	}

	public void setExpression(String[] expression) {
		this.expression = expression == null ? new String[0] : expression;
	}

	public String[] getExpression() {
		return expression;
	}

	public ParameterList getParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(AssertDiffEngine.PARAM_DESC, AssertDiffEngine.PARAM, AssertDiffEngine.getParamsStr(expression), String.class));
		return pl;
	}

	public static String[] readParamsStr(String re) {
		return AssertDiffEngine.getParamsArray(re);
	}

	public static void writeXML(PrintWriter ps, String re) {
		AssertDiffEngine.writeSubXML(ps, re);
	}

	public void initialize(Element e) throws TestDefException {
		expression = AssertDiffEngine.getParamsArray(e);
	}

	protected void writeSubXML(PrintWriter ps) {
		writeXML(ps, AssertDiffEngine.getParamsStr(expression));
	}

	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	public boolean subPostFilter(TestExec ts) throws TestRunException {
		Object value = getValueToFilter(ts);
		if (value == null)
			return false;
		String text = StrUtil.normalizeNewLines(value.toString());
		int pos = 0;
		String pending = null;
		for (String piece : expression) {
			if (StrUtil.isEmpty(piece))
				continue;
			Matcher m = PROP.matcher(piece);
			int last = 0;
			while (true) {
				boolean found = m.find();
				String literal = piece.substring(last, found ? m.start() : piece.length());
				if (literal.length() > 0) {
					literal = StrUtil.normalizeNewLines(ts.parseInState(literal));
					int at = text.indexOf(literal, pos);
					if (at < 0) {
						cat.info("Expression piece not found in the response: " + literal);
						return false;
					}
					if (pending != null)
						ts.setStateValue(pending, text.substring(pos, at));
					pending = null;
					pos = at + literal.length();
				}
				if (!found)
					break;
				if (pending != null)
					ts.setStateValue(pending, "");
				pending = m.group(1);
				last = m.end();
			}
		}
		if (pending != null)
			ts.setStateValue(pending, text.substring(pos));
		return false;
	}
}
