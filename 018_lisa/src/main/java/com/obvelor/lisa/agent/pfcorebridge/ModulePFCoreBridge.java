/*
 * Declares the module whose resource bundle supplies the agent steps' and payload editors'
 * localized text. The annotation names its key, bundle and the core module it depends on, and the
 * static resources wrapper looks up strings under that key.
 */
package com.obvelor.lisa.agent.pfcorebridge;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key = ModulePFCoreBridge.KEY, bundle = "com.obvelor.lisa.resources.pfcorebridge", depends = "com.obvelor.lisa.core.ModuleCore")
public class ModulePFCoreBridge extends AbstractModule {

	private static final Log log = LogFactory.getLog(ModulePFCoreBridge.class);

	@NonNls
	public static final String KEY = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge";
	
    @NonNls	
	public static final String KEY_PREFIX = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#";
	@NonNls
	static final String BUNDLE = "com.obvelor.lisa.resources.pfcorebridge";
	public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

	public ModulePFCoreBridge() {
		// Passes the same key and bundle name that the @Module annotation declares.
		super(KEY, BUNDLE);
	}

}
