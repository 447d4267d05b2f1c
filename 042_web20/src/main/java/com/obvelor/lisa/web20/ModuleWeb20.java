package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LISA module for Web 2.0 support.
 * 
 * 
 */
@Module(
    key = "com.obvelor.lisa.web20.ModuleWeb20", 
    bundle = "com.obvelor.lisa.resources.web20",
    depends="com.obvelor.lisa.core.ModuleCore"
  )
public class ModuleWeb20 extends AbstractModule {

    /**
     * The logger is looked up under the same string as KEY, so log output is grouped under the
     * module identifier.
     */
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.web20.ModuleWeb20");
    /**
     * Unique identifier for this module.
     */
    @NonNls
    public static final String KEY = "com.obvelor.lisa.web20.ModuleWeb20";
    /**
     * Unique prefix for resources retrieval.
     */
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    /**
     * Resource bundle where all strings for this Module can be found.
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.web20";
    /**
     * Convenience resources accessor.
     */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    /**
     * Creates the Web 2.0 module.
     */
    public ModuleWeb20() {
        // KEY and BUNDLE must match the key and bundle given in the Module annotation above, or
        // the registered module and its strings disagree.
        super(KEY, BUNDLE);
    }

}
