/*
 * Declares the pathfinder module, which depends on the core module, and fixes its key, its
 * resource bundle name and a shared resources wrapper that the other classes here use to look up
 * localized text.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key = ModulePathfinder.KEY, bundle = ModulePathfinder.BUNDLE, depends = "com.obvelor.lisa.core.ModuleCore" )
public class ModulePathfinder extends AbstractModule {

	private static final Log log = LogFactory.getLog(ModulePathfinder.class);
	@NonNls
	public static final String KEY = "com.obvelor.lisa.pathfinder.ModulePathfinder";

	@NonNls
	public static final String KEY_PREFIX = KEY + "#";

	@NonNls
	static final String BUNDLE = "com.obvelor.lisa.resources.pathfinder";
	public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

	public ModulePathfinder() {
		// Passes the same key and bundle that the @Module annotation names, so both describe one
		// module.
		super(KEY, BUNDLE);
	}
}
