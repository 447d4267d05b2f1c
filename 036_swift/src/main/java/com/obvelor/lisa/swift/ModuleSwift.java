package com.obvelor.lisa.swift;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 * LISA Module for SWIFT validation
 * 
 * This is the LISA Module class just needs to extend the AbstractModule and auto mate the name/key/bundle.
 * 
 **/

@Module(key = ModuleSwift.KEY, bundle = ModuleSwift.BUNDLE)
public class ModuleSwift extends AbstractModule {

	@NonNls 
	public static final String KEY = "com.obvelor.lisa.swift.ModuleSwift"; //$NON-NLS-1$
	@NonNls 
	public static final String KEY_PREFIX = KEY + "#"; //$NON-NLS-1$
	@NonNls 
 	static final String BUNDLE = "com.obvelor.lisa.resources.swift"; //$NON-NLS-1$
	
	/**
	 * Resource lookups go through this wrapper, keyed by KEY, so message keys used elsewhere
	 * resolve against this module's bundle.
	 */
	public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
	
	public ModuleSwift() { 
		super(KEY, BUNDLE);
	}
}
