package com.obvelor.lisa.esb;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The module class for the ESB stuff.
 * 
 */
@Module(key = "com.obvelor.lisa.esb.ModuleESB", bundle = "com.obvelor.lisa.resources.esb", depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleESB extends AbstractModule {

    /**
     * Logger declared for this module; the code shown does not use it.
     */
    private static final Log log = LogFactory.getLog(ModuleESB.class);

    /**
     * The current module key
     */
    @NonNls
    public static final String KEY = "com.obvelor.lisa.esb.ModuleESB";

    /**
     * The prefix for action keys in this module
     */
    @NonNls
    public static final String KEY_PREFIX = KEY + '#';

    /**
     * The associated resource bundle for this module
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.esb";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleESB() {
        super(KEY, BUNDLE);
    }

}
