/*
 * Maps the state column of an adb device listing to a type. getById compares ids exactly and
 * returns UNKNOWN for any id that matches nothing, so null input also yields UNKNOWN.
 */
package com.obvelor.lisa.mobile.android.devices;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum AndroidDeviceType {
  
  DEVICE("device"),
  OFFLINE("offline"),
  UNAUTHORIZED("unauthorized"),
  UNKNOWN("");
  
  /**
   * @param id
   * @return
   */
  public static AndroidDeviceType getById(String id) {
    for (AndroidDeviceType t : values()) {
      if (StringUtils.equal(id, t.getId())) {
        return t;
      }
    }
    return UNKNOWN;
  }
  
  private String id;
  
  /**
   * @param id
   */
  private AndroidDeviceType(String id) {
    this.id = id;
  }
  
  public String getId() {
    return this.id;
  }
}
