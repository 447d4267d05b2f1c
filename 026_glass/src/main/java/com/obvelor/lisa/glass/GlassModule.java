/*
 * Registers the glass module under its key and resource bundle. Every class in the package reads
 * its labels, tooltips and messages through the shared resources wrapper.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

@Module(
	    key       = GlassModule.KEY, 
	    bundle    = GlassModule.BUNDLE, 
	    depends   = {}
	) 
public class GlassModule extends AbstractModule {

	@NonNls public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

	@NonNls public static final String CLASS = "com.obvelor.lisa.glass.GlassModule";
	@NonNls public static final String KEY = "com.obvelor.lisa.glass.GlassModule";
	@NonNls public static final String KEY_PREFIX = KEY + "#";
	@NonNls static final String BUNDLE = "com.obvelor.lisa.glass.strings";
	
	// The wrapper looks up strings by the module key, and calls such as
	// get("email.required.field.missing", missing) fill in arguments.
	public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
	
	public GlassModule() {
		super(KEY, BUNDLE);
	}
	
}
