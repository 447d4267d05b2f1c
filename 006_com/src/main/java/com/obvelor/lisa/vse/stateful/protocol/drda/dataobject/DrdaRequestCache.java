package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import java.util.ArrayList;
import java.util.List;

/**
 * Caching DRDA request to be reused
 */
public class DrdaRequestCache
{

  /**
   * Whether live or not
   */
  private Boolean _live = false;

  /**
   * Request cache
   */
  private List<Object> _cache = new ArrayList<Object>();

  /**
   * Time stamp
   */
  long _ts;

  /**
   * Get whether live
   *
   * @return Whether live
   */
  public Boolean getLive()
  {
    return _live;
  }

  /**
   * Set whether live
   *
   * @param live Boolean
   */
  public void setLive(Boolean live)
  {
    this._live = live;
  }

  /**
   * Get cache
   *
   * @return List<Object> cache
   */
  public List<Object> getCache()
  {
    return _cache;
  }

  /**
   * Set cache
   *
   * @param cache Object to add to cache
   */
  public void setCache(Object cache)
  {
    this._cache.add(cache);
  }

  /**
   * Remove all cache
   */
  public void removeCache()
  {
    this._cache.clear();
  }

  /**
   * Get cache size
   *
   * @return int cache size
   */
  public int getCacheSize()
  {
    return this._cache.size();
  }

  /**
   * Set time stamp
   */
  public void setTimeStamp()
  {
    this._ts = System.currentTimeMillis();
  }

  /**
   * Get time stamp
   *
   * @return long time stamp
   */
  public long getTimeStamp()
  {
    return this._ts;
  }

}
