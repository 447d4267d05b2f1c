/*
 * Declares the J2EE/EJB module: the annotation registers it under KEY with the j2ee resource
 * bundle and a dependency on the core module, and the constructor passes the same key and bundle
 * to AbstractModule.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EJB module
 */
@Module(key = ModuleJ2EE.KEY, bundle = ModuleJ2EE.BUNDLE, depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleJ2EE extends AbstractModule {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ejb.ModuleJ2EE");
    @NonNls
    public static final String KEY = "com.obvelor.lisa.ejb.ModuleJ2EE";
    /**
     * KEY followed by "#".
     */
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    @NonNls
    final static String BUNDLE = "com.obvelor.lisa.resources.j2ee";
    /** public convenience helper */
    public final static Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleJ2EE() {
        super(KEY, BUNDLE);
    }
}
