package com.obvelor.lisa.kiosk;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * GUI Strings
 * @see ResourceBundle
 */
public class GUIStrings {
	
	/**
	 * Loaded lazily and reloaded after a locale change; access is not synchronized.
	 */
	private static ResourceBundle bundle = null;
	
	private static Locale currentLocale = Locale.getDefault();
	
	/**
	 * Boxed flag: auto-unboxed in the test below.
	 */
	private static Boolean localeChanged = Boolean.FALSE;
	
	/***
	 * Set the locale used for the GUI strings.
	 * @param locale the new locale
	 */
	public static void setCurrentLocale(Locale locale) {
		currentLocale = locale;
		// Forces the next lookup to load the bundle for the new locale instead of keeping the
		// cached one.
		localeChanged = Boolean.TRUE;
	}
	
	/**
	 * Get bundle object
	 * @return bundle
	 */
	private static ResourceBundle getResourceBundle() {
		// Reloads after a locale change or on first use; otherwise the cached bundle is reused.
		if (localeChanged || bundle == null) {
			bundle = ResourceBundle.getBundle("resources/lisabank-kiosk", currentLocale);
			localeChanged = Boolean.FALSE;
		}
		return bundle;
	}

	/**
	 * Get locale specified string value 
	 * @param name name
	 * @return locale string value
	 */
	public static String getString(String name) {
		// A missing key answers the key itself, as the program's Resources does.
		return getResourceBundle().containsKey(name) ? getResourceBundle().getString(name) : name;
	}
	
	/**
	 * Get locale specified error message if available to display
	 * @param errorMessage default error message from any exception 
	 * @return error message 
	 */
	public static String getErrorMessage(String errorMessage) {
		// Only messages starting with "Connection refused" get a localized text; all others are
		// returned unchanged. A null message throws.
		if (errorMessage.startsWith("Connection refused")) {
			return getResourceBundle().getString("ErrorMessage.Connection_Refused");
		}
		
		return errorMessage;
	}
}
