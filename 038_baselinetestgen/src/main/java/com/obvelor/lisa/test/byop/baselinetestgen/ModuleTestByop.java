/*
 * Registers the module under KEY with the testbyop resource bundle and exposes a shared
 * Resources.Wrapper, which LoadRRPairsFromZip uses to look up its localized error messages by key.
 */
package com.obvelor.lisa.test.byop.baselinetestgen;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

@Module(key = ModuleTestByop.KEY, bundle = ModuleTestByop.BUNDLE)
public class ModuleTestByop extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.test.byop.ModuleTestByop";

    @NonNls
    public static final String KEY_PREFIX = KEY + "#";

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.testbyop";
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleTestByop() {
        super(KEY, BUNDLE);
    }
}
