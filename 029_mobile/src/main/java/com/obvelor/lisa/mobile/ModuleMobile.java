/*
 * Declares the mobile module: the annotation and the constructor give the framework the same key
 * and bundle, and a shared wrapper looks up messages under that key.
 */
package com.obvelor.lisa.mobile;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

@Module(key = ModuleMobile.KEY, bundle = ModuleMobile.BUNDLE)
public class ModuleMobile extends AbstractModule {

    @NonNls
    public static final String KEY = "com.obvelor.lisa.mobile.ModuleMobile";
    @NonNls
    public static final String KEY_PREFIX = KEY + '#';

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.mobile.resources.mobile";
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleMobile() {
        super(KEY, BUNDLE);
    }
}
