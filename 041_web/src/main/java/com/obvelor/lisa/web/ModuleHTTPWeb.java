/*
 * Declares the HTTP web module, its key, its resource bundle and its dependency on the core module
 * through the annotation, and passes the same key and bundle to AbstractModule.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent of the HTTP Web module
 * 
 */
@Module(
    key = ModuleHTTPWeb.KEY
    , bundle = ModuleHTTPWeb.BUNDLE
    , depends = "com.obvelor.lisa.core.ModuleCore"
)
public class ModuleHTTPWeb extends AbstractModule {
    private static Logger log = LoggerFactory.getLogger(ModuleHTTPWeb.class);

    ///CLOVER:OFF
    public @NonNls static final String KEY = "com.obvelor.lisa.web.ModuleHTTPWeb";
    public @NonNls static final String KEY_PREFIX = "com.obvelor.lisa.web.ModuleHTTPWeb#";
    /**
     * Package-private; it is read both by the annotation and by the constructor.
     */
    @NonNls static final String BUNDLE = "com.obvelor.lisa.resources.httpweb";
    ///CLOVER:ON

    /**
     * get at strings
     */
    public final static Resources.Wrapper resources = new Resources.Wrapper(KEY);

    /**
     * CTOR
     */
    public ModuleHTTPWeb() {
        // Key and bundle match the annotation values, so both registrations refer to the same
        // module.
        super(KEY, BUNDLE);
    }
}
