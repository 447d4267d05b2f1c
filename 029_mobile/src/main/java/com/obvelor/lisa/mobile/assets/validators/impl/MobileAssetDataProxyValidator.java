package com.obvelor.lisa.mobile.assets.validators.impl;

import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataValidator;
import com.obvelor.lisa.mobile.assets.validators.Status;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;

/**
 * Encapsulates a MobileAssetData object and forwards the data getters to it.
 * Field lookup, error updates, application info reset, and device type
 * selection do nothing here.
 */
public abstract class MobileAssetDataProxyValidator extends MobileAssetDataValidatorImpl {

	/**
	 * May be null. Every data getter falls back to null, or to false for isMixedMode, rather than
	 * throwing.
	 */
	private MobileAssetData data;

	/**
	 * Initializes this proxy with the mobile asset data containing the data to
	 * validate.
	 */
	public MobileAssetDataProxyValidator(MobileAssetData data) {
		// Stored as given, without copying, so later changes to the data object show through every
		// getter.
		this.data = data;
	}

	/**
	 * Returns the Android device, or null if there is no data.
	 */
	@Override
	public AndroidDevice getAndroidDevice() {
		return data == null ? null : data.getAndroidDevice();
	}

	/**
	 * Returns the Appium host name, or null if there is no data.
	 */
	@Override
	public String getAppiumHostName() {
		return data == null ? null : data.getAppiumHostName();
	}

	/**
	 * Returns the Appium URL, or null if there is no data.
	 */
	@Override
	public String getAppiumUrl() {
		return data == null ? null : data.getAppiumUrl();
	}

	/**
	 * Returns the application (.app file, .apk file, or .ipa file), or null if
	 * there is no data.
	 */
	@Override
	public String getApplication() {
		return data == null ? null : data.getApplication();
	}
	
	/**
	 * Returns the Appurify device type, or null if there is no data.
	 */
	@Override
	public AppurifyDeviceType getAppurifyDeviceType() {
		return data == null ? null : data.getAppurifyDeviceType();
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForAndroidDevice() {
		// Base classes have no fields of their own. Null means no field is available for error
		// reporting on this value.
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForAndroidSdkVersion() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForAppiumHostName() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForAppiumUrl() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForApplication() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForAppurifyDeviceType() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForHostName() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForIosDevice() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForIosDeviceFamily() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForMixedMode() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForPerfectoHandset() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForPlatform() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForTarget() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForTestdroidHandset() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForUserName() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getFieldForUserPassword() {
		return null;
	}

	/**
	 * Returns the unique handset ID, or null if there is no data.
	 */
	@Override
	public String getHandsetId() {
		return data == null ? null : data.getHandsetId();
	}

	/**
	 * Returns the host name, or null if there is no data.
	 */
	@Override
	public String getHostName() {
		return data == null ? null : data.getHostName();
	}	
	
	/**
	 * Returns the iOS device, or null if there is no data.
	 */
	@Override
	public IosDevice getIosDevice() {
		return data == null ? null : data.getIosDevice();
	}

	/**
	 * Returns the iOS device family, or null if there is no data.
	 */
	@Override
	public IosDeviceFamily getIosDeviceFamily() {
		return data == null ? null : data.getIosDeviceFamily();
	}

	/**
	 * Gets the MobileAssetData object which this proxy encapsulates.
	 */
	public MobileAssetData getMobileSession() {
		// Declared without @Override and returning MobileAssetData, so subclasses can narrow the
		// return type, as MobileAssetDataProxy2Validator does.
		return data;
	}

	/**
	 * Returns the Perfecto handset, or null if there is no data.
	 */
	@Override
	public PerfectoHandset getPerfectoHandset() {
		return data == null ? null : data.getPerfectoHandset();
	}

	/**
	 * Returns the platform, or null if there is no data.
	 */
	@Override
	public Platform getPlatform() {
		return data == null ? null : data.getPlatform();
	}

	/**
	 * Returns the current execution stage, which is always Stage.NONE here.
	 */
	@Override
	public Stage getStage() {
		// No execution takes place in this proxy, so the stage is fixed and never null.
		return Stage.NONE;
	}

	/**
	 * Returns the target, or null if there is no data.
	 */
	@Override
	public Target getTarget() {
		return data == null ? null : data.getTarget();
	}

	/**
	 * Returns the Testdroid handset, or null if there is no data.
	 */
	@Override
	public TestdroidHandset getTestdroidHandset() {
		return data == null ? null : data.getTestdroidHandset();
	}

	/**
	 * Returns the user name, or null if there is no data.
	 */
	@Override
	public String getUserName() {
		return data == null ? null : data.getUserName();
	}

	/**
	 * Returns the user password, or null if there is no data.
	 */
	@Override
	public String getUserPassword() {
		return data == null ? null : data.getUserPassword();
	}

	/**
	 * Returns the version, or null if there is no data.
	 */
	@Override
	public String getVersion() {
		return data == null ? null : data.getVersion();
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean isDeviceTypeSelectionEnabled() {
		// Pairs with setDeviceTypeSelectionEnabled doing nothing: the flag cannot be turned on
		// here.
		return false;
	}

	/**
	 * Returns the mixed mode of the data, or false if there is no data.
	 */
	@Override
	public boolean isMixedMode() {
		// Reports no mixed mode when there is no data.
		return data == null ? false : data.isMixedMode();
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void resetApplicationInfo() {
		// There is no application info to reset in this class.
		return;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setDeviceTypeSelectionEnabled(boolean deviceSelectionEnabled) {
		return;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void updateErrorForField(Object field, Status status) {
		// Errors are discarded because this class has no fields to attach them to.
		return;
	}
}
