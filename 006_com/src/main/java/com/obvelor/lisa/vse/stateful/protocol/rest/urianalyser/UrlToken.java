package com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.vse.Rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Url level token. A UrlToken is a type-specific element of a full URL. It can be a string
 * and a variety of specialized types. The type determines the comparison behaviour with
 * other UrlTokens.
 * See <A href="http://www.w3.org.Addressing/rfc1738.txt">http://www.w3.org/Addressing/rfc1738.txt</A>
 * and <A href="https://www.ietf.org/rfc/rfc2396.txt">https://www.ietf.org/rfc/rfc2396.txt</A>
 * and <A href="http://www.rfc-editor.org/rfc/rfc2045.txt">http://www.rfc-editor.org/rfc/rfc2045.txt</A>
 *
 * Supported token types are:
 * <ol>
 *    <li>STRING - the default type</li>
 *    <li>NUMBER - an integer number, determined by regex</li>
 *    <li>ID - an alphanumeric identifier, determined by the id regex taken from the rules</li>
 *    <li>GUID - a character string representing an hexadecimal number 32 characters long,
 *			   the string may be delimited by dashes or may have a '0x' prefix</li>
 *    <li>PARAM - a String that has been identified as a parameter name, string may be of arbitrary format but
 *			    contains '{' or '}' if the string is recognised as a parameter</li>
 * </ol>
 *
 *
 */
public class UrlToken {

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";
	
	private static final Logger _logger = LoggerFactory.getLogger(UrlToken.class);
	private String              _token;
	private int                 _changeCount            = 0;
	/**
	 * Shared by every token; a string token's change count is compared against this limit in
	 * hasChangedSignificantly.
	 */
	private static int          _maxChanges             = 1;								// switch to parameter when change count reaches this
	/**
	 * Static and shared by all tokens, so a call to setIdPattern changes how every token built
	 * afterwards is classified.
	 */
	private static Pattern      _compiledIdPattern      = null;
	private static String       _idPattern              = null;
	private static Pattern      _compiledNumberPattern  = null;
	private static Pattern      _compiledGuidPattern    = null;

	private enum TOKENTYPE {
		STRING, NUMBER, GUID, ID, PARAM
	};

	private TOKENTYPE                 _type             = TOKENTYPE.STRING;

	/**
	 * Url Parameter name/value pair
	 *
	 */
	public class URLParam {
		String _name;
		String _value;

		/**
		 * constructor - set the name and value to the initial values
		 * @param name
		 * @param value
		 */
		URLParam(String name, String value) {
			_name = name;
			_value = value;
		}

		/**
		 *@get name
		 * @return the name
		 */
		public String getName() {
			return _name;
		}

		/**
		 *@set name
		 * @param name the name to set
		 */
		public void setName(String name) {
			this._name = name;
		}

		/**
		 *@get value
		 * @return the value
		 */
		public String getValue() {
			return _value;
		}

		/**
		 *@set value
		 * @param value the value to set
		 */
		public void setValue(String value) {
			this._value = value;
		}
	}

	/**
	 * Stays null until getParamNames is first called; getParameterValues and getParameterValueList
	 * read the field directly and see null before that.
	 */
	private ArrayList<URLParam>       _paramNames       = null;						// maintained by checkifparam()
	private static String             _paramBaseName    = null;							// base name for generated parameters

	private static final String       _PARAMPREFIX      = "{";
	private static final String       _PARAMPOSTFIX     = "}";
	private static final String []    _ILLEGALPARAMCHRS = { _PARAMPREFIX, _PARAMPOSTFIX, "(", ")", "[",
			"]", " ", "\\", "/", "&", "?", "#", "%", "~", "@", ":" };
	private Pattern										_compiledParamPattern = null;

	static {
		resetConfig();
	}

	/**
	 * Constructor
	 * Determine token type by comparing the token in increasing complexity
	 *
	 * @param token
	 */
	public UrlToken(String token) {
		this._token = token;
		if (checkifParam())
			_type = TOKENTYPE.PARAM;
		else if (checkifGuid())
			_type = TOKENTYPE.GUID;
		else if (checkifId())
			_type = TOKENTYPE.ID;
		else if (checkifNumber())
			_type = TOKENTYPE.NUMBER;

	}

