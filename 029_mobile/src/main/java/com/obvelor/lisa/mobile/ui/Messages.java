/*
 * Looks up localized strings in one shared resource bundle. A class-bound instance prefixes the
 * key with the class's simple name and falls back to its fully qualified name. A module-bound
 * instance prefixes it with the module name. Missing entries come back as marked text instead of
 * an exception, and format fills MessageFormat placeholders in the looked-up text.
 */
package com.obvelor.lisa.mobile.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.obvelor.lisa.mobile.resources.mobile"); //$NON-NLS-1$;
	private static final String BUNDLE_NAME = "com.obvelor.lisa.mobile.resources.mobile"; //$NON-NLS-1$;
	
	private final String forModule;
	private final Class<?> forClass;
	
	public static Messages forClass( Class<?> clazz ){
		return new Messages( clazz );
	}
	
	public static Messages forModule( String module){
		return new Messages( module );
	}
	
	private Messages( Class<?> clazz ){
		this.forClass = clazz;
		this.forModule = null;
	}
	
	private Messages( String module ) {
		this.forClass = null;
		this.forModule = module;
	}
	
	/**
	 * For a class com.x.Foo and key "title", tries "Foo.title" first and then "com.x.Foo.title".
	 */
	public String get( String key ){
		String fullKey = key;
		if ( forClass != null ){
			fullKey = forClass.getSimpleName() + "." + key;
			try {
				return RESOURCE_BUNDLE.getString(fullKey);
			} catch( MissingResourceException mre){
				fullKey = forClass.getName() + "." + key;
			}
		} else if ( forModule != null ){
			fullKey = forModule + "." + key;
		}
		return getString( fullKey );
	}	
	
	public String format( String key, Object ... params ){
		return MessageFormat.format(get(key), params);
	}
	
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields "!key!", so an absent translation is visible in the UI instead
			// of failing.
			return '!' + key + '!';
		}
	}
	
}
