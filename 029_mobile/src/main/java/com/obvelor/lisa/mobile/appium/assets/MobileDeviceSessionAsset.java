/*
 * Defines a selectable asset that opens an Appium session on one chosen device, reusing the server
 * URL and app fields inherited from MobileSessionAsset. createInstance picks one of three
 * LocalAppiumSession constructors from the app value and the mixed-mode flag, then connects the
 * session before returning it. The parameter list exposes only the fields those constructors read.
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
import com.obvelor.lisa.mobile.appium.utils.IOSDeviceHelper;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@AssetClass(descriptionI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileDeviceSessionAsset.str.3", type = "com.obvelor.lisa.mobile.appium.assets.MobileSession", tag = "MobileDeviceSessionAsset", classI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileDeviceSessionAsset.str.2", categoryI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.5", typeI18N = "com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.PerfectoMobileSessionAsset.str.7", usages = { AssetClassUsage.EXPERIMENTAL, AssetClassUsage.SELECTABLE })
public class MobileDeviceSessionAsset extends MobileSessionAsset
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; // DO NOT TRANSLATE;

	// Required device field stored under the TAG_DEVICE_ID key, with its default text taken from
	// the module resources.
	public static final SpecPayload<String> SPEC_DEVICE_UID = (SpecPayload) new SpecStringPayload(MobileAssetConstants.TAG_DEVICE_ID,
			ModuleMobile.resources.get("MobileDeviceSessionAsset.deviceIdOrType"),
			ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileDeviceSessionAsset.str.4"), Spec.CATEGORY_BASIC, true, StringPayload.class,
			new MobileDefault(ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileDeviceSessionAsset.str.0")),
			SpecStringPayload.DisplayType.FIELD);

	// Per-instance copy of the device spec; its value is the device argument for every session
	// constructor below.
	protected final SpecPayload<String> duid = SPEC_DEVICE_UID.cloneMetaData();

	public MobileDeviceSessionAsset()
	{
	}

	@Override
	public MobileSession createInstance(AssetContext brAc, @Nullable ProgressCallback status) throws LisaException
	{
		// Every branch below assigns session, so connect is never reached with null.
		LocalAppiumSession session = null;

		// IOSDeviceHelper decides from the app value alone; on the iOS path package and activity
		// are not passed, but both the phonegap and mixed-mode flags are.
		if (IOSDeviceHelper.isIOSApplication(app.getValueInstance()))
		{
			session = new LocalAppiumSession(appiumUrl.getValueInstance(), duid.getValueInstance(),
					app.getValueInstance(), phonegap_flag.getValueInstance(), mixedmode_flag.getValueInstance(), 20, status);
		}
		else
		{
			// Android without mixed mode: package, activity and the phonegap flag are passed, and
			// the mixed-mode flag is not.
			if (!mixedmode_flag.getValueInstance())
			{
				session = new LocalAppiumSession(appiumUrl.getValueInstance(), duid.getValueInstance(),
						app.getValueInstance(), app_package.getValueInstance(), app_activity.getValueInstance(),
						phonegap_flag.getValueInstance(), 20, status);
			}
			else
			{
				// Android with mixed mode: this constructor does not receive the phonegap flag and
				// instead gets the literal false after the 20.
				session = new LocalAppiumSession(appiumUrl.getValueInstance(), duid.getValueInstance(),
						app.getValueInstance(), app_package.getValueInstance(), app_activity.getValueInstance(), 20, false,
						status);
			}
		}

		// Connecting here means callers always receive a session that has already been through
		// connect.
		session.connect();

		return session;
	}

	// Lists seven fields; the inherited browserName, device, version and androidAvd are left out,
	// and createInstance does not read them either.
	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
	{
		return Arrays.asList(appiumUrl, duid, app, app_package, app_activity, phonegap_flag, mixedmode_flag);
	}

	// Copies this asset's parameter values into a new MobileDeviceSessionAsset via copyTo; the raw
	// cast fits the result to Asset<MobileSession>.
	@Override
	public Asset<MobileSession> deepClone()
	{
		MobileDeviceSessionAsset that = new MobileDeviceSessionAsset();
		return (Asset) copyTo(that);
	}

	// Returns one fixed resource-defined name regardless of brAc.
	@Override
	public String generateName(AssetContext brAc)
	{
		return ModuleMobile.resources.get("autogen.mobile.appium.assets.MobileDeviceSessionAsset.str.1");
	}

}
