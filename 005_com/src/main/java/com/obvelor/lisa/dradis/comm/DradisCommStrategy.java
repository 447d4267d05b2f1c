/*
 * Declares what a Dradis connection must offer: activation requests, a reachability check, and
 * sending registry data, events, metrics and access events.
 */
package com.obvelor.lisa.dradis.comm;

import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;

import java.util.Map;

public interface DradisCommStrategy {	
	  /**
	   * Must return the exact string that was signed, including the expire time set on the bean,
	   * or activation signatures fail verification.
	   */
	  public String getActivationParmStr(RegistryActivationBean rab);
	  public DradisActivationData getActivationData(RegistryActivationBean rab) ;
	  public boolean isReachable();
	  /**
	   * A false return makes the context store the object in the Dradis cache.
	   */
	  public boolean registryDataToDradis(RegistryBean rb);
	  public boolean registryEventsToDradis(RegistryEventsBean reb);
	  public boolean registryMetricsToDradis(RegistryMetricsBean rmb);
	  public boolean componentAccessEventToDradis(ComponentAccessEventBean caeb);
	  public String getDradisUrl();
      public Map<String,String> getDradisDbInfo();
}
