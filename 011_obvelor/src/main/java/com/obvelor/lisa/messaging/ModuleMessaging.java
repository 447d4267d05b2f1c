package com.obvelor.lisa.messaging;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the messaging module for use with LISA. This module enables LISA to
 * send and receive messages via JMS and various other Messaging platforms.
 *
 */
@Module(
		key = ModuleMessaging.KEY, 
		bundle = ModuleMessaging.BUNDLE, 
		depends = { 
				"com.obvelor.lisa.core.ModuleCore", //$NON-NLS-1$ 
				"com.obvelor.lisa.asset.ModuleAsset", //$NON-NLS-1$
				"com.obvelor.lisa.esb.ModuleESB" //$NON-NLS-1$
		}
)
public class ModuleMessaging extends AbstractModule {
	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(ModuleMessaging.KEY);	
    /**
     * Module key
     */
	@NonNls public static final String KEY = "com.obvelor.lisa.messaging.ModuleMessaging"; //$NON-NLS-1$
    /**
     * Key prefix 
     */
	@NonNls public static final String KEY_PREFIX = KEY + "#"; //$NON-NLS-1$
    /**
     * Resource bundle
     */
	@NonNls final static String BUNDLE = "com.obvelor.lisa.resources.messaging"; //$NON-NLS-1$
    /**
     * Resources wrapper
     */
	public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

	/**
	 * The texts of names that are made automatically (step names, labels); same bundle.
	 */
	public static final Resources.Wrapper autoResources = resources;

	/**
	 * Create the module
	 */
	public ModuleMessaging() {
		// The key and bundle must match the @Module annotation, or resources resolve against the
		// wrong module.
		super(KEY, BUNDLE);
	}

}
