package com.obvelor.lisa.vse.stateful.protocol;

/**
 * Interface for those classes which want to support adaptTo pattern.
 */
public interface Adaptable {
  /**
   * Adapt this object to the given type. The result may be <code>null</code>.
   */
  <T> T adaptTo(Class<T> type);
}
