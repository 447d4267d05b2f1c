/*
 * Creates Appurify device types, either empty, from an id, or parsed from their external form.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.appurify.impl.AppurifyDeviceTypeFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

public interface AppurifyDeviceTypeFactory extends Factory<AppurifyDeviceType> {

   AppurifyDeviceTypeFactory INSTANCE = new AppurifyDeviceTypeFactoryImpl();

   AppurifyDeviceType create();

   AppurifyDeviceType create(String deviceTypeId);

   /**
    * Throws when the text cannot be parsed.
    */
   AppurifyDeviceType fromExternalForm(String externalForm) throws AppurifyDeviceTypeException;

}
