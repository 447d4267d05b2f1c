package com.obvelor.lisa.mobile.perfecto;

/**
 * Constant values / hard coded values that tie into the perfecto interface. Also
 * sets some system wide defaults for time out values.
 */
public interface PerfectoConstants {
    
    /** used with device manufacturer */
    public static final String MANUFACTURER_APPLE = "Apple";
    /** used with device manufacturer */
    public static final String MANUFACTURER_GOOGLE = "Google";
    /** used with device manufacturer */
    public static final String MANUFACTURER_HTC = "HTC";
    /** used with device manufacturer */
    public static final String MANUFACTURER_SAMSUNG = "Samsung";
    /** used with device mode */
    public static final String MODE_CONNECTED = "CONNECTED";
    /** used with device model */
    public static final String MODEL_PREFIX_IPAD = "iPad";
    /** used with device model */
    public static final String MODEL_PREFIX_IPHONE = "iPhone";
    
    /** used with device os */
    public static final String OS_ANDROID = "Android";
    
    /** used with device os */
    public static final String OS_IOS = "iOS";
    /**
     * Default number of seconds to wait after opening a device.
     */
    public static final int DEVICE_OPEN_WAIT_SEC = 10;
    
    /**
     * Default number of attempts to open a device.
     */
    public static final int DEFAULT_DEVICE_OPEN_RETRIES = 3;
    
}
