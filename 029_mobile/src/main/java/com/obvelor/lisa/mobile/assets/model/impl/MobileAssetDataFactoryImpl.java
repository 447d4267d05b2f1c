/*
 * Duplicates mobile asset data and refuses conversion to or from an external string form. For
 * non-null input, makeCopy returns a new MobileAssetDataBeanImpl, filled through the bean setters
 * from the source's getters. The Android device, iOS device, Appurify type and both handsets go
 * through the singleton factories of their own types. Strings, the boolean, the platform, the
 * target and the device family are set as the same references.
 */
package com.obvelor.lisa.mobile.assets.model.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDeviceFactory;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.assets.model.MobileAssetDataBean;
import com.obvelor.lisa.mobile.assets.model.MobileAssetDataFactory;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetFactory;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

/**
 * Factory for {@link MobileAssetData}.
 */
public class MobileAssetDataFactoryImpl extends FactoryImpl<MobileAssetData> implements MobileAssetDataFactory {

    /**
     * Throws NotSupportedException for any input, so these objects cannot be rebuilt from a
     * string.
     */
    @Override
    public MobileAssetData fromExternalForm(String externalForm) throws Exception {
        throw new NotSupportedException();
    }

    @Override
    public MobileAssetDataBean makeCopy(MobileAssetData middlewareRequest) {
        // Null input yields null rather than an empty bean, so callers must handle a null copy.
        if (middlewareRequest == null) {
            return null;
        }

        // Use other factories to make the copy of nested objects.
        MobileAssetDataBeanImpl copy = new MobileAssetDataBeanImpl();
        copy.setAndroidDevice(AndroidDeviceFactory.INSTANCE.makeCopy(middlewareRequest.getAndroidDevice()));
        copy.setAppiumUrl(middlewareRequest.getAppiumUrl());
        copy.setApplication(middlewareRequest.getApplication());
        copy.setPlatform(middlewareRequest.getPlatform());
        copy.setTarget(middlewareRequest.getTarget());
        copy.setIosDevice(IosDeviceFactory.INSTANCE.makeCopy(middlewareRequest.getIosDevice()));
        copy.setIosDeviceFamily(middlewareRequest.getIosDeviceFamily());
        copy.setHostName(middlewareRequest.getHostName());
        copy.setUserName(middlewareRequest.getUserName());
        copy.setUserPassword(middlewareRequest.getUserPassword());
        copy.setVersion(middlewareRequest.getVersion());
        copy.setAppurifyDeviceType(AppurifyDeviceTypeFactory.INSTANCE.makeCopy(middlewareRequest.getAppurifyDeviceType()));
        copy.setPerfectoHandset(PerfectoHandsetFactory.INSTANCE.makeCopy(middlewareRequest.getPerfectoHandset()));
        copy.setTestdroidHandset(TestdroidHandsetFactory.INSTANCE.makeCopy(middlewareRequest.getTestdroidHandset()));
        copy.setHandsetId(middlewareRequest.getHandsetId());
        // mixedMode is compared in equals and hashCode, so without this line a copy of a
        // mixed-mode source would not equal it.
        copy.setMixedMode(middlewareRequest.isMixedMode());
        return copy;
    }

    /**
     * Like fromExternalForm, this throws NotSupportedException for any element.
     */
    @Override
    public String toExternalForm(MobileAssetData element) {
        throw new NotSupportedException();
    }
}
