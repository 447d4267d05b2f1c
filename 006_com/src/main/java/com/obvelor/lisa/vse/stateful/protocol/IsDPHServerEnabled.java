package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.DataProtocolConfig;

public interface IsDPHServerEnabled {

  /**
   * Called to update the details of the Server in the portal. 
   * @param config
   */
  public void updatePortalConfiguration(final DataProtocolConfig config);  
  
}
