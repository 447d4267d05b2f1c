package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.ScriptProperties;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to match incoming requests against a transaction request.
 *
 */
public class RequestMatcher {

	/**
	 * Shared logger for script failures; the match trace itself goes through VSE.debug and
	 * VSE.trace.
	 */
	private static final Log log = LogFactory.getLog(RequestMatcher.class.getName());
	
	/**
	 * Indicates if we allow a match on whitespace, or if we should trim it before matching.
	 *
	 */
	private static final boolean ALLOW_WHITESPACE = Environment.getProperty("lisa.vse.argument.match.allow.whitespace",
		"false").equalsIgnoreCase("true");

	// bindings
	@NonNls
    private static final String SOURCE_REQUEST = "sourceRequest";
	@NonNls
    private static final String INCOMING_REQUEST = "incomingRequest";
	@NonNls
    private static final String MATCHER = "defaultMatcher";

	/**
	 * These fields are overwritten by every call to matches(testExec, ...), so one instance must
	 * not serve two matches at once.
	 */
	private TestExec testExec;
	private Request sourceRequest;
	private Request incomingRequest;
	private MatchTolerance matchTolerance;
	
	/**
	 * Matches the incoming request against the source request, using the source request's
	 * match script first if it has one, and the match tolerance otherwise.
	 *
	 * @param testExec the test execution context
	 * @param sourceRequest the recorded request
	 * @param incomingRequest the request to match
	 * @param matchTolerance how strictly to match
	 * @return true if the requests match
	 */
	public boolean matches(TestExec testExec, Request sourceRequest, Request incomingRequest, MatchTolerance matchTolerance) {
		setTestExec(testExec);
		setSourceRequest(sourceRequest);
		setIncomingRequest(incomingRequest);
		setMatchTolerance(matchTolerance);
		// A disabled match script is treated like no script, so the tolerance decides alone.
		String script = sourceRequest.isDisableMatchScript() ? null : sourceRequest.getMatchScript();
		if (!StrUtil.isEmpty(script)) {
			TriState result = evaluateScript(script, sourceRequest.getMatchScriptLanguage());
			// Only a Boolean result from the script is final; NEITHER falls through to tolerance
			// matching.
			if (result != TriState.NEITHER) return result == TriState.TRUE;
		}
		return matches();
	}
	
	/**
	 * Indicates our three possible outcomes when running a script to see if a transaction
	 * matched an incoming request:
	 *
	 */
	private enum TriState {
		TRUE,
		FALSE,
		NEITHER;
	}
	
	/**
	 * Evaluates the specified script using the provided script language. If anything other than
	 * just a boolean is returned, this method will indicate that default matching isn't skipped
	 * by returning NEITHER.
	 *
	 * @param script
	 * @param scriptLanguage
	 * @return
	 */
	private TriState evaluateScript(String script, String scriptLanguage) {
		// The script sees both requests and this matcher under these names, and they are removed
		// again after it has run.
		testExec.setStateObject(SOURCE_REQUEST, sourceRequest);
		testExec.setStateObject(INCOMING_REQUEST, incomingRequest);
		testExec.setStateObject(MATCHER, this);
		// Properties in the script are resolved before it runs, so the engine receives the
		// expanded text.
		script = testExec.parseInState(script);
		TriState result = TriState.NEITHER;
		try {
			Object object = ScriptExecHandler.executeScript(scriptLanguage, testExec, script,
				ScriptProperties.TestExecPropsAndSystemProps);
			if (object instanceof Boolean) result = ((Boolean) object).booleanValue() ? TriState.TRUE : TriState.FALSE;
		} catch (Throwable th) {
			log.error("An exception occurred executing match script from request " + sourceRequest, th);
		}
		// Cleanup runs after the catch, so it also runs when the script throws; the bindings never
		// outlive one evaluation.
		testExec.removeState(SOURCE_REQUEST);
		testExec.removeState(INCOMING_REQUEST);
		testExec.removeState(MATCHER);
		return result;
	}
	/**
	 * Returns true if the incoming request matched the source request. 
	 */
	public boolean matches() {
		// A null tolerance makes this switch throw a NullPointerException; an unlisted value falls
		// back to exact matching.
		switch (matchTolerance) {
			case OPERATION:
				return isOperationNameMatch();
			case SIGNATURE:
				return isSignatureMatch();
			case EXACT:
				return isExactMatch();
		}
		return isExactMatch();
	}

