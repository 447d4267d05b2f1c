/*
 * Describes a brew formula by its name and its parsed version.
 */
package com.obvelor.lisa.mobile.brew;

import com.obvelor.lisa.mobile.utils.version.Version;

public interface Formula extends BrewConstants
{
  String getName();
  Version getVersion();
}
