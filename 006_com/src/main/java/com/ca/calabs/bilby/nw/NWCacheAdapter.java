/*
 * Wraps two sequences and their parameters as a hash key for cached results. The arrays are
 * compared by content, not identity, so equal inputs find the same entry.
 */
package com.ca.calabs.bilby.nw;

import java.util.Arrays;

/**
 * Adapter to act as the key for a cache of NW results.
 *
 */
class NWCacheAdapter
{
  /**
   * The arrays are kept as given, not copied, so changing one after the key is stored changes its
   * hash and equality.
   */
  private char[] seq1 = null;
  private char[] seq2 = null;
  private NWParams nwParameters = null;

  NWCacheAdapter(char[] seq1, char[] seq2, NWParams nwParameters)
  {
    this.seq1 = seq1;
    this.seq2 = seq2;
    this.nwParameters = nwParameters;
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    NWCacheAdapter that = (NWCacheAdapter) o;

    // NWParams defines no equals of its own, so keys match only when they hold the same parameter
    // instance or both hold null.
    if (nwParameters != null ? !nwParameters.equals(that.nwParameters)
        : that.nwParameters != null)
      return false;
    if (!Arrays.equals(seq1, that.seq1))
      return false;
    if (!Arrays.equals(seq2, that.seq2))
      return false;

    return true;
  }

  public int hashCode()
  {
    int result;
    result = (seq1 != null ? Arrays.hashCode(seq1) : 0);
    result = 31 * result + (seq2 != null ? Arrays.hashCode(seq2) : 0);
    result = 31 * result + (nwParameters != null ? nwParameters.hashCode() : 0);
    return result;
  }
}
