/*
 * Declares the JMX module under KEY with its resource bundle and a dependency on the core module.
 * Its static resources wrapper supplies the localized labels that the connection classes read for
 * parameter names and type names.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Module holding our JMX functions.
 * 
 * 
 */
@Module(key = ModuleJMX.KEY, bundle = ModuleJMX.BUNDLE, depends = {"com.obvelor.lisa.core.ModuleCore"})
public class ModuleJMX extends AbstractModule {
  private final static Log log = LogFactory.getLog(ModuleJMX.KEY);

  @NonNls
  public static final String KEY = "com.obvelor.lisa.stats.jmx.ModuleJMX";
  @NonNls
  public static final String KEY_PREFIX = KEY + "#";
  @NonNls
  static final String BUNDLE = "com.obvelor.lisa.resources.jmx";
  
  // Looked up by KEY; the connection classes read it in static initializers.
  public final static Resources.Wrapper resources = new Resources.Wrapper(KEY);

  public ModuleJMX() {
    super(KEY, BUNDLE);
  }

}
