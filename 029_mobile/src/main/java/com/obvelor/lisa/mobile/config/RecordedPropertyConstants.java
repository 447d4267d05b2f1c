/*
 * Keys that hold recorded session values; MobileSessionConfig reads each one as the fallback after
 * its matching explicit lisa.mobile.target key.
 */
package com.obvelor.lisa.mobile.config;

public interface RecordedPropertyConstants
{
    String MOBILE_RECORDED_APP_ID_KEY  =  "lisa.mobile.recorded.app.id";
    String MOBILE_RECORDED_APP_VERSION_KEY = "lisa.mobile.recorded.app.version";
    String MOBILE_RECORDED_PLATFORM_KEY  =  "lisa.mobile.recorded.platform";
    String MOBILE_RECORDED_OS_VERSION_KEY  =  "lisa.mobile.recorded.os.version";
    String MOBILE_RECORDED_TARGET_TYPE_KEY =  "lisa.mobile.recorded.target.type";
    String MOBILE_RECORDED_DEVICE_FAMILY_KEY =  "lisa.mobile.recorded.device.family";
}
