/*
 * Registers the cloud module under its key and resource bundle and declares that it depends on the
 * core module. The static resources wrapper is shared by other classes in the package, such as
 * DCMMessages and ServiceMeshCloudSupport, to look up localized strings by key.
 */
package com.obvelor.lisa.cloud;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key = ModuleCloud.KEY, bundle = ModuleCloud.BUNDLE, depends = { "com.obvelor.lisa.core.ModuleCore" })
public class ModuleCloud extends AbstractModule {
    private static final Log log = LogFactory.getLog(ModuleCloud.KEY);

    @NonNls
    public static final String KEY = "com.obvelor.lisa.cloud.ModuleCloud";
    @NonNls
    public static final String KEY_PREFIX = KEY + '#';
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.cloud";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleCloud() {
        super(KEY, BUNDLE);
    }

}
