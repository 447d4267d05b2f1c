/*
 * Registers the L2W editor module under a fixed key and resource bundle, with no module
 * dependencies. The static resources wrapper, keyed by the same KEY, is where MarEditor and
 * NotYetImplemented look up their localized strings and icons.
 */
package com.ca.l2w;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * L2W editor
 */
@Module(key = ModuleL2W.KEY, bundle = ModuleL2W.BUNDLE, depends={})
public class ModuleL2W extends AbstractModule {

	private final static Log log = LogFactory.getLog(ModuleL2W.class);

    /** The key for Module */
    @NonNls
    public static final String KEY = "com.ca.l2w.ModuleL2W";
    
    /** The key prefix for Module */
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    
    /** The resource bundle */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.l2w";
    
    /** Resources for Module */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    // Passes the same key and bundle as the Module annotation.
    public ModuleL2W() {
        super(KEY, BUNDLE);
    }
}
