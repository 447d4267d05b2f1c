package com.obvelor.lisa.core;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 * The module of the texts and icons of the older screens, steps and servers.
 */
@Module(
        key = ModuleLegacy.KEY,
        bundle = ModuleLegacy.BUNDLE,
        depends = ModuleCore.KEY)
public class ModuleLegacy extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.core.ModuleLegacy";

    @NonNls
    public static final String KEY_PREFIX = KEY + "#";

    /**
     * This is the resource bundle base name, passed to the module annotation and to the superclass constructor.
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.legacy";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleLegacy() {
        super(KEY, BUNDLE);
    }

}
