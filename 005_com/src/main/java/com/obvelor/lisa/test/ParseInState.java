package com.obvelor.lisa.test;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Resolves the property references in a text:
 * <ul>
 * <li>{@code {{key}}} becomes the value of the property (state, else system property);</li>
 * <li>{@code {{key=value}}} sets the property and becomes the value;</li>
 * <li>{@code {{=expression}}} becomes the value of the script expression;</li>
 * <li>{@code {{=key;/*original*&#47;}}} (a virtual service "magic string") becomes the property,
 * else the original.</li>
 * </ul>
 * References may be nested ({@code {{a_{{i}}}}}) and values may hold references, resolved up to
 * {@link TestExec#MAX_DEPTH} levels. An unknown key is left as it is, or removed when blanks are
 * wanted.
 */
public class ParseInState {

	private final TestExec owner;
	private final BiFunction<String, String, String> transformer;

	public ParseInState(TestExec owner) {
		this(owner, null);
	}

	/**
	 * @param transformer applied to (key, value) of each outermost reference before the value is put
	 *        in the text, for example to encode it; null for none
	 */
	public ParseInState(TestExec owner, BiFunction<String, String, String> transformer) {
		this.owner = owner;
		this.transformer = transformer;
	}

	public String parseInState(String sContent, Map<?, ?> state, TestExec ts, boolean shootBlanks,
			boolean warnIfNotSubstituted, int depth) {
		if (sContent == null || !TestExec.hasState(sContent))
			return sContent;
		StringBuilder sb = new StringBuilder(sContent);
		parseInState(sb, state, ts, shootBlanks, warnIfNotSubstituted, depth);
		return sb.toString();
	}

	public void parseInState(StringBuilder sb, Map<?, ?> state, TestExec ts, boolean shootBlanks,
			boolean warnIfNotSubstituted, int depth) {
		if (sb == null || depth > TestExec.MAX_DEPTH)
			return;
		int searchFrom = 0;
		while (searchFrom < sb.length()) {
			int start = sb.indexOf("{{", searchFrom);
			if (start < 0)
				return;
			// "{{{key}}" refers to key; the extra brace stays
			while (start + 2 < sb.length() && sb.charAt(start + 2) == '{' && !sb.substring(start + 2).startsWith("{{"))
				start++;
			int end = findClose(sb, start + 2);
			if (end < 0)
				return;
			String token = sb.substring(start + 2, end);
			if (TestExec.hasState(token)) {
				StringBuilder inner = new StringBuilder(token);
				parseInState(inner, state, ts, shootBlanks, warnIfNotSubstituted, depth + 1);
				token = inner.toString();
			}
			String value = resolve(token, state, ts, shootBlanks, warnIfNotSubstituted);
			if (value == null) {
				String kept = "{{" + token + "}}";
				sb.replace(start, end + 2, kept);
				searchFrom = start + kept.length();
				continue;
			}
			if (TestExec.hasState(value)) {
				StringBuilder v = new StringBuilder(value);
				parseInState(v, state, ts, shootBlanks, warnIfNotSubstituted, depth + 1);
				value = v.toString();
			}
			if (transformer != null && depth == 0)
				value = transformer.apply(token, value);
			sb.replace(start, end + 2, value);
			searchFrom = start + value.length();
		}
	}

	/**
	 * @return the index of the "}}" that closes a reference whose text starts at from, or -1
	 */
	private static int findClose(CharSequence s, int from) {
		int level = 0;
		int i = from;
		while (i < s.length() - 1) {
			char c = s.charAt(i);
			char n = s.charAt(i + 1);
			if (c == '{' && n == '{') {
				level++;
				i += 2;
			} else if (c == '}' && n == '}') {
				if (level == 0)
					return i;
				level--;
				i += 2;
			} else {
				i++;
			}
		}
		return -1;
	}

	/**
	 * @return the text that replaces the reference, or null to leave it as it is
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String resolve(String token, Map<?, ?> state, TestExec ts, boolean shootBlanks, boolean warn) {
		if (token.startsWith("=")) {
			if (TestExec.magicStringPropertyRefPattern.matcher(token).matches()) {
				String v = owner.doVSEProp(state, token);
				return v == null ? (shootBlanks ? "" : null) : v;
			}
			Object r = ScriptExecHandler.execExpression(token.substring(1), state, ts);
			if (r == null)
				return shootBlanks ? "" : null;
			return r.toString();
		}
		int eq = token.indexOf('=');
		if (eq > 0) {
			String key = token.substring(0, eq).trim();
			String value = token.substring(eq + 1);
			if (ts != null)
				ts.setStateValue(key, value);
			else if (state != null)
				((Map) state).put(key, value);
			return value;
		}
		Object v = owner.getStateObject(token, state);
		if (v == null) {
			if (warn && ts != null)
				ts.raiseEvent(TestEvent.EVENT_WARNING, token, "Property " + token + " is not set", false);
			return shootBlanks ? "" : null;
		}
		return v.toString();
	}
}
