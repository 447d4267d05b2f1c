package com.ca.lisa.core.ssl;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines the Module for SSL.
 */
@Module(key = ModuleSsl.KEY, bundle = ModuleSsl.BUNDLE, depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleSsl extends AbstractModule {

  private static final Log log = LogFactory.getLog(ModuleSsl.class);

  @NonNls
  public static final String KEY = "com.ca.lisa.core.ssl.ModuleSsl"; //$NON-NLS-1$

  @NonNls
  public static final String KEY_PREFIX = KEY + "#";

  @NonNls
  final static String BUNDLE = "com.obvelor.lisa.resources.ssl"; //$NON-NLS-1$

  /**
   * Resources Access
   */
  public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

  /**
   * Constructor. Matches to the bundle/resources defined with the {@code @Module}
   * annotation.
   */
  public ModuleSsl() {
    // This passes the same key and bundle as the @Module annotation, so the annotation and the
    // runtime registration agree.
    super(KEY, BUNDLE);
  }

}
