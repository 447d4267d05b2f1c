/*
 * Registers, through the annotation, a JNDI provider for the single Fiorano initial context
 * factory, with its display texts looked up by keys in the module's resource bundle. Verifying the
 * environment loads that factory class through a reflection class spec, which also names the jar
 * and the directory it is expected in. The provider reports an empty URL format and a flat naming
 * tree.
 */
package com.obvelor.lisa.messaging.providers.fioranomq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.jndi.asset.AbstractJndiProvider;
import com.obvelor.lisa.test.LisaException;

/**
 * JNDI provider implementation for Fiorano.
 *
 */
@JndiProviderClass(
  jndiFactories    = {FioranoMqJndiProvider.JNDI_FACTORY},
  shortNameI18N    = "com.obvelor.lisa.messaging.providers.fiorano.ModuleFioranoMq#fioranomq.jndi.provider.shortname",
  nameI18N         = "com.obvelor.lisa.messaging.providers.fiorano.ModuleFioranoMq#fioranomq.jndi.provider.class",
  descriptionI18N  = "com.obvelor.lisa.messaging.providers.fiorano.ModuleFioranoMq#fioranomq.jndi.provider.desc",
  internal         = true
)
public class FioranoMqJndiProvider extends AbstractJndiProvider {
  @NonNls
  public static final String JNDI_FACTORY = "fiorano.jms.runtime.naming.FioranoInitialContextFactory";

  // Shared by every verification call; it pairs the factory class name with its jar and a
  // FIORANO_HOME-based path.
  public static final ReflectionClassSpec CLASS_SPEC_JNDIFACTORY = new ReflectionClassSpec(JNDI_FACTORY, "fmq-rtl.jar", "FIORANO_HOME/fmq/lib");

  /**
   * {@inheritDoc}
   */
  public String getUrlFormat(String jndiFactory) {
    // Same empty format whatever factory is passed.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  public void verifyEnvironment(String jndiFactory, ProgressCallback progress) throws LisaException {
    // The jndiFactory argument is not consulted, since only one factory is declared.
    CLASS_SPEC_JNDIFACTORY.loadClass();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isFlat() {
    return true;
  }
}
