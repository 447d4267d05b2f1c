/*
 * Matches against the whole buffer; DOTALL lets the leading and trailing wildcards span newlines,
 * so one onPageFinished line with a parenthesised id of digits and spaces anywhere in the log is
 * enough.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A predicate to determine if Cordova Webview is ready yet
 *  
 */
public class CordovaReadyPredicate extends PredicateImpl<StringBuffer>{
	
	private final static Pattern regex = Pattern.compile(".*CordovaWebViewClient\\([\\d ]+\\): onPageFinished.*", Pattern.MULTILINE | Pattern.DOTALL); 

	@Override
	public boolean test(StringBuffer logBuff) {
		Matcher match = regex.matcher(logBuff);
		boolean result = match.matches();
		return result;
	}
	
}
