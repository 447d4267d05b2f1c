package com.obvelor.lisa.internal.api.annotations.processors;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.ExtensionInfoPersister;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.LisaPersister;

/**
 * Base class for use in the extensibility annotation processors. This just
 * brings in the association with the ExtensionInfoPersister.
 */
public abstract class LisaExtensionProcessor extends LisaPersistingProcessor {
  /**
   * Ties every extension processor to ExtensionInfoPersister, the type passed to
   * LisaPersister.getPersister.
   */
  @Override
  protected Class<? extends LisaPersister> getPersisterType() {
    return ExtensionInfoPersister.class;
  }
}
