/*
 * Declares the IBM MQ module to the application framework with its key, message bundle and the
 * modules it depends on. It also exposes the resources wrapper through which IbmMqUtils looks up
 * its error texts.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key = ModuleIbmMq.KEY, bundle = ModuleIbmMq.BUNDLE, depends = {
    "com.obvelor.lisa.core.ModuleCore",
    "com.obvelor.lisa.asset.ModuleAsset",
    "com.obvelor.lisa.esb.ModuleESB"
})
public class ModuleIbmMq extends AbstractModule {
    private static final Log log = LogFactory.getLog(ModuleIbmMq.KEY);

    @NonNls
    public static final String KEY = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq";

    @NonNls
    public static final String KEY_PREFIX = KEY+'#';

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.ibmmq";

    // Built from KEY, so lookups such as those in IbmMqUtils resolve against this module.
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleIbmMq() {
        super(KEY, BUNDLE);
    }
}
