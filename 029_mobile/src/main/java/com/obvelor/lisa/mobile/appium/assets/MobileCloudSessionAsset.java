/*
 * Defines a selectable mobile-session asset that opens an Appium session through a cloud service
 * using a user name and access key. The two static specs hold shared metadata; each instance
 * clones them into its own payloads, and createSpecParameterList exposes them next to the
 * inherited browser, device, version and app settings. createInstance reads those values, builds a
 * CloudAppiumSession and connects it before returning it.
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

@AssetClass(descriptionI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileCloudSessionAsset.str.2", type = "com.obvelor.lisa.mobile.appium.assets.MobileSession", tag = "MobileCloudSessionAsset", classI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileCloudSessionAsset.str.1", categoryI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.5", typeI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.PerfectoMobileSessionAsset.str.7", usages = { AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE })
public class MobileCloudSessionAsset extends AbstractMobileSessionAsset {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; // DO NOT TRANSLATE;

	// Shared metadata for the access key, built as a password payload rather than a plain string
	// payload; per-instance values live in accessKey.
	public static final SpecPayload<String> SPEC_ACCESS_KEY = (SpecPayload) new SpecPasswordPayload(MobileAssetConstants.TAG_ACCESS_KEY, ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileCloudSessionAsset.str.0"), "accesskey", Spec.CATEGORY_BASIC);

	// Required user-name spec whose default text is taken from the module resources.
	public static final SpecPayload<String> SPEC_USER_NAME = (SpecPayload) new SpecStringPayload(MobileAssetConstants.TAG_USER_NAME,
			ModuleMobile.resources.get("autogen.mobile.appium.assets.PerfectoMobileSessionAsset.str.3"), "username", Spec.CATEGORY_BASIC, true, StringPayload.class, new MobileDefault(
					ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileSessionAsset.str.8")), SpecStringPayload.DisplayType.FIELD);

	// Cloned per instance so each asset keeps its own key value while sharing the static label and
	// category.
	protected final SpecPayload<String> accessKey = SPEC_ACCESS_KEY.cloneMetaData();

	protected final SpecPayload<String> userName = SPEC_USER_NAME.cloneMetaData();


	public MobileCloudSessionAsset() { }

	// Connects before returning, so an exception from connect propagates out and no unconnected
	// session is handed to the caller.
	@Override
	public MobileSession createInstance(AssetContext brAc, @Nullable ProgressCallback status) throws LisaException {
		// Argument order must match the CloudAppiumSession constructor: user name and key first,
		// then browser, device, version, app, package, activity, the phonegap flag, the constant
		// 60 and the progress callback, which may be null.
		CloudAppiumSession ret = new CloudAppiumSession((userName.getValueInstance()),
				(accessKey.getValueInstance()),
				(browserName.getValueInstance()),
				device.getValueInstance(),
				(version.getValueInstance()),
				app.getValueInstance(),
				app_package.getValueInstance(),
				app_activity.getValueInstance(),
				phonegap_flag.getValueInstance(), 60, status);

		String theApp = app.getValueInstance();
		ret.connect();

		return ret;
	}

	// Fixes which parameters this asset exposes; the mixed-mode flag is not listed, matching
	// createInstance, which never reads it.
	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return Arrays.asList(browserName,
				device,
				version,
				app,
				app_package,
				app_activity,
				phonegap_flag,
				userName,
				accessKey);
	}

	// Copies this asset's parameter values into a fresh instance via copyTo; the raw cast makes
	// the result fit Asset<MobileSession>.
	@Override
	public Asset<MobileSession> deepClone() {
		MobileCloudSessionAsset clone = new MobileCloudSessionAsset();
		return (Asset) copyTo(clone);
	}

	// Every cloud asset gets the same resource-defined name; brAc is not consulted.
	@Override
	public String generateName(AssetContext brAc) {
		return ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileCloudSessionAsset.str.3");
	}	
	
}
