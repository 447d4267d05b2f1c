/*
 * Abstract base that gives mobile asset data implementations value-based equality, a hash and a
 * readable description. All three read values through the interface getters rather than fields, so
 * subclasses only have to store values. equals and hashCode cover the same eleven properties:
 * platform, target, application, Android device, iOS device, iOS device family, user name,
 * password, Appurify type, mixed mode and Appium URL.
 */
package com.obvelor.lisa.mobile.assets.model.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.impl.ElementImpl;

/**
 * Data used as input for mobile asset operations
 */
public abstract class MobileAssetDataImpl extends ElementImpl implements MobileAssetData {

    /**
     * Accepts any MobileAssetData implementation, not only this class; a null argument fails the
     * instanceof test and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        // Check if input is an instance of MobileAssetData
        if (!(obj instanceof MobileAssetData)) {
            return false;
        }
        // Each check below returns false at the first property that differs; objects are compared
        // with ObjectUtils.equal and strings with StringUtils.equal.
        MobileAssetData that = (MobileAssetData) obj;

        // Check if Platforms are same
        if (!ObjectUtils.equal(this.getPlatform(), that.getPlatform())) {
            return false;
        }

        // Check if Target are same
        if (!ObjectUtils.equal(this.getTarget(), that.getTarget())) {
            return false;
        }

        // Check if applications are same
        if (!StringUtils.equal(this.getApplication(), that.getApplication())) {
            return false;
        }

        // Check if Android devices are same
        if (!ObjectUtils.equal(this.getAndroidDevice(), that.getAndroidDevice())) {
            return false;
        }

        // Check if IOS devices are same
        if (!ObjectUtils.equal(this.getIosDevice(), that.getIosDevice())) {
            return false;
        }

        // Check if iosDeviceFamily are same
        if (!ObjectUtils.equal(this.getIosDeviceFamily(), that.getIosDeviceFamily())) {
            return false;
        }

        // Check if userName are same
        if (!StringUtils.equal(this.getUserName(), that.getUserName())) {
            return false;
        }

        // Check if userPassword are same
        if (!StringUtils.equal(this.getUserPassword(), that.getUserPassword())) {
            return false;
        }

        // Check if Appurify Devices are same
        if (!ObjectUtils.equal(this.getAppurifyDeviceType(), that.getAppurifyDeviceType())) {
            return false;
        }

        // Check if mixedMode flags are same
        if (this.isMixedMode() != that.isMixedMode()) {
            return false;
        }

        // Check if appiumUrl are same
        if (!StringUtils.equal(this.getAppiumUrl(), that.getAppiumUrl())) {
            return false;
        }
        // Reached only when all eleven properties match; version, host names, handsets and
        // handsetId never affect the result.
        return true;
    }

    @Override
    public int hashCode() {
        AppurifyDeviceType appurifyDevicesTtype = getAppurifyDeviceType();
        AndroidDevice androidDevices = getAndroidDevice();
        String appiumUrl = getAppiumUrl();
        String application = getApplication();
        Platform platform = getPlatform();
        Target target = getTarget();
        String userName = getUserName();
        String userPassword = getUserPassword();
        boolean mixedMode = isMixedMode();
        IosDevice iosDevices = getIosDevice();
        IosDeviceFamily iosDeviceFamily = getIosDeviceFamily();
        // Starts at 1, then for each property in a fixed order multiplies the running value by the
        // next generator number and adds that property's hash, using 0 for null and 1 or 0 for the
        // mixed-mode flag. Reordering these lines changes every hash.
        int hashvalue = 1;
        // A new generator is created on each call, so no generator state carries over between
        // hashCode calls.
        PrimeNumberGenerator g = new PrimeNumberGenerator(4);
        // int multiplication and addition wrap silently on overflow, so the result can be any int,
        // including a negative one.
        hashvalue = hashvalue * g.next().value() + ((appurifyDevicesTtype == null) ? 0 : appurifyDevicesTtype.hashCode());
        hashvalue = hashvalue * g.next().value() + ((androidDevices == null) ? 0 : androidDevices.hashCode());
        hashvalue = hashvalue * g.next().value() + ((appiumUrl == null) ? 0 : appiumUrl.hashCode());
        hashvalue = hashvalue * g.next().value() + ((application == null) ? 0 : application.hashCode());
        hashvalue = hashvalue * g.next().value() + ((platform == null) ? 0 : platform.hashCode());
        hashvalue = hashvalue * g.next().value() + ((target == null) ? 0 : target.hashCode());
        hashvalue = hashvalue * g.next().value() + ((userName == null) ? 0 : userName.hashCode());
        hashvalue = hashvalue * g.next().value() + ((userPassword == null) ? 0 : userPassword.hashCode());
        hashvalue = hashvalue * g.next().value() + (mixedMode ? 1 : 0);
        hashvalue = hashvalue * g.next().value() + ((iosDevices == null) ? 0 : iosDevices.hashCode());
        hashvalue = hashvalue * g.next().value() + ((iosDeviceFamily == null) ? 0 : iosDeviceFamily.hashCode());
        return hashvalue;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Calls hashCode, so this header changes whenever a compared property changes.
        sb.append(getClass().getName() + "@" + Integer.toHexString(this.hashCode()));
        sb.append(" [");

        // The platform is labelled device, the password is omitted, and the Perfecto handset is
        // included although equals ignores it; null values print as null through String.format.
        String[] params = new String[] { String.format("device: %s", getPlatform()),
                String.format("target: %s", getTarget()),
                String.format("application: %s", getApplication()),
                String.format("androidDevice: %s", getAndroidDevice()),
                String.format("iosDevice: %s", getIosDevice()),
                String.format("appurifyDeviceType: %s", getAppurifyDeviceType()),
                String.format("perfectoHandset: %s", getPerfectoHandset()),
                String.format("iosDeviceFamily: %s", getIosDeviceFamily()),
                String.format("userName: %s", getUserName()),
                String.format("mixedMode: %b", isMixedMode()),
                String.format("appiumUrl: %s", getAppiumUrl())
        };
        // The entries are joined by StringUtils.toCommaSeparatedList and wrapped in square
        // brackets after the class name and hex hash.
        sb.append(StringUtils.toCommaSeparatedList(params));
        sb.append("]");
        return sb.toString();
    }
}