	/**
	 * Returns true if the operation names are equal.
	 */
	private boolean isOperationNameMatch() {
		
		if (incomingRequest == null){
			VSE.debug(testExec,"Operation match failure", "incomingRequest is null");
			return false;
		}

		String op = sourceRequest.getOperation();
		
		// A source request without an operation never matches, not even an incoming request whose
		// operation is also null.
		if (op == null)	{
			VSE.debug(testExec, "Operation match failure", "sourceRequest.getOperation() is null" );
			return false;
		}
		
		if (VSE.isTraceEnabled()) {
			VSE.trace(testExec,"Comparing operation name", "source: '" + op +
					"', incoming: '" + incomingRequest.getOperation() + "'"); 
		}
		
		if (op.equals(incomingRequest.getOperation())){
			VSE.debug(testExec, "Operation match", "Operation names match");
			return true;
		}
		
		if (VSE.isDebugEnabled()) {
			VSE.debug(testExec,"Operation match failure", "source: '" + op +
					"', incoming: '" + incomingRequest.getOperation() + "'");	
		}
						 
		return false;
	}

	/**
	 * Returns true if the signatures are equal - ie. the arguments have the same names
	 * and compatible values.
	 */
	private boolean isSignatureMatch() {

		// Each tolerance builds on the one below: signature needs the operation, exact needs the
		// signature.
		if (!isOperationNameMatch())
			return false;

		ParameterList sourceArguments = sourceRequest.getArguments();
		ParameterList incomingArguments = incomingRequest.getArguments();

		if (!keysMatch(sourceArguments, incomingArguments) || !valuesAreCompatible(sourceArguments, incomingArguments)) {
			VSE.debug(testExec, "Signature match failure","Signatures don't match");
			return false;
		}

		VSE.debug(testExec,"Signature match", "Signatures match"); 
		return true;
	}

	/**
	 * Returns true if the names of the parameters match.
	 *
	 * @param sourceArguments
	 * @param incomingArguments
	 */
	private boolean keysMatch(ParameterList sourceArguments, ParameterList incomingArguments) {

		String[] sourceArray = sourceArguments.getKeyArray();
		String[] incomingArray = incomingArguments.getKeyArray();

		// A same-order check runs first so the usual case skips the sort.
		if (Arrays.equals(sourceArray, incomingArray)) {
			VSE.debug(testExec, "Parameter names match", "Parameter names match");
			return true;
		}else if(sourceArray.length == incomingArray.length) { // same names in a different order
			Arrays.sort(sourceArray);
			Arrays.sort(incomingArray);
			
			if(Arrays.equals(sourceArray, incomingArray)) {
				VSE.debug(testExec, "Parameter names match", "Parameter names match");
				return true;
			}
		}

		if (VSE.isDebugEnabled()) {
			VSE.debug(testExec, "Parameter name match failure", "Parameter names don't match");
			VSE.debug(testExec, "keysMatch", "sourceArray is " + Arrays.toString(sourceArray));
			VSE.debug(testExec, "keysMatch", "incomingArray is " + Arrays.toString(incomingArray));
		}

		return false;
	}

	/**
	 * Returns true if the argument values match by type, at the very least.  Argument values
	 * can be incompatible if they are date arguments but the incoming values don't match.
	 *
	 * @param sourceArguments
	 * @param incomingArguments
	 */
	private boolean valuesAreCompatible(ParameterList sourceArguments, ParameterList incomingArguments){

		// The lists are walked by position with a lookup by name as fallback, so reordered
		// arguments still pair up; keysMatch has already confirmed the same names and count.
		for (int i = 0; i < sourceArguments.size(); i++) {
			Parameter parameter = sourceArguments.get(i);
			Parameter incomingParameter = incomingArguments.get(i);

			if (!parameter.getKey().equals(incomingParameter.getKey())) {
				incomingParameter = incomingArguments.getParameter(parameter.getKey());
			}

			if (!parametersAreCompatible(parameter, incomingParameter)) {
				if (VSE.isDebugEnabled()) {
					VSE.debug(testExec,"Value compatibility failure", parameter.getKey() +" is incompatible");
				}

				return false;
			}
		}

		VSE.debug(testExec,"Values compatibility", "Values are compatible");
		return true;
	}

