package com.obvelor.lisa.mobile.assets.model;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.utils.model.Element;

/**
 * Data used as input for mobile asset operations
 */
public interface MobileAssetData extends Element {

    /**
     * Gets the target platform
     * 
     * @return Platform target platform
     */
    public Platform getPlatform();

    /**
     * Gets the target of the test
     * 
     * @return Target target of the test
     */
    Target getTarget();

    /**
     * Gets the App that is used in Appium tests
     * 
     * @return String containing appName or path to .apk or .ipa
     */
    String getApplication();

    /**
     * Gets the android device choosen by the user
     * 
     * @return AndroidDevice android device
     */
    public AndroidDevice getAndroidDevice();

    /**
     * Gets the ios device that choosen by the user
     * 
     * @return IosDevice ios device choosen by the user
     */
    IosDevice getIosDevice();

    /**
     * Gets the ios device family
     *
     * @return IosDeviceFamily ios device family
     */
    public IosDeviceFamily getIosDeviceFamily();

    /**
     * Returns the user name to be used
     */
    public String getUserName();

    /**
     * Returns the user password to be used
     */
    public String getUserPassword();

    /**
     * Gets the version
     * 
     * @return Version
     */
    String getVersion();

    /**
     * Gets the Appurify device type
     * 
     * @return AppurifyDeviceType
     */
    AppurifyDeviceType getAppurifyDeviceType();

    /**
     * Gets the perfecto handset
     * 
     * @return PerfectoHandset device
     */
    PerfectoHandset getPerfectoHandset();

    /**
     * Gets the Testdroid handset
     * 
     * @return TestdroidHandset device
     */
    TestdroidHandset getTestdroidHandset();

    /**
     * Gets the hub host name
     * 
     * @return String containing hostname
     */
    String getHostName();

    /**
     * Gets the Appium hub host name
     * 
     * @return String containing Appium hub hostname
     */
    String getAppiumHostName();

    /**
     * Gets a Mixed mode flag
     * 
     * @return boolean flag
     */
    boolean isMixedMode();

    /**
     * Gets the Appium url
     * 
     * @return String containing appium url
     */
    String getAppiumUrl();

    /**
     * 
     * @return The handset ID
     */
    String getHandsetId();

}
