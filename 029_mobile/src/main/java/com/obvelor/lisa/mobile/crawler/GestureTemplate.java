/*
 * Binds a Verb to a parameter template whose '!'-delimited expressions are filled in from
 * GestureParameters, producing the gesture's parameter string. getParamsInternal splits the
 * template and hands each expression to eval. eval substitutes keywords such as xpath or
 * target.width and recursively applies arithmetic operators. isSupported runs the same evaluation
 * as a trial, and getCrawlerAction refuses to build an action whose parameters fail that trial. A
 * template with no '!' needs no parameters and accepts null.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.crawler.dialect.GestureDialectUtils;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Defines gesture templates to use when applying the corresponding operation
 * to a specific App context. Templates controlling the parameterization of
 * gestures
 */
public class GestureTemplate {

	private static Log logger = LogFactory.getLog(ActionContext.class);

	// keywords 
	public static final String XPATH_PARAM 				= "xpath";
	public static final String VALUE_PARAM 				= "value";
	public static final String X_PARAM 						= "x";
	public static final String Y_PARAM 						= "y";
	public static final String TARGET_X_PARAM 		= "target.x";
	public static final String TARGET_Y_PARAM 		= "target.y";
	public static final String TARGET_WIDTH_PARAM 	= "target.width";
	public static final String TARGET_HEIGHT_PARAM = "target.height";
	public static final String SLIDER_POSITION_PARAM = "slider.position";
	public static final String SCREEN_WIDTH_PARAM = "screen.width";
	public static final String SCREEN_HEIGHT_PARAM = "screen.height";

	// identifies a custom template
	private final String					name;
	private final Verb 					gestureVerb;
	private final String					actionTemplate;
	/**
	 * Both flags are substring tests on the whole template text; ActionContext uses requiresValue
	 * to decide whether an action needs a test data value.
	 */
	private final boolean				requiresXPath;
	private final boolean 				requiresValue;


	public GestureTemplate(Verb gestureVerb) { 

		this(gestureVerb, ""); 
	}

	public GestureTemplate(Verb gestureVerb, String template) { 

		this(gestureVerb, template, gestureVerb.name()); 
	}

	public GestureTemplate(Verb gestureVerb, String template, String name) { 

		this.name				= name;
		this.gestureVerb		= gestureVerb;
		this.actionTemplate		= template;
		this.requiresXPath	= template.contains(XPATH_PARAM);
		this.requiresValue	= template.contains(VALUE_PARAM);

		// A name differing from the verb's own name must not resolve to a verb through
		// GestureDialectUtils, otherwise IllegalArgumentException is thrown.
		if (!name.equals(gestureVerb.name()) 
				&& GestureDialectUtils.verbForName(name) != null) 
			throw new IllegalArgumentException("A template name must not match an existing verb: " + name);
	}


	public String getName() {

		return name;
	}


	public Verb getVerb() {

		return gestureVerb;
	}


	public String getTemplate() {

		return actionTemplate;
	}


	public boolean hasParams() {

		return (actionTemplate != null && actionTemplate.contains("!"));
	}


	public boolean requiresXPath() {

		return requiresXPath;
	}


	public boolean requiresValue() {

		return requiresValue;
	}


	/**
	 * Determines if the parameters are suitable for the gesture
	 */
	public boolean isSupported(GestureParameters parameters) {

		try {
			getParamsInternal(parameters);
		} catch (javax.jms.IllegalStateException | NullPointerException | NumberFormatException e) {
			return false;
		}

		return true;
	}


	public String getParams(GestureParameters parameters) {

		try {
			return getParamsInternal(parameters);
		} catch (javax.jms.IllegalStateException e) {
			// Only the null-expression failure is logged and turned into null here;
			// NullPointerException and NumberFormatException still propagate to the caller.
			logger.error(e.getMessage());
		}

		return null;
	}


