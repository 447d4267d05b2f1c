package com.obvelor.lisa.mobile.assets.validators.impl;

import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataValidator;
import com.obvelor.lisa.mobile.assets.validators.Status;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.test.Configuration;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Proxy validator that forwards its calls to an encapsulated
 * MobileAssetDataValidator object.
 */
public class MobileAssetDataProxy2Validator extends MobileAssetDataProxyValidator {

	/**
	 * Initializes this proxy with the MobileAssetDataValidator object which is
	 * to receive all method calls from this proxy object.
	 */
	public MobileAssetDataProxy2Validator(MobileAssetDataValidator delegate) {
		// The delegate is stored as the base class's data, so every data getter inherited from
		// MobileAssetDataProxyValidator reads from this same validator. Only the
		// validator-specific methods below need overriding. A null delegate is accepted, and every
		// method here then returns its fallback value instead of throwing.
		super(delegate);
	}

	/**
	 * Returns the configurations of the encapsulated validator, or null if
	 * there is none.
	 */
	@Override
	public List<Configuration> getConfigurations() {
		// The delegate is fetched again on every call rather than cached, so all methods share the
		// one null check pattern. Returns null, not an empty list, when there is no delegate, so
		// callers must check for null.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getConfigurations();
	}

	/**
	 * Returns the application info of the encapsulated validator for the
	 * specified application, or null if there is no encapsulated validator.
	 * 
	 * @param app
	 *            the .app, .apk, or .ipa file containing the application
	 * @throws FileException
	 *             if the encapsulated validator fails to read the file
	 */
	@Override
	public Map<String, Object> getApplicationInfo(File app) throws FileException {
		// With no delegate the file is never read, so no FileException can be thrown and the
		// result is null rather than an empty map.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getApplicationInfo(app);
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Android device field.
	 */
	@Override
	public Object getFieldForAndroidDevice() {
		// Each getFieldFor method returns the delegate's own field object. That object is what
		// hasField and updateErrorForField expect, so fields from different validators should not
		// be mixed. Without a delegate the result is null, the same as the base class.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForAndroidDevice();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Android SDK version field.
	 */
	@Override
	public Object getFieldForAndroidSdkVersion() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForAndroidSdkVersion();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Appium host field.
	 */
	@Override
	public Object getFieldForAppiumHostName() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForAppiumHostName();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Appium URL field.
	 */
	@Override
	public Object getFieldForAppiumUrl() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForAppiumUrl();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Application field.
	 */
	@Override
	public Object getFieldForApplication() {
		// The same null fallback as the base class keeps behaviour unchanged when no delegate is
		// set.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForApplication();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Appurify device type
	 * field.
	 */
	@Override
	public Object getFieldForAppurifyDeviceType() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForAppurifyDeviceType();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the host field.
	 */
	@Override
	public Object getFieldForHostName() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForHostName();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the iOS device field.
	 */
	@Override
	public Object getFieldForIosDevice() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForIosDevice();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the iPhone/iPad field.
	 */
	@Override
	public Object getFieldForIosDeviceFamily() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForIosDeviceFamily();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the mixed mode field.
	 */
	@Override
	public Object getFieldForMixedMode() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForMixedMode();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Perfecto handset field.
	 */
	@Override
	public Object getFieldForPerfectoHandset() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForPerfectoHandset();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Platform field.
	 */
	@Override
	public Object getFieldForPlatform() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForPlatform();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Target field.
	 */
	@Override
	public Object getFieldForTarget() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForTarget();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the Testdroid handset field.
	 */
	@Override
	public Object getFieldForTestdroidHandset() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForTestdroidHandset();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the user name field.
	 */
	@Override
	public Object getFieldForUserName() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForUserName();
	}

	/**
	 * Returns a field that can be used for retrieving and updating error
	 * information for any errors associated with the user password field.
	 */
	@Override
	public Object getFieldForUserPassword() {
		// Only the field handle is passed through here; the password value itself comes from the
		// inherited getUserPassword.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getFieldForUserPassword();
	}

	/**
	 * Gets the MobileAssetDataValidator object which this proxy encapsulates.
	 */
	@Override
	public MobileAssetDataValidator getMobileSession() {
		// The cast always succeeds: the only constructor accepts a MobileAssetDataValidator, and
		// the base class field is private and is assigned only in its constructor. This override
		// lets every method here call validator methods without casting again.
		return (MobileAssetDataValidator) super.getMobileSession();
	}

	/**
	 * Gets the project directory of the encapsulated validator, or null if
	 * there is none.
	 */
	@Override
	public File getProjectDirectory() {
		// Without a delegate both project directory getters return null, so callers must handle a
		// missing directory.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getProjectDirectory();
	}

	/**
	 * Gets the project directory variable of the encapsulated validator, or
	 * null if there is none.
	 */
	@Override
	public String getProjectDirectoryVariable() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getProjectDirectoryVariable();
	}

	/**
	 * Returns the current execution stage of the encapsulated validator, or
	 * Stage.NONE if there is none.
	 */
	@Override
	public Stage getStage() {
		// The fallback is Stage.NONE instead of null, matching the base class, so callers can
		// compare stages without a null check.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? Stage.NONE : session.getStage();
	}

	/**
	 * Returns the version of Xcode tracked by the encapsulated validator, or
	 * null if there is none.
	 */
	@Override
	public XcodeVersion getVersionOfXcode() {
		// Both Xcode version getters return null when there is no delegate, not a default version.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getVersionOfXcode();
	}

	/**
	 * Returns the version of Xcode Instruments tracked by the encapsulated
	 * validator, or null if there is none.
	 */
	@Override
	public XcodeVersion getVersionOfXcodeInstruments() {
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? null : session.getVersionOfXcodeInstruments();
	}

	/**
	 * Returns the encapsulated validator's answer for the specified field, or
	 * false if there is no encapsulated validator.
	 * 
	 * @param field
	 *            the field to check
	 */
	@Override
	public boolean hasField(Object field) {
		// With no delegate there are no fields, so false matches the null results of the
		// getFieldFor methods.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? false : session.hasField(field);
	}

	/**
	 * Returns whether device type selection is enabled in the encapsulated
	 * validator, or false if there is none.
	 */
	@Override
	public boolean isDeviceTypeSelectionEnabled() {
		// False without a delegate matches the base class default.
		MobileAssetDataValidator session = getMobileSession();
		return session == null ? false : session.isDeviceTypeSelectionEnabled();
	}

	/**
	 * Resets the application info of the encapsulated validator, if any.
	 */
	@Override
	public void resetApplicationInfo() {
		// Setters and resets are silently ignored when there is no delegate, so a change made then
		// is lost, not deferred.
		MobileAssetDataValidator session = getMobileSession();
		if (session != null) {
			session.resetApplicationInfo();
		}
	}

	/**
	 * Sets whether device type selection is enabled in the encapsulated
	 * validator, if any.
	 * 
	 * @param deviceSelectionEnabled
	 *            the new value of the flag
	 */
	@Override
	public void setDeviceTypeSelectionEnabled(boolean deviceSelectionEnabled) {
		MobileAssetDataValidator session = getMobileSession();
		if (session != null) {
			session.setDeviceTypeSelectionEnabled(deviceSelectionEnabled);
		}
	}

	/**
	 * Updates the status associated with the specified field in the
	 * encapsulated validator, if any.
	 */
	@Override
	public void updateErrorForField(Object field, Status status) {
		// The status is passed unchanged. Whether the delegate copies or keeps the instance
		// depends on the delegate.
		MobileAssetDataValidator session = getMobileSession();
		if (session != null) {
			session.updateErrorForField(field, status);
		}
	}
}
