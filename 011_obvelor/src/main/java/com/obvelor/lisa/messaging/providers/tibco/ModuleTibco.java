/*
 * Registers the TIBCO messaging module with the application: the @Module annotation gives its key,
 * resource bundle and the three modules it depends on, and the constructor passes the same key and
 * bundle to the base module.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(
key = ModuleTibco.KEY, 
bundle = ModuleTibco.BUNDLE, 
depends = {"com.obvelor.lisa.core.ModuleCore", "com.obvelor.lisa.asset.ModuleAsset", "com.obvelor.lisa.esb.ModuleESB"})
public class ModuleTibco extends AbstractModule {
    private static final Log log = LogFactory.getLog(ModuleTibco.class);

    @NonNls
    public static final String KEY = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco";

    // KEY followed by '#', the same prefix that the asset annotations in this package put before
    // their i18n keys.
    @NonNls
    public static final String KEY_PREFIX = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#";

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.tibco";
    // Shared by the other classes of this package to look up localized messages by key.
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleTibco() {
        super(KEY, BUNDLE);
    }
}