	/**
	 * Returns the corresponding gesture params from the parameters.
	 */
	public String getParamsInternal(GestureParameters parameters) throws javax.jms.IllegalStateException {

		if (!hasParams()) return null;

		String params = actionTemplate;

		// split out the !-delimited parameter expressions
		String[] tokens = actionTemplate.split("!");
		params = tokens[0];

		for (int paramIndex = 1; paramIndex < tokens.length; paramIndex+=2) {

			String expr = tokens[paramIndex];
			String exprVal = eval(expr, parameters);

			if (exprVal == null) 
				throw new javax.jms.IllegalStateException("Failed to eval " + expr);

			params += exprVal;

			// accumulate outer param components if necessary
			if (paramIndex + 1 < tokens.length)
				params += tokens[paramIndex+1];
		}

		return params;
	}


	private String eval(String expr, GestureParameters parameters) {

		expr = expr.trim();

		// perform parameter substitutions
		switch (expr) {
			case XPATH_PARAM :
				return parameters.getBestXPath();
			case VALUE_PARAM :
				return parameters.getValue();
			case X_PARAM :
				return parameters.getXString();
			case Y_PARAM :
				return parameters.getYString();
				// extract x, y and width from the target's bounds (if valid)
			case TARGET_X_PARAM :
				return parameters.getTargetX();
			case TARGET_Y_PARAM :
				return parameters.getTargetY();
			case TARGET_WIDTH_PARAM :
				return parameters.getTargetWidth();
			case TARGET_HEIGHT_PARAM :
				return parameters.getTargetHeight();
			case SLIDER_POSITION_PARAM :
				return parameters.getSliderPosition();
				// extract screen dimensions
			case SCREEN_WIDTH_PARAM :
				return parameters.getScreenWidth();
			case SCREEN_HEIGHT_PARAM :
				return parameters.getScreenHeight();

			default :

				// ... perform mathematical operations
				char[] ops = new char[] { '+', '-', '/', '*' };

				// Operators are tried in the order + - / *, and the expression is split at the
				// first occurrence of the first operator found, with each side evaluated
				// recursively. For "target.x + target.width / 2" with x=10 and width=100, the
				// split at '+' leaves the right side to split at '/', giving 50 and then 60.
				for (char op : ops) {
					int opPos = expr.indexOf(op);

					if (opPos < 0) continue;

					// evaluate both sides of the expression
					String left  = expr.substring(0, opPos);
					String right = expr.substring(opPos + 1);
					double lval  = Double.parseDouble(eval(left, parameters));
					double rval  = Double.parseDouble(eval(right, parameters));
					double result = 0;

					switch (op) {
						case '+': result = lval + rval; break;
						case '-': result = lval - rval; break;
						case '/': result = lval / rval; break;
						case '*': result = lval * rval; break;
					}


					// Results below 1, including zero and negatives, keep four decimals in
					// Locale.ROOT; all other results are truncated, so 60.7 gives "60".
					if (result < 1) {
						return String.format(Locale.ROOT, "%.4f", result);
					} else
						return String.format("%d", (int)result);
				}

				// Text with neither a keyword nor an operator, such as a number literal, is
				// returned unchanged.
				return expr;
		}
	}


	private String bang(String expr) {

		return "!" + expr + "!";
	}


	public CrawlerAction getCrawlerAction(UIPage page, Element viewSource) {

		// Passes null parameters, which only templates without '!' expressions accept.
		return getCrawlerAction(page, viewSource, null);
	}


	public CrawlerAction getCrawlerAction(UIPage page, Element viewSource, 
			GestureParameters parameters) {

		// Throws IllegalArgumentException when the trial evaluation fails, so no action is created
		// with parameters the template cannot render.
		if (!isSupported(parameters)) 
			throw new IllegalArgumentException();

		return new CrawlerAction(this, page, viewSource, parameters);
	}


	/**
	 * @return String representation of the crawler's Action object
	 */
	@Override
	public String toString() {

		return getVerb() + " " + getTemplate();
	}
}
