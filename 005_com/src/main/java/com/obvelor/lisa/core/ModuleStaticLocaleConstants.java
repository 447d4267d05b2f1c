package com.obvelor.lisa.core;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 * The module of the values that are the same in every language (such as the addresses of the
 * documentation).
 */
@Module(
        key = ModuleStaticLocaleConstants.KEY,
        bundle = ModuleStaticLocaleConstants.BUNDLE,
        depends = ModuleCore.KEY)
public class ModuleStaticLocaleConstants extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.core.ModuleStaticLocaleConstants";

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.staticlocaleconstants";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleStaticLocaleConstants() {
        super(KEY, BUNDLE);
    }
}
