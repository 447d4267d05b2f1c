/*
 * Read-only view of an Appurify device type: identity, OS, family, device counts and access flags,
 * with a string external form.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.utils.model.Element;

public interface AppurifyDeviceType extends Element {

   /**
    * Built from the id "any" by the shared factory when the interface is initialized.
    */
   AppurifyDeviceType ANY = AppurifyDeviceTypeFactory.INSTANCE.create("any");

   int getAll_devices_count();

   int getAvailable_devices_count();

   String getBrand();

   int getBusy_devices_count();

   @Deprecated
   String getCarrier();

   String getDevice_family();

   String getDevice_type_id();

   String getName();

   String getOs_name();

   String getOs_version();

   boolean isBattery();

   boolean isHas_available_device();

   boolean isIs_api();

   boolean isIs_manual();

   boolean isIs_rooted();

   String toExternalForm();

}
