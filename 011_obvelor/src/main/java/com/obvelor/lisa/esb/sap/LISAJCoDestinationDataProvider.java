/*
 * Holds JCo destination properties in a static map keyed by destination name, and serves them to
 * JCo as its destination data provider. addDestination registers the provider with JCo once before
 * storing. Keys or property sets that are empty are logged and dropped. Every access to the map
 * and to the registration flag goes through the same lock object. Events are not supported, so JCo
 * is not told when an entry is added or removed.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LISAJCoDestinationDataProvider
  implements DestinationDataProvider
{
  @NonNls public static final String copyrightNotice =
    "Copyright 2013 CA, Inc.  All rights reserved";

  public static final String LISA_SAP_JCO_DEST = "lisa.sap.jco.dest.";

  protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.sap.LISAJCoDestinationDataProvider");
  private static HashMap<String, Properties> destinations = new HashMap<>();

  private static boolean added = false;
  private static volatile Object syncInstance = new Object();
  private static LISAJCoDestinationDataProvider registeredProvider;

  public Properties getDestinationProperties(String key)
  {
    if (StrUtil.isEmpty(key)) {
      log.warn("An empty destination key was passed in for the SAP connection.");
    }
    // Reads the map under the lock used by writers; an unknown or empty key returns null.
    synchronized (syncInstance)
    {
      return destinations.get(key);
    }
  }

  /**
   * Registration runs even when the entry is then rejected. An existing key is overwritten by the
   * new properties.
   */
  public static void addDestination(String key, Properties props)
  {
    registerInstance();
    boolean add = true;
    if (StrUtil.isEmpty(key)) {
      add = false;
      log.warn("An empty destination key was passed in for adding the SAP connection.");
    }
    if ((props == null) || (props.size() == 0))
    {
      add = false;
      log.warn("An empty or null destination properties object was passed in for adding the SAP connection.");
    }
    synchronized (syncInstance)
    {
      if (add)
        destinations.put(key, props);
    }
  }

  public static boolean contains(String key)
  {
    synchronized (syncInstance)
    {
      return destinations.containsKey(key);
    }
  }

  /**
   * The added flag makes repeated calls register only one provider instance with JCo.
   */
  public static void registerInstance()
  {
    synchronized (syncInstance)
    {
      if (!added)
      {
        registeredProvider = new LISAJCoDestinationDataProvider();
        Environment.registerDestinationDataProvider(registeredProvider);
        added = true;
      }
    }
  }

  /**
   * Unregisters the same instance that was registered and clears the flag, so a later
   * registerInstance registers a new instance. The stored destinations are kept.
   */
  public static void unregisterInscance()
  {
    synchronized (syncInstance)
    {
      if (added)
      {
        Environment.unregisterDestinationDataProvider(registeredProvider);
        added = false;
      }
    }
  }

  /**
   * Returning false tells JCo not to expect change notifications. Because of this, the listener
   * setter below ignores the listener it receives.
   */
  public boolean supportsEvents()
  {
    return false;
  }

  public void setDestinationDataEventListener(DestinationDataEventListener destinationDataEventListener)
  {
  }

  /**
   * Removes only the map entry. The provider stays registered.
   */
  public static void removeDestination(String destinationKey)
  {
    synchronized (syncInstance)
    {
      destinations.remove(destinationKey);
    }
  }
}
