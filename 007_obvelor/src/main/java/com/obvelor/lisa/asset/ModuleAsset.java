package com.obvelor.lisa.asset;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 * The asset framework's module: texts and icons of assets, payloads, operations and specs.
 */
@Module(
        key = ModuleAsset.KEY,
        bundle = ModuleAsset.BUNDLE,
        depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleAsset extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.asset.ModuleAsset";

    @NonNls
    public static final String KEY_PREFIX = KEY + "#";

    /**
     * This is the resource bundle base name, passed to the module annotation and to the superclass constructor.
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.asset";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    /**
     * The texts of names that are made automatically (step names, labels); same bundle.
     */
    public static final Resources.Wrapper autoResources = resources;

    public ModuleAsset() {
        super(KEY, BUNDLE);
    }

}
