/*
 * Registers the access-control module with its key and resource bundle and declares that it
 * depends on the core module. Its static resources wrapper supplies localised text such as the
 * summaries built by Activity.toString.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Module(key=ModuleACL.KEY, bundle=ModuleACL.BUNDLE, depends="com.obvelor.lisa.core.ModuleCore")
public class ModuleACL extends AbstractModule {

  private static Logger log = LoggerFactory.getLogger(ModuleACL.class);

    @NonNls public static final String KEY = "com.obvelor.lisa.acl.ModuleACL";
    @NonNls public static final String KEY_PREFIX = KEY + "#";

    @NonNls static final String BUNDLE = "com.obvelor.lisa.resources.acl";

  /**
   * Created once when the class loads and shared by every caller, including Activity.
   */
  public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

  public ModuleACL() {
    super(KEY, BUNDLE);
  }
}
