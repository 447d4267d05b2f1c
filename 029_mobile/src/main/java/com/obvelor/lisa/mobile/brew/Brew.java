/*
 * Entry point for querying brew: one shared BrewImpl instance that gives its path, version,
 * formulas, availability and a cache reset.
 */
package com.obvelor.lisa.mobile.brew;

import com.obvelor.lisa.mobile.brew.impl.BrewImpl;
import com.obvelor.lisa.mobile.utils.version.Version;

public interface Brew extends BrewConstants
{
  public static final Brew INSTANCE = new BrewImpl();
  
  String getPath();
  Version getVersion();
  Formula getFormula(String name);
  boolean isAvailable();
  void refresh();
}