	/**
	 * Copy constructor
	 * @param token
	 */
	public UrlToken(UrlToken token) {
		_token = token._token;
		_type = token._type;
		if (_type == TOKENTYPE.PARAM) {
			_compiledParamPattern = token._compiledParamPattern;
			if (token._paramNames != null) {
				for (UrlToken.URLParam param : token._paramNames) {
					getParamNames().add(new URLParam(param.getName(), param.getValue()));
				}
			}
		}
	}

	/**
	 * get the param names
	 * @return 	parameter names in an arraylist
	 */
	public ArrayList<URLParam> getParamNames() {
		if (_paramNames == null)
			_paramNames = new ArrayList<URLParam>();
		return _paramNames;
	}

	/**
	 * get the token string
	 * @return 	token string
	 */
	public String getToken() {
		return _token;
	}

	/**
	 * reset token class values from Rules class
	 */
	public static void resetConfig() {
		try {
			_compiledNumberPattern = Pattern.compile("^([0-9])+$");
			_compiledGuidPattern = Pattern.compile("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)");
		} catch (PatternSyntaxException ex) {
			_logger.error("resetConfig: pattern compilation failed");
			// cannot count on Pattern being valid
		}
		setIdPattern(null);	// reset to default
		setParameterBaseName(null);
		// Passing 0 makes setMaxChanges read the limit from the rules.
		setMaxChanges(0);
	}

	/**
	 * Change the token to upper case
	 */
	public void toUpper() {
		this._token = this._token.trim().toUpperCase();
	}

	/*
	 * Check if token is a parameter
	 */
	private boolean checkifParam() {
		Matcher matcher;
		if (! (_token.contains(_PARAMPREFIX) || _token.contains(_PARAMPOSTFIX)))
			return false;

		if (!compileParamPattern())
			return false;
		// extract parameter names from compiled pattern
		matcher = _compiledParamPattern.matcher(_token);
		if (matcher.matches()) {
			for (int i = 1; i <= matcher.groupCount(); i++) {
				// Each capture group covers one {name} placeholder; stripping the braces turns
				// "{id}" into "id".
				String paramName = matcher.group(i).replace(_PARAMPREFIX, "").replace(_PARAMPOSTFIX, "");	// strip the param chars out
				getParamNames().add(new URLParam(paramName, ""));
			}
		}
		return true;
	}

	/*
	 * compile the parameter's reqular expression pattern, this is used for parsing a string
	 * together with the token's own parameter names to extract the parameter values
	 */
	private boolean compileParamPattern() {
		// Escapes URL delimiters that are regex metacharacters so that they match literally.
		String pattern = _token.replaceAll("([.\\-_~!$&'\\(\\)*+,;=:@%\\[\\]?^|])", "\\\\$1");		// make the delimiters safe
		pattern = pattern.replaceAll("\\{.*?\\}", "(.*?)");										// replace {param1} etc. with (.*?)
		try {
			_compiledParamPattern = Pattern.compile(pattern);
		} catch (PatternSyntaxException ex) {
			_logger.error("checkifParam: pattern compilation failed" + ex);
			_logger.error("checkifParam: token  : " + _token + " pattern: " + pattern);
			return false;
		}
		return true;
	}

	/*
	 * check if token is an ID
	 */
	private boolean checkifId() {
		return _compiledIdPattern.matcher(_token).matches();
	}

	/*
	 * check if token is a number
	 */
	private boolean checkifNumber() {
		return _compiledNumberPattern.matcher(_token).matches();
	}

