/*
 * Tests whether a gesture Parameter's key names the given Verb; null gestures never match.
 */
package com.obvelor.lisa.mobile.gestures;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.util.Parameter;

public class GestureUtils {
	
	public static boolean matchesVerb(Parameter gesture, Verb verb) {
		return (gesture != null && gesture.getKey().equals(verb.toString()));
	}

}
