/*
 * Source that queries Appurify device types and narrows a list against a template.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

public interface AppurifyDeviceTypeSource extends Source<AppurifyDeviceType> {

   /**
    * Narrows elements to those matching the template, with flags that admit manual or API devices.
    */
   public List<AppurifyDeviceType> filter(List<AppurifyDeviceType> elements, AppurifyDeviceType template,
            boolean allowManual, boolean allowApi) throws AppurifyClientException;

   @Override
   public List<AppurifyDeviceType> query() throws AppurifyClientException;

}
