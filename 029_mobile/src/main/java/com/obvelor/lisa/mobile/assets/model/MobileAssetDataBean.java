package com.obvelor.lisa.mobile.assets.model;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;

/**
 * Data used as input for mobile asset operations. This is the bean form.
 */
public interface MobileAssetDataBean extends MobileAssetData {

    /**
     * Sets a target platform
     * 
     * @param platform
     *            target platform
     */
    void setPlatform(Platform platform);

    /**
     * Sets a test target
     * 
     * @param target
     *            to be used
     */
    void setTarget(Target target);

    /**
     * Sets App that is used in test
     * 
     * @param application
     *            to be used
     */
    void setApplication(String application);

    /**
     * Sets chosen android device
     *
     * @param androidDevice
     */
    void setAndroidDevice(AndroidDevice androidDevice);

    /**
     * Sets chosen ios device
     *
     * @param iosDevice
     */
    void setIosDevice(IosDevice iosDevice);

    /**
     * Sets chosen ios device family
     *
     * @param iosDeviceFamily
     */
    void setIosDeviceFamily(IosDeviceFamily iosDeviceFamily);

    /**
     * Sets userName to be used
     *
     * @param userName
     */
    void setUserName(String userName);

    /**
     * Sets user password to be used
     *
     * @param userPassword
     */
    void setUserPassword(String userPassword);

    /**
     * Sets the version
     * 
     * @param version
     */
    void setVersion(String version);

    /**
     * Sets the Appurify device type
     * 
     * @param appurifyDevice
     */
    void setAppurifyDeviceType(AppurifyDeviceType appurifyDevice);

    /**
     * No longer used.
     * 
     * @param flag
     *            the cordoba flag
     */
    @Deprecated
    void setCordoba(boolean flag);

    /**
     * Sets the perfecto handset
     * 
     * @param perfectoHandset
     */
    void setPerfectoHandset(PerfectoHandset perfectoHandset);

    /**
     * Sets the Testdroid handset
     * 
     * @param testdroid
     */
    void setTestdroidHandset(TestdroidHandset testdroid);

    /**
     * Redeclared so the bean form lists the handset ID beside its setter. Implementations return
     * whatever setHandsetId last stored, and null until it is called.
     */
    @Override
    String getHandsetId();

    /**
     * Stores the handset ID as given, with no check for null or blank values.
     * MobileAssetDataImpl.equals and hashCode ignore this value, so two beans that differ only in
     * handset ID compare equal.
     */
    void setHandsetId(String id);

    /**
     * Sets hub hostname
     * 
     * @param hostName
     *            of the test
     */
    void setHostName(String hostName);

    /**
     * Sets a Mixed mode flag
     * 
     * @param flag
     *            mixedMode
     */
    void setMixedMode(boolean flag);

    /**
     * Sets appium url
     * 
     * @param appiumUrl
     *            of the test
     */
    void setAppiumUrl(String appiumUrl);

    /**
     * Sets Appium hub hostname
     * 
     * @param inputStr
     */
    void setAppiumHostName(String inputStr);
}
