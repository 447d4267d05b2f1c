package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DiscoveryClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a static registry of setting providers by key, shared by every instance, and copies it to
 * and from remote agents.
 */
public class SettingsConsole {
  private static Map settings = new HashMap();
  private AgentConsole m_mainConsole;

  public interface ISettingsProvider {
    /** Gets the current value represented by this provider
     * @return String
     */
    public String getValue();
    /** Sets the value represented by this provider
     * @param value The new value.
     */
    public void setValue(String value);
    /** Clears the value of this provider. */
    public void clear();
  }
  
  /**
   * Constructor
   * @param mainConsole The host console. 
   */
  public SettingsConsole(AgentConsole mainConsole) {
    m_mainConsole = mainConsole;
  }
  
  /** Gets the map of settings.
   * @return returns the settings map.
   */
  public static Map getSettings() {
    return settings;
  }
  
  /** Copies values from an agent into the settings console.
   * @param info The info block representing the remote agent.
   */
  public void getValues(IAgentInfo info) {
    DiscoveryClient dc = AgentClient.getInstance().getDiscoveryClient();
    
    try {
      Map props = dc.getAgentProperties(info);
      
      Iterator i = props.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry)i.next();
        
        String key = (String)e.getKey();
        String value = (String)e.getValue();

        // special behavior for transaction stuff
        if ("TRANSACTION_WEIGHT".equals(key)) {
          int val = Integer.parseInt(value);
          ISettingsProvider provider = (ISettingsProvider)settings.get("TRANSACTION_WEIGHT0");
          if (provider != null) {
            provider.setValue(String.valueOf((val & 1) == 1));
          }
          provider = (ISettingsProvider)settings.get("TRANSACTION_WEIGHT1");
          if (provider != null) {
            provider.setValue(String.valueOf((val & 2) == 2));
          }
          provider = (ISettingsProvider)settings.get("TRANSACTION_WEIGHT2");
          if (provider != null) {
            provider.setValue(String.valueOf((val & 4) == 4));
          }
          provider = (ISettingsProvider)settings.get("TRANSACTION_WEIGHT3");
          if (provider != null) {
            provider.setValue(String.valueOf((val & 8) == 8));
          }
          continue;
        }
        
        // Keys with no registered provider are ignored.
        ISettingsProvider provider = (ISettingsProvider)settings.get(key);
        if (provider != null) {
          provider.setValue(value);
        }
      }
    } catch (JMSInvocationException jie) {
      jie.printStackTrace();
    }
  }
  
  /** Copies values from the settings dialog into an agent.
   * @param info The info block representing the remote agent.
   */
  public void setValues(IAgentInfo info) {
    DiscoveryClient dc = AgentClient.getInstance().getDiscoveryClient();
    
    Map props = new HashMap();
    Iterator i = settings.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry)i.next();
      String key = (String)e.getKey();
      ISettingsProvider value = (ISettingsProvider)e.getValue();
      // The split weight providers are not sent one by one; they are joined back into a single
      // TRANSACTION_WEIGHT below.
      if (!key.startsWith("TRANSACTION_WEIGHT")) {
        props.put(key, value.getValue());
      }
    }
    // All four weight providers must be registered, or this throws NullPointerException.
    boolean weight0 = Boolean.parseBoolean(((ISettingsProvider)settings.get("TRANSACTION_WEIGHT0")).getValue());
    boolean weight1 = Boolean.parseBoolean(((ISettingsProvider)settings.get("TRANSACTION_WEIGHT1")).getValue());
    boolean weight2 = Boolean.parseBoolean(((ISettingsProvider)settings.get("TRANSACTION_WEIGHT2")).getValue());
    boolean weight3 = Boolean.parseBoolean(((ISettingsProvider)settings.get("TRANSACTION_WEIGHT3")).getValue());
    
    // Rebuilds the mask, e.g. WEIGHT0 and WEIGHT3 true gives 1 + 8 = 9.
    int weight = 0;
    weight += (weight0 ? 1 : 0);
    weight += (weight1 ? 2 : 0);
    weight += (weight2 ? 4 : 0);
    weight += (weight3 ? 8 : 0);

    props.put("TRANSACTION_WEIGHT", String.valueOf(weight));
    
    try {
      dc.setAgentProperties(info, props);
    } catch (JMSInvocationException jie) {
      jie.printStackTrace();
    }    
  }  
    
  /** Clears all of the settings components. */
  public void clearValues() {
    Iterator i = settings.values().iterator();
    while (i.hasNext()) {
      ISettingsProvider settingsProvider = (ISettingsProvider)i.next();
      settingsProvider.clear();
    }
  }
}
