/*
 * Declares the module's registration key and resource bundle. It also provides a shared resources
 * wrapper keyed by that key, through which other classes fetch localized messages such as usage
 * and prompt text.
 */
package com.obvelor.lisa.vse.byop;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

@Module (
        key = ModuleVseByop.KEY,
        bundle = ModuleVseByop.BUNDLE
)
public class ModuleVseByop extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.vse.byop.ModuleVseByop";
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.vsebyop";

    // Messages such as "main.usage" and "main.enterToEnd" are looked up through this wrapper.
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleVseByop() {
        super(KEY, BUNDLE);
    }
}
