/*
 * Client for the Appurify service that turns API credentials into an access token and gives access
 * to device types.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.appurify.impl.AppurifyClientImpl;

public interface AppurifyClient {

   /**
    * Shared implementation, created when the interface is first initialized.
    */
   AppurifyClient INSTANCE = new AppurifyClientImpl();

   String generateAccessToken(String apiKey, String apiSecret) throws AppurifyClientException;

   AppurifyDeviceTypeSource getDeviceTypeSource(String accessToken);

}
