/*
 * Declares the reporting module to the module framework: the annotation gives its key, its
 * resource bundle and a dependency on the core module, and the constructor hands the same KEY and
 * BUNDLE to AbstractModule.
 */
package com.obvelor.lisa.report;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(
        key = ModuleReporting.KEY,
        bundle = ModuleReporting.BUNDLE,
        depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleReporting
        extends AbstractModule {
    private static final Log log = LogFactory.getLog(ModuleReporting.KEY);

    public ModuleReporting() {
        super(KEY, BUNDLE);
    }

    @NonNls
    public static final String KEY = "com.obvelor.lisa.report.ModuleReporting";

    /**
     * Always KEY followed by "#", i.e. "com.obvelor.lisa.report.ModuleReporting#".
     */
    @NonNls
    public static final String KEY_PREFIX = "com.obvelor.lisa.report.ModuleReporting" + "#";

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.reporting";

    /**
     * Resource lookups for this module are keyed by KEY, not by the bundle name.
     */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
}
