/*
 * Models a request of a stateful virtual service: an operation name, an argument list, an
 * attribute list, a body held by BodyCarrier, and match settings made of a tolerance plus an
 * optional script and its language. Matching an incoming request is handed to RequestMatcher.
 * isCombineableWith decides whether two stored requests can be treated as one by comparing
 * scripts, languages, tolerance, operation, argument keys and, for EXACT, whitespace-collapsed
 * argument values. Copies for nodes relax EXACT to SIGNATURE. The request can also write itself as
 * HTML, JSON or a debug string, and can push its arguments and attributes into a test execution's
 * state.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.google.common.base.CharMatcher;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.ScriptLanguageDescriptor;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.MagicStringGeneratorConstants;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Request extends BodyCarrier implements ServiceImageVisitable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Field names written by toJSONString(JsonGenerator, boolean).
	 */
	@NonNls
	private static final String JSON_ARGS = "arguments";
	@NonNls
	private static final String JSON_OPERATION = "operation";
	@NonNls
	private static final String JSON_MATCH_TOLERANCE = "matchTolerance";    // NOI18N
	@NonNls
	private static final String JSON_ID = "id";

	/**
	 * toString writes NULL when there is no body and BINARY_NOTNULL in place of a binary body that
	 * has bytes.
	 */
	@NonNls
	private static final String NULL = "<null>";     // NOI18N
	@NonNls
	private static final String BINARY_NOTNULL = "<cannot be displayed>";    // NOI18N

	/**
	 * Label fragments that toString joins in a fixed order; each one after ID starts with a comma,
	 * so the fields read as a list.
	 */
	@NonNls
	static final String BODY = ", body=";   // NOI18N
	@NonNls
	static final String IS_BINARY = ", binary=";       // NOI18N
	@NonNls
	static final String MATCH_TOLERANCE = ", matchTolerance=";// NOI18N
	@NonNls
	static final String METADATA = ", metaData=";  // NOI18N
	@NonNls
	static final String ATTRIBUTES = ", attributes="; // NOI18N
	@NonNls
	static final String ARGUMENTS = ", arguments=";   // NOI18N
	@NonNls
	static final String OPERATION = ", operation=\""; // NOI18N
	@NonNls
	static final String ID = "id=";  // NOI18N

	/**
	 * Attribute keys filled by setRawRequestAttributeFromCurrent: the Base64 form is written for
	 * every body, the string form only for text bodies.
	 */
	@NonNls
	public static final String RAW_REQUEST_ATTRIBUTE = "recorded_raw_request";
	@NonNls
	public static final String RAW_REQUEST_BINARY_ATTRIBUTE = "recorded_raw_request_bytes";

	/**
	 * getHTMLString appends this after the operation when a data set is attached.
	 */
	@NonNls
	public static final String IMAGE = "<img alt='DD'>";

	/**
	 * Localized label the HTML view shows when no operation is set; it is looked up once for each
	 * instance.
	 */
	private final String UNKNOWN_OP = ModuleVSE.resources.get("vse.ServiceImageEditor.unknown_op", new String[0]);

	private String operation = null;

	private PLCarrier arguments;
	/**
	 * Transient, so it can be null after deserialization; getArgumentsWithoutWhiteSpace rebuilds
	 * it when needed.
	 */
	private transient PLCarrier argumentsWithoutWhiteSpace;
	/**
	 * setMatchTolerance maps null to DEFAULT, so code that reads this field does not check for
	 * null.
	 */
	private MatchTolerance matchTolerance;
	private String matchScript;
	private boolean disableMatchScript;
	private String matchScriptLanguage;
	private PLCarrier attributes;
	private DataSet dataSet;
	private static Logger logger = LoggerFactory.getLogger(Request.class);

        /**
         * Builds a runtime request; createCopy uses the private constructor with false.
         */
        public Request()
	{
		this(true);
	}

        private Request(boolean forRuntime)
	{
		super(forRuntime);
		// Both argument carriers generate unique keys; the attributes carrier uses the
		// one-argument constructor.
		boolean generateUniqueKeys = true;
		this.arguments = new PLCarrier(forRuntime, generateUniqueKeys);
		this.argumentsWithoutWhiteSpace = new PLCarrier(forRuntime, generateUniqueKeys);
		this.matchTolerance = MatchTolerance.DEFAULT;
		this.matchScript = null;
		this.disableMatchScript = false;
		this.matchScriptLanguage = null;
		this.attributes = new PLCarrier(forRuntime);
	}

        public String getOperation()
	{
		return operation;
	}

        public void setOperation(String operation)
	{
		// A value that StrUtil.isEmpty treats as empty is stored as null, so getHTMLString shows
		// the unknown-operation label, and isCombineableWith sees two such requests as having the
		// same operation through Objects.equals.
		this.operation = StrUtil.isEmpty(operation) ? null : operation;
	}

        public ParameterList getArguments()
	{
		return arguments.getParameterList();
	}

        public void setArguments(ParameterList newArguments)
	{
		// Replaces the carrier's content but keeps the carrier, so the collapsed copy is rebuilt
		// only when getArgumentsWithoutWhiteSpace sees a different size.
		arguments.replaceContent(newArguments);
	}

	/**
	 * Takes the key/value pairs of a recorded request as the arguments.
	 */
	public void setArguments(Map<String, Object> newArguments)
	{
		// Puts the map into a fresh list, then goes through the ParameterList setter so the
		// carrier's replaceContent is applied as usual.
		ParameterList pl = new ParameterList();
		pl.addAll(newArguments);
		setArguments(pl);
	}
        
    /**
     * Returns null when there are no arguments. Staleness is judged by size alone, so a new list
     * with the same number of parameters keeps the existing collapsed copy.
     */
    public ParameterList getArgumentsWithoutWhiteSpace() {
		ParameterList argumentsPL = getArguments();
		if (argumentsPL != null) {
			// Rebuild the whitespace-collapsed copy when it is missing or out of step with the arguments
			if (argumentsWithoutWhiteSpace == null || argumentsWithoutWhiteSpace.getParameterList() == null
					|| argumentsWithoutWhiteSpace.getParameterList().size() != argumentsPL.size()) {
				setArgumentsWithoutWhiteSpace();
			}
			return argumentsWithoutWhiteSpace.getParameterList();
		}
		return null;
	}
        
	/**
	 * Builds a fresh carrier each time, cloning every argument so the originals keep their
	 * whitespace. For example "  a \n\t b " becomes "a b". A parameter with a null value keeps
	 * a null value in the copy.
	 */
	private void setArgumentsWithoutWhiteSpace() {
		ParameterList argumentsPL = getArguments();
		if (argumentsPL != null) {
			argumentsWithoutWhiteSpace = new PLCarrier(arguments.isRuntime(), true);
			ParameterList argumentsWithoutWhiteSpacePL = argumentsWithoutWhiteSpace.getParameterList();
			for (Parameter p : argumentsPL) {
				Parameter parameterClone = (Parameter) p.clone();
				String s = p.getValue();
				// Trim removes the outer whitespace first, then each inner run of breaking
				// whitespace becomes one space; non-breaking spaces are not breaking whitespace
				// and are kept.
				parameterClone.setValue(s == null ? null : CharMatcher.BREAKING_WHITESPACE.collapseFrom(s.trim(), ' '));
				argumentsWithoutWhiteSpacePL.addParameter(parameterClone);
			}
			argumentsWithoutWhiteSpace.replaceContent(argumentsWithoutWhiteSpacePL);
		}
	}

        public MatchTolerance getMatchTolerance()
	{
		return matchTolerance;
	}

        public void setMatchTolerance(MatchTolerance matchTolerance)
	{
		this.matchTolerance = matchTolerance == null ? MatchTolerance.DEFAULT : matchTolerance;
	}

        public String getMatchScript()
	{
		return matchScript;
	}

        public void setMatchScript(String script)
	{
		// An empty script is stored as null, so isCombineableWith treats "no script" the same way
		// whether it was set or not.
		matchScript = StrUtil.isEmpty(script) ? null : script;
	}

        public String getMatchScriptLanguage()
	{
		return matchScriptLanguage;
	}

        public void setMatchScriptLanguage(String matchScriptLanguage)
	{
		if (matchScriptLanguage == null)
		{
			this.matchScriptLanguage = null;
			return;
		}
		
		// An unknown language is only logged; the name is still stored.
		if (ScriptLanguageDescriptor.forLanguageName(matchScriptLanguage) == null)
			logger.error("Unknown JSR-223 scripting language '{} - ensure requisite jars are in the classpath!", matchScriptLanguage);
		
		// Interning gives one shared String instance for each language name.
		this.matchScriptLanguage = matchScriptLanguage.intern();
	}

        public boolean isDisableMatchScript()
	{
		return disableMatchScript;
	}

        public void setDisableMatchScript(boolean disableMatchScript)
	{
		this.disableMatchScript = disableMatchScript;
	}

        public ParameterList getAttributes()
	{
		return attributes.getParameterList();
	}

        public void setAttributes(ParameterList newAttributes)
	{
		attributes.replaceContent(newAttributes);
	}

        public void setRawRequestAttributeFromCurrent()
	{
		// Set raw request attribute from the current body
		getAttributes().removeParameter(RAW_REQUEST_ATTRIBUTE);

		// Base64 makes arbitrary body bytes fit in a string attribute.
		String bodyBinary = Base64.encodeBytes(getBodyAsByteArray());
		getAttributes().setParameterValue(RAW_REQUEST_BINARY_ATTRIBUTE, bodyBinary);

		if (!isBinary())
		{
			// Text bodies are also stored as a string
			getAttributes().setParameterValue(RAW_REQUEST_ATTRIBUTE, getBodyAsString());
		}
	}

        @Override
	public void prepareForStorage()
	{
		// Prepares both carriers before the body state held by the superclass.
		arguments.prepareForStorage();
		attributes.prepareForStorage();
		super.prepareForStorage();
	}

        public boolean matches(TestExec testExec, Request theOther)
	{
		// Uses this request's own tolerance.
		return matches(testExec, theOther, matchTolerance);
	}

        public boolean matches(TestExec testExec,Request incomingRequest, MatchTolerance matchTolerance) {
        // A new RequestMatcher is made for every call; this request is the stored side and
        // incomingRequest the other side.
        return new RequestMatcher().matches(testExec, this, incomingRequest, matchTolerance);
    }
        
	/**
	 * Example with no scripts or languages: both SIGNATURE, both operation "get", keys [b,a] and
	 * [a,b]. isSameOrMoreGeneral is checked, the operations are equal, the sorted keys are equal,
	 * and the result is true. With EXACT, the values are also compared after whitespace collapse,
	 * so "x  y" and "x y" count as equal.
	 */
	boolean isCombineableWith(Request theOther)
	{
		String ours = getMatchScript();
		String theirs = theOther.getMatchScript();

		// If one 'matching script' exists, but not both then they're not combineable
		if (StrUtil.isEmpty(ours) != StrUtil.isEmpty(theirs))
			return false;

		String ourLang = getMatchScriptLanguage();
		String theirLang = theOther.getMatchScriptLanguage();

		// If one 'matching language' exists, but not both then they're not combineable
		if (StrUtil.isEmpty(ourLang) != StrUtil.isEmpty(theirLang))
			return false;

		// If there are explicit languages defined and they're not the same then they're not combineable
		if (StrUtil.isNotEmpty(ourLang) && !ourLang.equals(theirLang))
			return false;
		if (StrUtil.isNotEmpty(theirLang) && !theirLang.equals(ourLang))
			return false;

		// With no scripts on either side, the tolerance decides; when scripts are present, only
		// script text equality counts.
		if (StrUtil.isEmpty(ours))
		{
			// If no 'matching script' then we need to look at the MatchTolerance as a literal
			MatchTolerance mt = getMatchTolerance();
			if (!mt.isSameOrMoreGeneral(theOther.getMatchTolerance()))
				return false;

			// MatchTolerances must have the same operation
			if (!Objects.equals(getOperation(), theOther.getOperation()))
				return false;

			// If this is anything other than OPERATION then the sig's (at least) must match
			if (mt != MatchTolerance.OPERATION)
			{
				if (!keySetsMatch(getArguments(), theOther.getArguments()))
					return false;

				// If exact then all values must be the same
				if (mt == MatchTolerance.EXACT)
					return valueSetsMatch(getArgumentsWithoutWhiteSpace(), theOther.getArgumentsWithoutWhiteSpace());
			}

			// Matches according to MatchTolerance
			return true;
		}

		// If they have the same script then it's combineable
		return ours.equals(theirs);
	}

	// True if the 2 ParameterLists have the same keys
	private static boolean keySetsMatch(ParameterList args1, ParameterList args2)
	{
		// Duplicate keys count toward the length, and sorting makes key order irrelevant, so [b,a]
		// and [a,b] both become [a,b].
		String[] keys1 = args1.getKeyArray();
		String[] keys2 = args2.getKeyArray();

		if (keys1.length != keys2.length)
			return false;

		// Need to sort the arrays first
		Arrays.sort(keys1);
		Arrays.sort(keys2);

		return Arrays.equals(keys1, keys2);
	}

	// True if the 2 ParameterLists have the same argument types and value strings for each key of the first
	private static boolean valueSetsMatch(ParameterList args1, ParameterList args2)
	{
		// Only the first list's keys are walked; in isCombineableWith, keySetsMatch has already
		// made the two key sets equal.
		String keys[] = args1.getKeyArray();

		// Need to sort the array
		Arrays.sort(keys);

		for (String key : keys)
		{
			Parameter arg1 = args1.getParameter(key);
			Parameter arg2 = args2.getParameter(key);

			// The argument types must be equal before the values are compared.
			if (!ArgumentType.getType(arg1).equals(ArgumentType.getType(arg2)))
				return false;

			if (!Objects.equals(arg1.getValue(), arg2.getValue()))
				return false;
		}

		return true;
	}

	public Request createCopyForNode()
	{
		Request request = createCopy();
		// A node copy relaxes EXACT to SIGNATURE; every other tolerance is kept as is.
		request.matchTolerance = matchTolerance == MatchTolerance.EXACT ? MatchTolerance.SIGNATURE : matchTolerance;
		return request;
	}

	Request createCopy()
	{
		// The copy uses non-runtime carriers filled through replaceContent; copyFrom then takes
		// over the state it handles, and dataSet is not set on the copy.
		Request request = new Request(false);
		request.operation = operation;
		request.arguments.replaceContent(arguments.getParameterList());
		request.matchTolerance = matchTolerance;
		request.matchScript = matchScript;
		request.matchScriptLanguage = matchScriptLanguage;
		request.disableMatchScript = disableMatchScript;
		request.attributes.replaceContent(attributes.getParameterList());
		request.copyFrom(this);

		return request;
	}

	public void update(TestExec testExec)
	{
		for (Parameter argument : getArguments())
		{
			// Arguments are named with the flag true and attributes with false; a key that is
			// already in the state is overwritten, and attributes are written last.
			String key = MagicStringGeneratorConstants.toLISAPropertyName(argument.getKey(), true);
			testExec.setStateValue(key, argument.getValue());
		}

		for (Parameter attribute : getAttributes())
		{
			String key = MagicStringGeneratorConstants.toLISAPropertyName(attribute.getKey(), false);
			testExec.setStateValue(key, attribute.getValue());
		}
	}

	@NonNls
	public String getHTMLString(boolean forNode)
	{
		StringBuilder builder = new StringBuilder("<html><body><b><u>{}");
		// Callers replace the "{}" with an id or timestamp, or remove it.
		builder.append(operation == null ? "<i>&lt;" + UNKNOWN_OP + "&gt;</i>" : XMLUtils.encodeString(operation)).append("</u></b>");

		if (getDataSet() != null)
			builder.append(IMAGE);

		for (Parameter argument : getArguments())
		{
			ArgumentType type = (ArgumentType) argument.getType();
			String name = argument.getKey();
			String value = argument.getValue();

			// For node display, magic strings and date fields are obscured
			if (forNode && type != null && (type.isMagicString() || type.getDatePattern() != null))
			{
				value = "{{...}}";
			}

			// Empty values are shown as the escaped text <null>; names are escaped as well.
			value = StrUtil.isEmpty(value) ? "&lt;null&gt;" : XMLUtils.encodeString(value);
			builder.append("<br>").append(XMLUtils.encodeString(name)).append(": ").append(value);
		}

		return builder.append("</body></html>").toString();
	}

	public String toJSONString(boolean includeMT)
	{
		// Wraps the fields in one JSON object, for example
		// {"id":..,"matchTolerance":"EXACT","operation":..,"arguments":{..}} when includeMT is
		// true.
		StringWriter writer = new StringWriter();
		JsonFactory factory = new JsonFactory();

		try
		{
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			toJSONString(generator, includeMT);
			generator.writeEndObject();
			generator.close();
		}
		catch (IOException ignore)
		{
			// Writing to a StringWriter should never produce an IOException
		}

		return writer.toString();
	}

	/**
	 * Writes fields only into an object that is already open, so a caller can embed the request in
	 * larger JSON; arguments become one nested object of key to value strings.
	 */
	void toJSONString(JsonGenerator generator, boolean includeMT) throws IOException
	{
		generator.writeNumberField(JSON_ID, getId());
		if (includeMT)
			generator.writeStringField(JSON_MATCH_TOLERANCE, matchTolerance.name());
		generator.writeStringField(JSON_OPERATION, operation);

		generator.writeObjectFieldStart(JSON_ARGS);
		for (Parameter argument : getArguments())
		{
			generator.writeStringField(argument.getKey(), argument.getValue());
		}
		generator.writeEndObject();
	}

	@Override
	public long getMemoryUsed()
	{
		// The tolerance reference, the flag and the language name are counted as fixed estimates
		// of 8, 1 and 32 bytes.
		return super.getMemoryUsed() +
				getMemoryUsed(operation) +
				arguments.getMemoryUsed() +
				attributes.getMemoryUsed() +
				getMemoryUsed(matchScript) +
				// matchTolerance
				8L +
				// disableMatchScript
				1L +
				// matchScriptLanguage
				32L;
	}

	@Override
	public String toString()
	{
		// A binary body is never turned into a string; 512 extra characters of capacity leave room
		// for the labels around a text body.
		String bodyAsString = isBinary() ? null : getBodyAsString();

		StringBuilder buffer = new StringBuilder(bodyAsString == null ? 256 : bodyAsString.length() + 512);
		buffer.append("Request {")
				.append(ID).append(this.getId())
				.append(OPERATION).append(operation).append('"')
				.append(ARGUMENTS).append(getArguments())
				.append(ATTRIBUTES).append(getAttributes())
				.append(METADATA).append(getMetaData())
				.append(MATCH_TOLERANCE).append(this.matchTolerance)
				.append(IS_BINARY).append(this.isBinary())
				.append(BODY);

		if (isBinary())
		{
			buffer.append("(binary)");
			setToStringByteCount(buffer);
			// A binary body shows the NULL marker only when it has no bytes, otherwise the
			// placeholder.
			buffer.append(" ").append(getBodyAsByteArray() == null ? NULL : BINARY_NOTNULL);
		}
		else
		{
			buffer.append("(non-binary)");
			setToStringByteCount(buffer);
			buffer.append(" ").append(bodyAsString == null ? NULL : bodyAsString);
		}

		return buffer.append("}").toString();
	}

	@Override
	public String getPropertyText()
	{
		// The property text is the same as the debug string.
		return toString();
	}
	
	@Override
	public void accept(SIVisitor v)
	{
		v.onVisit(this);
	}

	/**
	 * Returns the buffer so calls can be chained; a null body is shown as [0 bytes].
	 */
	private StringBuilder setToStringByteCount(StringBuilder buffer)
	{
		byte[] bodyBytes = getBodyAsByteArray();

		return buffer.append("[").append(bodyBytes == null ? 0 : bodyBytes.length).append(" bytes]");
	}

	public void setDataSet(DataSet dataSet)
	{
		// Here the data set only adds the IMAGE marker in getHTMLString.
		this.dataSet = dataSet;
	}

	public DataSet getDataSet()
	{
		return dataSet;
	}
}