	/**
	 * check if token is a GUID
	 *
	 * @return              true if token is a GUID
	 */
	public boolean checkifGuid() {
		try {
			String theToken = _token;
			if (theToken.startsWith("0x"))
				theToken = theToken.substring(2);
			String _hyphenatedToken;
			if (theToken.contains("-") && (theToken.length() == 36)) {	// assume a valid UUID
				UUID.fromString(theToken);
				return true;
			} else if (theToken.length() != 32) {
				return false;
			}
			// Example: 32 hex digits are split 8-4-4-4-12 and joined with dashes so that
			// UUID.fromString can validate them.
			_hyphenatedToken = _compiledGuidPattern.matcher(theToken).replaceAll("$1-$2-$3-$4-$5");
			UUID.fromString(_hyphenatedToken);					// validate
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * is this token a string?
	 * @return true if this is a string
	 */
	public boolean isString() {
		return _type == TOKENTYPE.STRING;
	}

	/**
	 * is this token an id
	 * @return true if this is an id
	 */
	public boolean isId() {
		return _type == TOKENTYPE.ID;
	}

	/**
	 * is this token a number
	 * @return true if this is a number
	 */
	public boolean isNumber() {
		return _type == TOKENTYPE.NUMBER;
	}

	/**
	 * is this token a guid
	 * @return true if this is a guid
	 */
	public boolean isGuid() {
		return _type == TOKENTYPE.GUID;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof UrlToken))
			return false;
		UrlToken t = (UrlToken) o;
		// Comparison ignores case; hashCode folds case the same way, so equal tokens share a hash code.
		return _token.equalsIgnoreCase(t._token);
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < _token.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(_token.charAt(i)));
		return h;
	}

	/**
	 * check if token matches another; a parameter token matches by its parameter pattern
	 * @param token
	 * @return true if the token matches the pattern or has the same value ignoring case
	 */
	public boolean matches(UrlToken token) {
		if (isParam()) {
			// The pattern is compiled on first use for a token that was turned into a parameter
			// without one.
			if (_compiledParamPattern == null && ! compileParamPattern())
				return false;
			Matcher matcher = _compiledParamPattern.matcher(token._token);
			if (matcher.matches())
				return true;
			return false;
		} else
			return equals(token);
	}

	/**
	 * validate the current state
	 * @return true if the token is valid
	 */
	public boolean validate() {
		if (_token.trim().length() == 0) {
			return false;
		}
		if (_token.contains(" ")) {
			return false;
		}
		if (_token.startsWith(_PARAMPREFIX) && _token.endsWith(_PARAMPOSTFIX) && (_token.length() == 2)) {		// parameter name must contain one or more characters
			return false;
		}
		if (_token.indexOf(_PARAMPREFIX) > _token.indexOf(_PARAMPOSTFIX)) {
			return false;
		}
		if (StringUtils.countOccurrences(_token, _PARAMPREFIX.charAt(0)) != StringUtils.countOccurrences(_token, _PARAMPOSTFIX.charAt(0))) {
			return false;
		}
		if (isParam() && (getParamNames() != null)) {
			for (int i = 0; i < _paramNames.size(); i++) {
				if (! validateParamName(_paramNames.get(i)._name))
					return false;
			}
		}
		return true;
	}

	/*
	 *  validate a parameter name for illegal characters
	 */
	private static boolean validateParamName(String name) {
		if ((name == null) || (name.length() == 0))
			return false;
		if (! Character.isLetter(name.charAt(0)))
			return false;
		for (int i = 0; i < _ILLEGALPARAMCHRS.length; i++) {
			if (name.contains(_ILLEGALPARAMCHRS[i]))
				return false;
		}
		return true;
	}

	/**
	 * is this token a parameter
	 *
	 * @return true if this is a parameter
	 */
	public boolean isParam() {
		return _type == TOKENTYPE.PARAM;
	}

	/**
	 * change the token value to a parameter name
	 * @param pn
	 */
	public String changeToParameter(int pn) {
		String paramName = _paramBaseName+pn;
		_token = _PARAMPREFIX + paramName + _PARAMPOSTFIX;
		_type = TOKENTYPE.PARAM;
		_paramNames = null;
		getParamNames().add(new URLParam(paramName, ""));
		return paramName;
	}

	/**
	 * return a hashmap containing the names as keys and values of the parameters extracted from a String
	 * eg where a UrlToken has been defined as param1,param2
	 * and processed args (12,42) will return param1: 12 param2: 42
	 *
	 * @return HashMap<String,String> with name/value pairs of parameters extracted from the r/req parameters via this templates RegEx parser
	 */
	public HashMap<String,String> getParameterValues() {
		if (_paramNames == null || _paramNames.size() == 0)
			return null;
		HashMap<String,String> params = new HashMap<String,String>();
		for (URLParam p : _paramNames) {
			params.put(p._name, p._value);
		}
		return params;
	}

	/**
	 * Get the list of parameter names and values
	 *
	 * @return list of parameter names
	 */
	public ArrayList<URLParam> getParameterValueList() {
		return _paramNames;
	}

	/**
	 *
	 * @param token
	 * @return true if the token is deemed to be significantly changed
	 */
	public boolean hasChangedSignificantly(UrlToken token) {
		boolean rc = false;

		// any change in a string token increments the change count, reaching the configurable limit is significant
		// if either token is not a string the change is considered significant
		if (isString() && token.isString()) {
			if (! _token.equals(token._token)) {
				_changeCount++;
				if (_changeCount >= _maxChanges) {
					rc = true;
				}
			}
		} else {
			rc =  true;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("UrlToken: current: \"" + _token + "\" type: " + _type + " new: \"" + token._token + "\" type: " + token._type);
			_logger.debug("          count: " + _changeCount + " significance: " + rc);
		}
		return rc;
	}

	@Override
	public String toString() {
		return _token;
	}

	/**
	 * Set the max number of changes before a Url token is reported as a parameter, 0 selects the rules default
	 *
	 * @param mxc                the maximum number of changes
	 */
	public static void setMaxChanges(int mxc) {
		_maxChanges = (mxc == 0) ? Rules.getRestRuleMaxChanges() : mxc;
	}

	/**
	 * get the maximum number of Url changes before a parameter is reported
	 *
	 * @return                  the max number of Url changes before a parameter is reported
	 */
	public static int getMaxChanges() {
		return _maxChanges;
	}

	/**
	 * compile the id pattern from rules and store in this class for further usage
	 * @return 	true if compiled successfully otherwise false - default rule is loaded as a fallback
	 */
	public static boolean setIdPattern(String pattern) {

		boolean rc = true;
		try {
			_idPattern = (pattern == null)  ? Rules.getRestRuleIdPattern(false) : pattern;
			_compiledIdPattern  = Pattern.compile(_idPattern);
		} catch (PatternSyntaxException ex) {
			_logger.error("setIdPattern: compilation of id pattern failed: " + pattern + " switching to default");
			rc = false;
		}
		if (! rc) {
			try {
				_idPattern = Rules.getRestRuleIdPattern(true);
				_compiledIdPattern  = Pattern.compile(_idPattern);
			} catch (PatternSyntaxException ex) {
				_logger.error("setIdPattern: compilation of default pattern failed: " + _idPattern);
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * return the regex pattern used for compiling and matching an Id
	 * @return 	the regex matching pattern for the Id
	 */
	public static String getIdPattern() {
		return _idPattern;
	}

	/**
	 * return the generated parameter pattern from a parameterized UrlToken
	 */
	public Pattern getParamPattern() {
		return _compiledParamPattern;
	}

	/**
	 * reset the change count
	 */
	public void reset() {
		_changeCount = 0;
	}

	/**
	 * @get changecount
	 * @return the _changecount
	 */
	public int getChangecount() {
		return _changeCount;
	}

	/**
	 * get the baseparametername
	 * @return 	the name of the default parameter
	 */
	public static String getParameterBaseName() {
		return _paramBaseName;
	}
	/**
	 * set a default parameter name for new parameters,
	 * the default number of the parameter is inserted as a number behind this name
	 * @param 	default name for parameter
	 * @return 	true if name is valid
	 */
	public static boolean setParameterBaseName(String name) {
		if (name == null) {
			String defaultName = Rules.getRestRuleParameterBaseName(false);
			if (validateParamName(defaultName))
				_paramBaseName = defaultName;
			else
				_paramBaseName = Rules.getRestRuleParameterBaseName(true);
		} else {
			if (! validateParamName(name))
				return false;
			_paramBaseName = name;
		}
		return true;
	}
}
