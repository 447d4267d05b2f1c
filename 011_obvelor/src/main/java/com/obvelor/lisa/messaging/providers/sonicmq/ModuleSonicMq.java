/*
 * Declares the module, its resource bundle and the modules it depends on through @Module. It also
 * exposes a static resources wrapper keyed by KEY, which the asset classes use for status, error
 * and name messages.
 */
package com.obvelor.lisa.messaging.providers.sonicmq;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Module to access and use SonicMQ functionality.
 */
@Module(key = ModuleSonicMq.KEY,
        bundle = ModuleSonicMq.BUNDLE,
        depends = {
      "com.obvelor.lisa.core.ModuleCore", "com.obvelor.lisa.asset.ModuleAsset", "com.obvelor.lisa.esb.ModuleESB"
      })
public class ModuleSonicMq extends AbstractModule
{

  @SuppressWarnings("unused")
private static final Log log = LogFactory.getLog(ModuleSonicMq.class.getName());

  @NonNls
  public static final String KEY = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq";

  // Prefix for module-qualified resource keys, as in KEY_PREFIX + "asset.category.sonicmq" in the
  // asset annotation.
  @NonNls
  public static final String KEY_PREFIX = KEY + "#";

  @NonNls
  static final String BUNDLE = "com.obvelor.lisa.resources.sonicmq";
  /** Access to the resources */
  public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
 
  // Passes the same KEY and BUNDLE that the annotation declares.
  public ModuleSonicMq() {
    super(KEY, BUNDLE);
  }

}
