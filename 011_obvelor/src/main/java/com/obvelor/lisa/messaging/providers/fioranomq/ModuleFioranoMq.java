/*
 * Declares the module under KEY with the fioranomq bundle, depending on the core, asset and ESB
 * modules. Annotation keys elsewhere take the KEY_PREFIX form, "KEY#name".
 */
package com.obvelor.lisa.messaging.providers.fioranomq;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fiorano module
 *
 */
@Module(
  key            = ModuleFioranoMq.KEY,
  bundle         = ModuleFioranoMq.BUNDLE,
  depends        = { "com.obvelor.lisa.core.ModuleCore", "com.obvelor.lisa.asset.ModuleAsset" , "com.obvelor.lisa.esb.ModuleESB"}
)
public class ModuleFioranoMq extends AbstractModule {
  // Named by KEY, not by class.
  private static final Log log = LogFactory.getLog(ModuleFioranoMq.KEY);
  
  @NonNls
  public static final String KEY               = "com.obvelor.lisa.messaging.providers.fiorano.ModuleFioranoMq";
  @NonNls
  public static final String KEY_PREFIX        = KEY + "#";
  @NonNls
  static final           String BUNDLE       = "com.obvelor.lisa.resources.fioranomq";
  public static final Resources.Wrapper resources  = new Resources.Wrapper(KEY);

  public ModuleFioranoMq() {
    // Passes the same KEY and BUNDLE as the annotation, so both agree.
    super(KEY, BUNDLE);
  }
}
