/*
 * Declares the JNDI module, with its key, resource bundle name and dependencies on the core, asset
 * and ESB modules. The static block builds the logger and the resources wrapper from KEY, so both
 * exist before the constructor or any caller uses them.
 */
package com.obvelor.lisa.jndi;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains items for the JNDI module
 */

@Module(key = ModuleJndi.KEY, bundle = ModuleJndi.BUNDLE, depends = {"com.obvelor.lisa.core.ModuleCore", "com.obvelor.lisa.asset.ModuleAsset", "com.obvelor.lisa.esb.ModuleESB"})
public class ModuleJndi extends AbstractModule {
    private static final Log logger;
    @NonNls
    public static final String KEY = "com.obvelor.lisa.jndi.ModuleJndi";
    @NonNls
    public static final String KEY_PREFIX = "com.obvelor.lisa.jndi.ModuleJndi#";
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.jndimodule";
    // Shared message lookup that other JNDI classes use for their localized strings, keyed by the
    // module key.
    public static final Resources.Wrapper resources;

    /**
     * Constructor
     */
    public ModuleJndi() {
        // These literals are the same strings as KEY and BUNDLE.
        super("com.obvelor.lisa.jndi.ModuleJndi", "com.obvelor.lisa.resources.jndimodule");
    }

    static {
        logger = LogFactory.getLog(KEY);
        resources = new Resources.Wrapper(KEY);
    }

}
