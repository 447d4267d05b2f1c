package com.obvelor.util.module;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 * The module of the utility library's texts and icons (com.obvelor.util).
 */
@Module(
        key = ModuleITKOUtils.KEY,
        bundle = ModuleITKOUtils.BUNDLE,
        depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleITKOUtils extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.util.module.ModuleITKOUtils";

    @NonNls
    public static final String KEY_PREFIX = KEY + "#";

    /**
     * This is the resource bundle base name, passed to the module annotation and to the superclass constructor.
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.util.resources.itkoutils";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleITKOUtils() {
        super(KEY, BUNDLE);
    }

}
