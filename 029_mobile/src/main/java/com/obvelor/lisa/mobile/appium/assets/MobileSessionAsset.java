/*
 * Defines the general selectable asset for an Appium session driven through a configurable server
 * URL. Two static specs add the server URL and an Android virtual-device name to the inherited
 * browser, device, version and app fields, and each instance clones them into its own payloads.
 * createInstance passes all ten values, the literal 20 and the callback to one LocalAppiumSession
 * constructor and connects the result. MobileDeviceSessionAsset extends this class and replaces
 * createInstance and the parameter list.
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
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@AssetClass(descriptionI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.4", type = "com.obvelor.lisa.mobile.appium.assets.MobileSession", tag = "MobileSessionAsset", classI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.3", categoryI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.5", typeI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.PerfectoMobileSessionAsset.str.7", usages = { AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE })
public class MobileSessionAsset extends AbstractMobileSessionAsset
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; // DO NOT TRANSLATE;

	// Required server-URL spec keyed by TAG_APPIUM_SERVER, defaulting to
	// MobileAssetConstants.APPIUM_URL.
	public static final SpecPayload<String> SPEC_APPIUM = (SpecPayload) new SpecStringPayload(MobileAssetConstants.TAG_APPIUM_SERVER,
			ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileSessionAsset.str.7"), ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileSessionAsset.str.0"), Spec.CATEGORY_BASIC, true, StringPayload.class,
			new MobileDefault(MobileAssetConstants.APPIUM_URL),
			SpecStringPayload.DisplayType.FIELD);

	// Spec for the Android virtual-device name, keyed by the deprecated TAG_ANDROID_AVD constant;
	// it passes false where SPEC_APPIUM passes true as the fifth argument.
	public static final SpecPayload<String> SPEC_AVD = (SpecPayload) new SpecStringPayload(MobileAssetConstants.TAG_ANDROID_AVD, ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileSessionAsset.str.1"), ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileSessionAsset.str.2"), Spec.CATEGORY_BASIC, false, StringPayload.class, new MobileDefault(""), SpecStringPayload.DisplayType.FIELD);

	// Each asset clones the shared spec so its AVD value is independent of other assets.
	protected final SpecPayload<String> androidAvd = SPEC_AVD.cloneMetaData();

	// Protected because MobileDeviceSessionAsset reads this URL in its own createInstance.
	protected final SpecPayload<String> appiumUrl = SPEC_APPIUM.cloneMetaData();

	public MobileSessionAsset() { }

	@Override
	public MobileSession createInstance(AssetContext brAc, @Nullable ProgressCallback status) throws LisaException
	{
		// Argument order must match this LocalAppiumSession constructor: browser, device, version,
		// app, package, activity, both flags, server URL, AVD, 20 and the possibly null callback.
		LocalAppiumSession ret = new LocalAppiumSession(browserName.getValueInstance(), device.getValueInstance(), version.getValueInstance(), app.getValueInstance(), app_package.getValueInstance(), app_activity.getValueInstance(), phonegap_flag.getValueInstance(), mixedmode_flag.getValueInstance(), appiumUrl.getValueInstance(), androidAvd.getValueInstance(), 20, status);

		// Connects before returning, so a failure in connect reaches the caller instead of an
		// unconnected session.
		ret.connect();

		return ret;
	}

	// Lists the same ten values createInstance reads, so every value the session needs is exposed
	// as a parameter.
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return Arrays.asList(browserName, device, version, app, app_package, app_activity, phonegap_flag, mixedmode_flag,
				appiumUrl, androidAvd);
	}

	// Copies parameter values into a new MobileSessionAsset via copyTo, then casts to
	// Asset<MobileSession>.
	@Override
	public Asset<MobileSession> deepClone() {
		MobileSessionAsset that = new MobileSessionAsset();
		return (Asset) copyTo(that);
	}

	// Returns one fixed resource-defined name regardless of brAc.
	@Override
	public String generateName(AssetContext brAc) {
		return ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileSessionAsset.str.6");
	}	
	
}
