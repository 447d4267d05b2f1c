/*
 * Device brand and OS name strings in the form the Appurify service uses, with "Unknown" for
 * anything else.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.annotations.NonNls;

public interface AppurifyConstants {

   @NonNls
   String VAL_APPURIFY_ANDROID = "Android";

   @NonNls
   String VAL_APPURIFY_IPAD = "iPad";

   @NonNls
   String VAL_APPURIFY_IPHONE = "iPhone";

   @NonNls
   String VAL_APPURIFY_IOS = "iOS";

   @NonNls
   String VAL_APPURIFY_UNKNOWN = "Unknown";

}
