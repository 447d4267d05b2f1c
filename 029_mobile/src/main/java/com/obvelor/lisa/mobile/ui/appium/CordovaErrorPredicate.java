/*
 * Reports true when the Cordova web view timeout error text appears anywhere in the accumulated
 * log.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

public class CordovaErrorPredicate extends PredicateImpl<StringBuffer> {
	public CordovaErrorPredicate(){
		
	}
	
	public boolean test(StringBuffer logBuff) {
		boolean result = false;
		if ( logBuff.indexOf("CordovaWebView: TIMEOUT ERROR") >= 0 ){
			result = true;
		}
		return result;
	}

}
