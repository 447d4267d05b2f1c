/*
 * Declares the JCAPS module to the module framework, using one key and resource bundle and
 * depending on the core, asset and ESB modules. KEY_PREFIX builds the full message keys used in
 * JcapsJndiProvider's annotation, and resources wraps lookups made under KEY.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key="com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps",
        bundle="com.obvelor.lisa.resources.jcaps",
        depends= {"com.obvelor.lisa.core.ModuleCore", "com.obvelor.lisa.asset.ModuleAsset", "com.obvelor.lisa.esb.ModuleESB"})
public class ModuleJcaps
        extends AbstractModule {

    private static final Log       log = LogFactory.getLog("com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps");

    @NonNls
    public static final String KEY = "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps";
    // For example, KEY_PREFIX + "jcaps.jndi.provider.shortname" gives
    // "com.obvelor.lisa.messaging.providers.jcaps.ModuleJcaps#jcaps.jndi.provider.shortname".
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.jcaps";

    public ModuleJcaps() {
        // Passes the same key and bundle strings that appear in the @Module annotation.
        super(KEY, BUNDLE);
    }

    // Static, so the wrapper is created once, when the class is initialised.
    public static final Resources.Wrapper resources = new Resources.Wrapper(ModuleJcaps.KEY);
}
