package com.obvelor.lisa.core;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 * The core module: the engine's own texts and icons. Every other module depends on it.
 */
@Module(
        key = ModuleCore.KEY,
        bundle = ModuleCore.BUNDLE)
public class ModuleCore extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.core.ModuleCore";

    @NonNls
    public static final String KEY_PREFIX = KEY + "#";

    /**
     * This is the resource bundle base name, passed to the module annotation and to the superclass constructor.
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.core";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleCore() {
        super(KEY, BUNDLE);
    }

}
