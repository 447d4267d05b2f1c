package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;

/**
 * Maps platform values to Appurify's brand and OS names.
 */
public class AppurifyUtils implements AppurifyConstants {

   /**
    * @todo Use the values in {@link AppurifyConstants} where relevant instead of the hardcoded string values
    */
   public static String convertDeviceToAppurifyBrand(Platform device, IosDeviceFamily iosDeviceFamily) {
      // A null platform gives null rather than "Unknown".
      if (device == null) {
         return null;
      }
      switch (device) {
         case ANDROID:
            return "Android";
         case IOS:
            // For iOS the family decides between "iPad" and "iPhone"; any other family gives
            // "Unknown", and a null family would throw in the switch.
            switch (iosDeviceFamily) {
               case IPAD:
                  return "iPad";
               case IPHONE:
                  return "iPhone";
               default:
                  return "Unknown";
            }
         default:
            return "Unknown";
      }
   }

   /**
    * @todo Use the values in {@link AppurifyConstants} where relevant instead of the hardcoded string values
    */
   public static String convertDeviceToAppurifyOs(Platform platform) {
      if (platform == null) {
         return null;
      }
      // Platforms other than Android and iOS map to "Unknown".
      switch (platform) {
         case ANDROID:
            return "Android";
         case IOS:
            return "iOS";
         default:
            return "Unknown";
      }
   }

}