	private boolean parametersAreCompatible(Parameter sourceParameter, Parameter incomingParameter) {

		{
			if (VSE.isTraceEnabled()) {
				VSE.trace(testExec,"parametersAreCompatible", "sourceParameter: " + (sourceParameter == null ? "null" : sourceParameter.toString()));
				VSE.trace(testExec,"parametersAreCompatible", "incomingParameter: " + (incomingParameter == null ? "null" : incomingParameter.toString()));
			}
		}

		// A missing or empty incoming value is always compatible, so a request that leaves an
		// argument out still matches on signature.
		if (incomingParameter == null || StrUtil.isEmpty(incomingParameter.getValue())) {
			return true;
		}

		// Only date arguments are checked here: the incoming value must parse with the source
		// parameter's date format.
		if (VSEDateUtil.isDateParameter(sourceParameter)) {
			VSE.trace(testExec,"parametersAreCompatible", "Source parm has a date format");

			if (VSEDateUtil.parseDate(incomingParameter.getValue(), sourceParameter) == null) {
				VSE.warn(testExec,"Could not parse date", incomingParameter == null ? "null" : "'" + incomingParameter.getValue() + "'");
				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * Returns true if the values of the parameters match exactly.
	 */
	private boolean isExactMatch() {
		if (!isSignatureMatch())
			return false;

		// Exact matching compares the whitespace-free argument lists, not the lists used for the
		// signature check.
		ParameterList sourceArguments = sourceRequest.getArgumentsWithoutWhiteSpace();
		ParameterList incomingArguments = incomingRequest.getArgumentsWithoutWhiteSpace();

		for (int i = 0; i < sourceArguments.size(); i++) {
			Parameter parameter = sourceArguments.get(i);
			Parameter incomingParameter = incomingArguments.get(i);

			if (!parameter.getKey().equals(incomingParameter.getKey())) {
				incomingParameter = incomingArguments.getParameter(parameter.getKey());
			}

			// The operator stored on the source parameter decides the comparison, so "exact" may
			// mean a range, a regex or ANY.
			if (!argumentsMatch(incomingParameter.getValue(), parameter)) {
				if (VSE.isDebugEnabled()) {
					VSE.debug(testExec, "Exact match failure", incomingParameter.getKey() + " expected value " + parameter.getValue() + " but got " + incomingParameter.getValue());	
				}
				return false;
			}
		}

		VSE.debug(testExec, "Exact match", "Incoming matched source exactly");
		return true;
	}

	/**
	 * @param leftValue
	 *            parameter value on the incoming request
	 * @param parameter
	 *            the source parameter with the operator
	 * @return true if the arguments match
	 */
	private boolean argumentsMatch(String leftValue, Parameter parameter) {
		{
			if (VSE.isTraceEnabled()) {
				VSE.trace(testExec, "Arguments match - incoming value ", leftValue);
				VSE.trace(testExec, "Arguments match - source parameter", parameter == null ? "null" : "'" + parameter.toString() + "'");
			}
		}

		// If whitespace is allowed, the leftValue could be null.
		// In that case, adjust it to be empty.  If whitespace is not allowed, just trim leftValue.
		if (ALLOW_WHITESPACE) {
			leftValue = leftValue == null ? "" : leftValue;
		} else {
			leftValue = StringUtils.stripToEmpty(leftValue);
		}

		ArgumentType.Operator operator = parameter == null ? ArgumentType.Operator.EQUALS : ArgumentType.getType(parameter).getOperator();
		String rightValue = parameter == null ? "" : parameter.getValue() == null ? "" : parameter.getValue();

		// If whitespace is allowed, leave it, else trim it
		if (!ALLOW_WHITESPACE) {
			rightValue = StringUtils.stripToEmpty(rightValue);
		}

		// Stays 0 when neither comparison branch runs, so EQUALS then succeeds and NOT_EQUALS
		// fails.
		int comparisonValue = 0;

		// Resolve properties in the source value
		if (testExec != null) {
			// The source value may hold properties, so it is resolved after trimming and before
			// comparing.
			rightValue = testExec.parseInState(rightValue);
		}

		{
			if (VSE.isTraceEnabled()) {
				VSE.trace(testExec,"Arguments match - incoming value", "'" + leftValue + "'");
				VSE.trace(testExec,"Arguments match - source value", "'" + rightValue + "'");
			}
		}

		ArgumentType type = parameter == null ? new ArgumentType() : ArgumentType.getType(parameter);
		if (type.isNumeric()) {
			// two empty values count as a match
			if ("".equals(rightValue) && "".equals(leftValue))
					return true;
			   
			try 
			{
				 // BigDecimal.compareTo ignores scale, so "1.0" equals "1".
				 comparisonValue = new BigDecimal(leftValue).compareTo(new BigDecimal(rightValue));
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
			
		} else if (ArgumentType.usesComparables(operator)) {
			// A null array means the source is not a date, so the values are compared as text; a
			// date parameter with either side unparseable fails.
			Date[] dates = VSEDateUtil.getComparedDates(leftValue, parameter);

			// not a date parameter, so compare as strings
			if (dates == null) {
				if (type.isCaseSensitive()){
					comparisonValue = leftValue.compareTo(rightValue);	
				}else{
					comparisonValue = leftValue.compareToIgnoreCase(rightValue);
				}
			} else {
				if (dates[0] == null || dates[1] == null) {
					return false;
				}

				comparisonValue = dates[0].compareTo(dates[1]);
			}
		}

		if (VSE.isTraceEnabled()) {
			VSE.trace(testExec,"Arguments match - comparison value", String.valueOf(comparisonValue));
			VSE.trace(testExec, "Arguments match - operator", operator.displayString());
			VSE.trace(testExec, "Arguments match - case sensitive", type.isCaseSensitive() ? "true" : "false");
		}

		switch (operator) {
			case ANY:
				return true;
			case EQUALS:
				return comparisonValue == 0;
			case NOT_EQUALS:
				return comparisonValue != 0;
			case LESS_THAN:
				return comparisonValue < 0;
			case LESS_THAN_OR_EQUALS:
				return comparisonValue <= 0;
			case GREATER_THAN:
				return comparisonValue > 0;
			case GREATER_THAN_OR_EQUALS:
				return comparisonValue >= 0;
			case REGEX: {
				// The source value is the pattern and the incoming value is the input.
				boolean regexMatch = RegexUtil.isMatch(rightValue, leftValue);

				if (VSE.isTraceEnabled()) {
					VSE.trace(testExec,"Arguments match - regex match", String.valueOf(regexMatch));
					if (!regexMatch) {
						VSE.trace(testExec,"Arguments match - regex pattern", "'" + rightValue + "'");
						VSE.trace(testExec,"Arguments match - incoming value", "'" + leftValue + "'");
					}
				}

				return regexMatch;
			}
			case PROPERTY_EXPRESSION: {
				// Test our expression
				boolean propExValue = StrUtil.safeBooleanValue(rightValue, false);

				if (VSE.isTraceEnabled()) {
					VSE.trace(testExec,"Arguments match - property expression", "'" + propExValue + "' - " + propExValue);
				}

				return propExValue;
			}
			default:
				VSE.debug(testExec,"Arguments match failure", "Fell through operator switch statement");
				return false;
		}
	}

	private void setIncomingRequest(Request incomingRequest) {
		this.incomingRequest = incomingRequest;
	}

	private void setSourceRequest(Request sourceRequest) {
		this.sourceRequest = sourceRequest;
	}

	private void setTestExec(TestExec testExec) {
		this.testExec = testExec;
	}

	private void setMatchTolerance(MatchTolerance matchTolerance) {
		this.matchTolerance = matchTolerance;
	}
}
