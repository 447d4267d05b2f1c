package com.obvelor.lisa.vse.observed.apm;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.regex.Pattern;

/**
 * Implementation of a data provider mapping strategy specific to LISA WebService
 * projects.  This will attempt to use the inbound operation as a basis for producing
 * data matches.
 * 
 */
public class WebServiceMappingStrategy extends APMMappingStrategy 
{
	
	
	public WebServiceMappingStrategy() {super();}
	
	/** Prefix put before the operation name. */
	@NonNls
	private static final String PREFIX = ".*WebServices\\|Server\\|.*\\|";
	/**
	 * Suffix text comes from the resource bundle, followed by a wildcard.
	 */
	private static final String SUFFIX = ModuleVSE.resources.get("autogen.vse.observed.apm.WebServiceMappingStrategy.str.1", new String[] {})+ ".*";

	@Override
	protected Pattern getPattern(Request request, TransientResponse response) 
	{
		// metric path is PREFIX, the request operation, then SUFFIX
		String property = null;
		// The operation name is inserted into the pattern as is, so any regex metacharacters in it
		// are interpreted as regex.
		property = request.getOperation();
		property = PREFIX + property + SUFFIX;
		
		Pattern pattern = null;
		// compiled patterns are cached per expression
		pattern = patternMap.get(property);
		// Compile only on a cache miss; the same operation name yields the same expression key.
		if (pattern == null) {
			pattern = Pattern.compile(property);
			patternMap.put(property, pattern);
		}
		return pattern;
	}
}
