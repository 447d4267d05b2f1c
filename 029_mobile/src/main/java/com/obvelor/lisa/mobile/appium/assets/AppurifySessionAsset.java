/*
 * A deprecated mobile session asset that collects a developer key and a secret alongside the
 * inherited session parameters and turns them into a connected AppurifyAppiumSession. Each
 * instance clones the static spec metadata into its own developerKey and secret fields.
 * createSpecParameterList exposes those fields with the inherited parameters, and createInstance
 * reads them when it builds the session.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("MismatchedReadAndWriteOfArray")
@AssetClass(tag = "AppurifySessionAsset",
        type = "com.obvelor.lisa.mobile.appium.assets.MobileSession",
        usages = {AssetClassUsage.EXPERIMENTAL,AssetClassUsage.SELECTABLE},
        classI18N = "com.obvelor.lisa.mobile.ModuleMobile#mobile.appium.assets.appurify.class",
        descriptionI18N = "com.obvelor.lisa.mobile.ModuleMobile#mobile.appium.assets.appurify.description",
        typeI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.PerfectoMobileSessionAsset.str.7",
        categoryI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.5")
@Deprecated
public class AppurifySessionAsset extends AbstractMobileSessionAsset {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    // Instances keep their values in clones of these specs made by cloneMetaData, not in the
    // static objects, so two assets never share a key.
    public static final SpecPayload<String> SPEC_DEVELOPER_KEY = new SpecStringPayload(
            "developerkey",
            ModuleMobile.resources.get("mobile.appium.assets.appurify.developerkey", new String[0]),
            "developerkey",
            Spec.CATEGORY_BASIC,
            true,
            StringPayload.class,
            new MobileDefault("developerkey"), SpecStringPayload.DisplayType.FIELD);

    // The secret uses a password payload, unlike the plain string field used for the developer
    // key.
    public static final SpecPayload<String> SPEC_SECRET = new SpecPasswordPayload("secret",
            ModuleMobile.resources.get("mobile.appium.assets.appurify.secret", new String[0]),
            "secret",
            Spec.CATEGORY_BASIC);

    private final SpecPayload<String> developerKey = SPEC_DEVELOPER_KEY.cloneMetaData();
    private final SpecPayload<String> secret = SPEC_SECRET.cloneMetaData();

    public AppurifySessionAsset() {
    }

    // Builds the session from the current value of each parameter, with a fixed timeout argument
    // of 120. It calls connect before returning, so callers receive a session on which connect has
    // already run.
    @Override
    public MobileSession createInstance(AssetContext assetContext, @Nullable ProgressCallback progressCallback) throws LisaException {
        AppurifyAppiumSession appiumSession = new AppurifyAppiumSession(developerKey.getValueInstance(), secret.getValueInstance(),
                browserName.getValueInstance(), device.getValueInstance(), version.getValueInstance(),
                app.getValueInstance(), app_package.getValueInstance(), app_activity.getValueInstance(),
                phonegap_flag.getValueInstance(), 120, progressCallback);

        appiumSession.connect();

        return appiumSession;
    }

    @SuppressWarnings("MethodReturnOfConcreteClass")
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(browserName, device, version, app, app_package, app_activity, phonegap_flag, developerKey, secret);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Asset<MobileSession> deepClone() {
        // The field initialisers give the fresh instance its own cloned specs; copyTo then
        // receives it, and its result is returned as the clone.
        AppurifySessionAsset clone = new AppurifySessionAsset();

        return copyTo(clone);
    }

    @Override
    public String generateName(AssetContext assetContext) {
        return ModuleMobile.resources.get("mobile.appium.assets.appurify.description", new String[0]);
    }
}
