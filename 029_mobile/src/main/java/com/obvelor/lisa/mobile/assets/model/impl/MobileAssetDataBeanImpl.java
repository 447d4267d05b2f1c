/*
 * Mutable holder for the inputs of a mobile asset operation. Each setter stores its argument as
 * given in a private field, and the matching getter returns it unchanged, with no validation, so
 * null is accepted for every reference field. Equality, hashing and toString come from the
 * abstract base class, which reads values only through these getters. A field added here therefore
 * affects them only once the base class reads its getter. The factory's makeCopy creates instances
 * of this class and fills them through the setters.
 */
package com.obvelor.lisa.mobile.assets.model.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.model.MobileAssetDataBean;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;

/**
 * Data used as input for mobile asset operations
 */
public class MobileAssetDataBeanImpl extends MobileAssetDataImpl implements MobileAssetDataBean {

    /**
     * Read by equals, hashCode and toString in the base class; toString prints it under the label
     * device.
     */
    private Platform          platform;
    private Target            target;
    /**
     * Stored without checks on the name or path, and compared in equals with StringUtils.equal
     * rather than Object.equals.
     */
    private String            application;
    private AndroidDevice     androidDevice;
    private IosDevice         iosDevice;
    private IosDeviceFamily   iosDeviceFamily;
    private String            userName;
    /**
     * Takes part in equals and hashCode but is left out of the toString output.
     */
    private String            userPassword;
    private String            version;
    private AppurifyDeviceType appurifyDeviceType;
    /**
     * Both handsets are copied through their own factories by makeCopy, but neither is compared in
     * equals or hashCode; only perfectoHandset appears in toString.
     */
    private PerfectoHandset   perfectoHandset;
    private TestdroidHandset  testdroidHandset;
    /**
     * hostName, appiumHostName, version and handsetId are not read by equals or hashCode, so two
     * beans that differ only in these compare equal and hash alike.
     */
    private String            hostName;
    private String            appiumHostName;
    /**
     * Part of equals and hashCode in the base class; makeCopy in the factory copies it.
     */
    private boolean           mixedMode;
    private String            appiumUrl;
    private String            handsetId;

    @Override
    public AndroidDevice getAndroidDevice() {
        return androidDevice;
    }

    @Override
    public String getAppiumUrl() {
        return appiumUrl;
    }

    @Override
    public String getApplication() {
        return application;
    }

    @Override
    public AppurifyDeviceType getAppurifyDeviceType() {
        return appurifyDeviceType;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getAppiumHostName() {
        return appiumHostName;
    }

    @Override
    public IosDevice getIosDevice() {
        return iosDevice;
    }

    @Override
    public IosDeviceFamily getIosDeviceFamily() {
        return iosDeviceFamily;
    }

    @Override
    public PerfectoHandset getPerfectoHandset() {
        return perfectoHandset;
    }

    @Override
    public TestdroidHandset getTestdroidHandset() {
        return testdroidHandset;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public Target getTarget() {
        return target;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getUserPassword() {
        return userPassword;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isMixedMode() {
        return mixedMode;
    }

    @Override
    public void setAndroidDevice(AndroidDevice androidDevice) {
        this.androidDevice = androidDevice;
    }

    @Override
    public void setAppiumUrl(String appiumUrl) {
        this.appiumUrl = appiumUrl;
    }

    @Override
    public void setApplication(String application) {
        this.application = application;
    }

    @Override
    public void setAppurifyDeviceType(AppurifyDeviceType appurifyDevice) {
        this.appurifyDeviceType = appurifyDevice;
    }

    /**
     * The flag is discarded, since no field records it, so no getter or comparison sees it.
     */
    @Override
    public void setCordoba(boolean flag) {

    }

    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public void setAppiumHostName(String inputStr) {
        this.appiumHostName = inputStr;
    }

    @Override
    public void setIosDevice(IosDevice iosDevice) {
        this.iosDevice = iosDevice;
    }

    @Override
    public void setIosDeviceFamily(IosDeviceFamily iosDeviceFamily) {
        this.iosDeviceFamily = iosDeviceFamily;
    }

    /**
     * Changes the results of equals and hashCode, so changing this or any other compared field
     * while the bean is a key in a hash-based collection leaves it under its old hash.
     */
    @Override
    public void setMixedMode(boolean mixedMode) {
        this.mixedMode = mixedMode;
    }

    @Override
    public void setPerfectoHandset(PerfectoHandset perfectoHandset) {
        this.perfectoHandset = perfectoHandset;
    }

    @Override
    public void setTestdroidHandset(TestdroidHandset testdroid) {
        this.testdroidHandset = testdroid;
    }

    @Override
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    @Override
    public void setTarget(Target target) {
        this.target = target;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Stored as given; makeCopy carries it over to the copy.
     */
    @Override
    public void setHandsetId(final String id) {
        this.handsetId = id;
    }

    @Override
    public String getHandsetId() {
        return handsetId;
    }
}
