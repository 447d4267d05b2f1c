/*
 * Defines the module that owns the resources ModuleUtils uses for its warnings; KEY and BUNDLE
 * feed both the @Module annotation and the superclass constructor.
 */
package com.obvelor.lisa.app.module;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Module concrete class
 * @see com.obvelor.lisa.app.AbstractModule 
 * @see com.obvelor.lisa.app.Module 
 */
@Module(key= ModuleModule.KEY, bundle = ModuleModule.BUNDLE)
public class ModuleModule extends AbstractModule {
    @SuppressWarnings({"UnusedParameters"})
    private static final Log log = LogFactory.getLog(ModuleModule.class);

    @NonNls
    public static final String KEY = "com.obvelor.lisa.app.module.ModuleModule";
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.app.resources.module";
    /**
     * Built from KEY; ModuleUtils calls get on it with a message key and an argument array.
     */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleModule()
    {
        super(KEY, BUNDLE);
    }
}
