package com.obvelor.lisa.messaging.providers;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Extends the discovery mechanism to other file extensions.
 *
 */
public interface AssetDiscovery {
  /**
   * Gets the file suffixes.
   *
   * @return all the valid suffixes for assets
   */
  public Set<String> getFileSuffixes();

  /**
   * Runs the discovery mechanism on the file, adding any assets it finds to
   * the asset context parameter passed in
   * 
   * @param ac The AssetContext to add the asset to
   * @param file The file to read the data from
   * 
   * @return true if any assets have been discovered
   * @throws LisaException If unable to construct the asset or discover its children
   * @throws IOException If unable to read from the file
   */
  public boolean runDiscovery(final AssetContext ac, final File file) throws LisaException, IOException;
}
