package com.obvelor.lisa.test;

import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.lisa.annotations.NonNls;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the scripts and expressions of a test (BeanShell by default). The properties of the
 * execution are visible to the script as variables whose names are the property keys made into
 * Java names (see {@link #mangleKey(StringBuilder, String)}); the execution itself is the
 * variable {@code testExec}.
 */
public final class ScriptExecHandler {

	private static final Log cat = LogFactory.getLog(ScriptExecHandler.class);

	@NonNls
	public static final String DEFAULT_LANGUAGE = "beanshell";
	@NonNls
	public static final String TEST_EXEC_VAR = "testExec";
	@NonNls
	public static final String ENGINE_KEY = "lisa.hidden.scriptEngine";

	private static volatile boolean hasChanged;

	private ScriptExecHandler() {
	}

	public static String getDefaultLanguage() {
		return DEFAULT_LANGUAGE;
	}

	/**
	 * Remembers whether the script being edited was changed.
	 */
	public static void setHasChanged(boolean changed) {
		hasChanged = changed;
	}

	public static boolean hasChanged() {
		return hasChanged;
	}

	/**
	 * Appends the key made into a Java identifier: every character that may not be part of one
	 * becomes '_', and a leading digit is preceded by '_'.
	 */
	public static void mangleKey(StringBuilder out, String key) {
		if (key == null || key.length() == 0) {
			out.append('_');
			return;
		}
		if (!Character.isJavaIdentifierStart(key.charAt(0)))
			out.append('_');
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			out.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
	}

	public static String mangleKey(String key) {
		StringBuilder sb = new StringBuilder();
		mangleKey(sb, key);
		return sb.toString();
	}

	private static Map<String, Object> variables(Map<?, ?> state, TestExec ts, boolean systemProps) {
		Map<String, Object> vars = new HashMap<String, Object>();
		if (systemProps) {
			for (String k : System.getProperties().stringPropertyNames())
				vars.put(mangleKey(k), System.getProperty(k));
		}
		if (state != null) {
			for (Map.Entry<?, ?> e : state.entrySet()) {
				if (e.getKey() == null || e.getValue() == null || TestExec.NULL_VALUE.equals(e.getValue()))
					continue;
				String k = e.getKey().toString();
				if (k.startsWith("lisa.hidden"))
					continue;
				vars.put(mangleKey(k), e.getValue());
			}
		}
		if (ts != null)
			vars.put(TEST_EXEC_VAR, ts);
		return vars;
	}

	private static Interpreter interpreter(TestExec ts) {
		if (ts != null) {
			Object o = ts.getStateObject(ENGINE_KEY);
			if (o instanceof Interpreter)
				return (Interpreter) o;
		}
		Interpreter i = new Interpreter();
		i.setClassLoader(Environment.getClassLoader());
		if (ts != null)
			ts.setStateValue(ENGINE_KEY, i, false);
		return i;
	}

	private static Object eval(Interpreter interp, String script, Map<String, Object> vars) throws EvalError {
		for (Map.Entry<String, Object> e : vars.entrySet()) {
			try {
				interp.set(e.getKey(), e.getValue());
			} catch (EvalError ee) {
				// a property whose name is no usable variable name (e.g. a keyword) is left out
				cat.debug("Property " + e.getKey() + " not passed to the script: " + ee.getMessage());
			}
		}
		return interp.eval(script);
	}

	/**
	 * Runs a BeanShell script with the properties of the execution.
	 *
	 * @return the value of the script
	 */
	public static Object executeScript(TestExec ts, String script) throws EvalError {
		Interpreter interp = interpreter(ts);
		synchronized (interp) {
			return eval(interp, script, variables(ts == null ? null : ts.getAllState(), ts, false));
		}
	}

	/**
	 * Runs a script in the language named (BeanShell, or any JSR-223 engine found by that name).
	 */
	public static Object executeScript(String language, TestExec ts, String script, ScriptProperties props)
			throws EvalError, ScriptException {
		boolean sys = props == ScriptProperties.TestExecPropsAndSystemProps;
		Map<String, Object> vars = variables(ts == null ? null : ts.getAllState(), ts, sys);
		if (language == null || DEFAULT_LANGUAGE.equalsIgnoreCase(language) || "bsh".equalsIgnoreCase(language)
				|| "java".equalsIgnoreCase(language)) {
			Interpreter interp = interpreter(ts);
			synchronized (interp) {
				return eval(interp, script, vars);
			}
		}
		ScriptEngine engine = new ScriptEngineManager(Environment.getClassLoader()).getEngineByName(language);
		if (engine == null)
			throw new ScriptException("No script engine for language " + language);
		Bindings b = engine.createBindings();
		b.putAll(vars);
		return engine.eval(script, b);
	}

	/**
	 * Evaluates an expression (as in a {{=expression}} reference) with the given properties.
	 *
	 * @return the value, or null when the expression fails
	 */
	public static Object execExpression(String script, Map<?, ?> state, TestExec ts) {
		try {
			Interpreter interp = new Interpreter();
			interp.setClassLoader(Environment.getClassLoader());
			return eval(interp, script, variables(state, ts, false));
		} catch (Throwable tw) {
			cat.warn("Expression '" + script + "' failed: " + tw.getMessage());
			if (ts != null)
				ts.raiseEvent(TestEvent.EVENT_WARNING, "Expression failed", script + "\n" + tw, false);
			return null;
		}
	}
}
