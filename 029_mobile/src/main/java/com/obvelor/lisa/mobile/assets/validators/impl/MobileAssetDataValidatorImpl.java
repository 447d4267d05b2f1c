/*
 * Validates a mobile test asset's settings (platform, target, application file, device and cloud
 * credentials) and returns the first failing Status, or OK. validate() runs the environment,
 * application, device and cloud steps in that order through chain(), so every step runs but only
 * the first error is kept. Within each step, checks are guarded by isOk so the earliest failing
 * check decides the result. Steps pass their status to per-field reporting through hasField and
 * updateErrorForField, and read settings through inherited getters. Here hasField is false and
 * getStage is NONE, so field updates and stage-bound device checks only take effect when a
 * subclass overrides them.
 */
package com.obvelor.lisa.mobile.assets.validators.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdk;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceUtils;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.assets.model.impl.MobileAssetDataImpl;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataMessages;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataValidator;
import com.obvelor.lisa.mobile.assets.validators.Status;
import com.obvelor.lisa.mobile.ios.Ios;
import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.ios.ipa.IpaProvisioningTool;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceFamilyUtils;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceUtils;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.Return;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.ZipUtils;
import com.obvelor.lisa.mobile.utils.model.Device;
import com.obvelor.lisa.mobile.utils.model.Source;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.version.Version;
import com.obvelor.lisa.test.Configuration;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract; the settings it checks come from the inherited data getters, and the ERR_ message
 * texts come from the implemented messages interface.
 */
public abstract class MobileAssetDataValidatorImpl extends MobileAssetDataImpl implements MobileAssetDataValidator, MobileAssetDataMessages, IosConstants {

	private static final Log LOGGER = LogFactory.getLog(MobileAssetDataValidatorImpl.class);

	/** Optimization: iPads can run iPhone-only applications. */
	private static final boolean OPT_IPAD_RUNS_IPHONE_APPS = true;

	/**
	 * Keeps the first error: a non-OK previous is returned unchanged, otherwise next replaces it.
	 * For example, chain(OK, E1) gives E1 and chain(E1, E2) gives E1; a null previous counts as
	 * OK.
	 */
	protected Status chain(Status previous, Status next) {
		return isOk(previous) ? next : previous;
	}

	/**
	 * Builds an uncategorised error; empty text is rejected by assertArgument before any Status is
	 * made.
	 */
	protected Status error(String text) {
		AssertUtils.assertArgument(! StringUtils.isEmpty(text), "The text cannot be empty");
		return new StatusImpl(text);
	}

	/**
	 * The category groups errors by setting; this class passes "application.file" and
	 * "application.provisioning".
	 */
	protected Status error(String category, String text) {
		AssertUtils.assertArgument(! StringUtils.isEmpty(category), "The category cannot be empty");
		AssertUtils.assertArgument(! StringUtils.isEmpty(text), "The text cannot be empty");
		return new StatusImpl(category, text);
	}

	@Override
	public Map<String, Object> getApplicationInfo(File fileApplication) throws FileException {
		// A FileException thrown here is caught in validateApplication, and its localized message
		// becomes the error text.
		return FileUtils.getApplicationInfo(fileApplication);
	}

	@Override
	public List<Configuration> getConfigurations() {
		// Subclasses override this to supply the configurations that getProperty searches.
		return null;
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Used by validateApplicationProvisioning to read MOBILE_PROVISION and IOS_CERTIFICATE,
		// with "" as the default.
		return LisaUtils.getProperty(getConfigurations(), key, defaultValue);
	};

	@Override
	public Stage getStage() {
		// With NONE, the attached-device checks for both CONFIGURATION and RUNTIME return OK at
		// once, and validateEnvironmentIos on a non-Mac returns OK.
		return Stage.NONE;
	};

	@Override
	public boolean hasField(Object logicalField) {
		// Returning false turns off every updateErrorForField call in this class; subclasses that
		// show fields override it.
		return false;
	}

	protected boolean isOk(Status status) {
		// A null status is treated as OK. This matters for validateDeviceAttached, which returns
		// null for non-attached targets.
		return status == null || status.getType() == Status.Type.OK;
	}

	@Override
	public Status validate() {
		LOGGER.debug("validate: begin");
		Status status = Status.OK;
		// chain evaluates its second argument before comparing, so all four steps run and report
		// to their fields even after an earlier step fails.
		status = chain(status, validateEnvironment());
		status = chain(status, validateApplication());
		status = chain(status, validateDevice());
		status = chain(status, validateCloud());
		LOGGER.debug(String.format("validate: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

	/**
	 * Resolves the configured path against the project directory, then checks in order: presence,
	 * existence, project containment, no "..", directory kind, extension by platform and target,
	 * readable application info, and provisioning. The final status is also reported to the
	 * application field.
	 */
	protected Status validateApplication() {

		LOGGER.debug("validateApplication: begin");

		Status status = Status.OK;

		// get application from configuration
		String application = getApplication();
		File fileApplication = null;
		Object logicalField = null;

		// converts the project directory
		String curlyLisaProj = getProjectDirectoryVariable();
		File dirProject = getProjectDirectory();
		LOGGER.debug(String.format("validateApplication: dirProject=%s", dirProject));
		// Uses forward slashes so the directory can be joined to a path written with the project
		// variable; it is empty when no project directory is known.
		String sDirProject = (dirProject == null) ? "" : dirProject.getAbsolutePath().replace(File.separatorChar, '/');
		if (isOk(status)) {
			// An empty path fails here. Every later check that dereferences application is guarded
			// by isOk, so a null path never reaches them.
			if (StringUtils.isEmpty(application)) {
				status = error("application.file", ERR_APPLICATION);
			}
		}
		if (isOk(status)) {
			if (StringUtils.isEmpty(curlyLisaProj)) {
				// since we do not have the project directory, we just hope that the
				// application path is correct
			} else {
				// The path must begin with the project variable, which is swapped for the real
				// directory. A trailing separator is first dropped from the directory, because the
				// remainder after the variable normally starts with one and the result would
				// otherwise contain a double separator.
				if (! application.startsWith(curlyLisaProj)) {
					status = error("application.file", MessageFormat.format(ERR_APPLICATION_NO_CURLY_LISA_PROJ, curlyLisaProj));
				} else {
					if (sDirProject.endsWith(ZipUtils.FILE_SEPARATOR_STRING)) {
						sDirProject = sDirProject.substring(0, sDirProject.length() - 1);
					}
					application = sDirProject + application.substring(curlyLisaProj.length());
				}
			}
		}
		LOGGER.debug(String.format("validateApplication: path=%s", application));
		// commons-io normalize returns null when ".." climbs above the root; the empty File built
		// then does not exist, so the existence check fails.
		String normalizedApplication = FilenameUtils.normalize(application);
		fileApplication = new File(normalizedApplication == null ? "" : normalizedApplication);
		LOGGER.debug(String.format("validateApplication: file=%s", fileApplication.getAbsolutePath()));
		// Stays true when there is no project directory, since containment cannot be tested.
		boolean isInProject = true;
		if (!StringUtils.isEmpty(sDirProject)) {
			String projectPrefix = sDirProject.endsWith(ZipUtils.FILE_SEPARATOR_STRING) ? sDirProject : sDirProject + ZipUtils.FILE_SEPARATOR_STRING;
			// Appending a separator lets the project directory itself match its prefix, and stops
			// a sibling such as "proj2/x" from matching the prefix "proj/".
			isInProject = application != null && (application + ZipUtils.FILE_SEPARATOR_STRING).startsWith(projectPrefix);
		}
		if (isOk(status)) {
			if (! fileApplication.exists()) {
				status = error("application.file", ERR_APPLICATION_FILE_DOES_NOT_EXIST);
			}
		}
		if (isOk(status)) {
			if (! isInProject) {
				status = error("application.file", ERR_APPLICATION_NOT_IN_PROJECT);
			}
		}
		// Rejects any ".." segment in the resolved, unnormalized path, even when normalization
		// produced an existing file inside the project.
		if (isOk(status)) {
			String[] tokens = application.replace(File.separatorChar, '/').split(ZipUtils.FILE_SEPARATOR_STRING);
			for (String token : tokens) {
				if ("..".equals(token)) {
					status = error("application.file", ERR_APPLICATION_NO_PARENT_PATHS);
					break;
				}
			}
		}
		if (isOk(status)) {
			// Only iOS accepts a directory, and only one whose name ends in ".app"; every other
			// platform rejects directories.
			if (fileApplication.isDirectory()) {
				switch (getPlatform()) {
				case IOS:
					if (! fileApplication.getName().endsWith(".app")) {
						status = error("application.file", ERR_APPLICATION_NOT_APP);
					}
					break;
				default:
					status = error("application.file", ERR_APPLICATION_FILE_IS_A_DIRECTORY);
					break;
				}
			}
		}
		if (isOk(status)) {
			// Allowed extensions for iOS: device targets accept .app, .ipa or .zip,
			// PERFECTO_MOBILE only .ipa, and SIMULATOR .app or .zip; other iOS targets are not
			// checked. Android needs .apk for every target.
			switch (getPlatform()) {
			case IOS:
				switch (getTarget()) {
				case ATTACHED_DEVICE:
				case APPURIFY:
					if (! StringUtils.endsWithOneOf(fileApplication.getName(), ".app", ".ipa", ".zip")) {
						status = error("application.file", ERR_APPLICATION_NOT_IPA);
					}
					break;
				case PERFECTO_MOBILE:
					if (! StringUtils.endsWithOneOf(fileApplication.getName(), ".ipa")) {
						status = error("application.file", ERR_APPLICATION_NOT_IPA);
					}
					break;
				case SIMULATOR:
					if (! StringUtils.endsWithOneOf(fileApplication.getName(), ".app", ".zip")) {
						status = error("application.file", ERR_APPLICATION_NOT_ZIP);
					}
					break;
				default: break;
				}
				break;
			case ANDROID:
				if (! fileApplication.getName().endsWith(".apk")) {
					status = error("application.file", ERR_APPLICATION_NOT_APK);
				}
				break;
			default:
				break;
			}
		}
		// Application info must be a non-empty map. A null or empty map and unexpected exceptions
		// give ERR_APPLICATION_FILE_INVALID, while a FileException passes its own message through.
		if (isOk(status)) {
			try {
				Map<String, Object> info = getApplicationInfo(fileApplication);
				if (info != null && info.size() > 0) {
					status = validateApplicationInfo(info);
				} else {
					try {
						throw new RuntimeException("Cannot extract application info");
					} catch (RuntimeException e1) {
						LOGGER.error("An error occurred while validating application info", e1);
						status = error("application.file", ERR_APPLICATION_FILE_INVALID);
					}
				}
			} catch (FileException e1) {
				LOGGER.error("An error occurred while extracting application info", e1);
				status = error(e1.getLocalizedMessage());
			} catch (Exception e1) {
				LOGGER.error("An error occurred while extracting application info", e1);
				status = error("application.file", ERR_APPLICATION_FILE_INVALID);
			}
		} else {
			// Reached only after an earlier check failed: info extraction is skipped and
			// resetApplicationInfo is called instead.
			resetApplicationInfo();
		}
		// provisioning
		if (isOk(status) && getTarget() == Target.ATTACHED_DEVICE) {
			status = validateApplicationProvisioning(fileApplication);
		}
		// logical field updating
		logicalField = getFieldForApplication();
		if (hasField(logicalField)) {
			updateErrorForField(logicalField, status);
		}
		LOGGER.debug(String.format("validateApplication: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

	/**
	 * Checks the extracted info against the chosen platform, target and device. The iOS branch
	 * checks the build platform name and device family, and the Android branch checks native
	 * architectures on emulators. Both collect the device's version and the app's minimum version,
	 * which are compared at the end together with the application-name check for PERFECTO_MOBILE.
	 */
	protected Status validateApplicationInfo(Map<String, Object> info) {

		LOGGER.debug("validateApplicationInfo: begin");
		/** The target */
		final Target target = getTarget();
		/** The device from the configuration */
		Device device = null;
		/** The version of the provided device */
		Version versionAvailable = null;
		/** The minimum iOS/Android version required by the app */
		Version versionRequested = null;
		/** The target platform */
		Platform platform = getPlatform();
		/** The iOS device family */
		IosDeviceFamily iosDeviceFamily = getIosDeviceFamily();
		Status status = Status.OK;
		switch (platform) {
		case IOS:
			LOGGER.debug("validateApplicationInfo: iOS");
			IosDevice iPhoneDevice = getIosDevice();
			device = iPhoneDevice;
			// The build platform must be "iphoneos" for ATTACHED_DEVICE, APPURIFY and
			// PERFECTO_MOBILE, and "iphonesimulator" for SIMULATOR and SAUCELABS; a missing value
			// fails first.
			String sPlatformName = (String) info.get("DTPlatformName");
			LOGGER.debug(String.format("validateApplication: %s:%s", "DTPlatformName", sPlatformName));
			if (isOk(status)) {
				if (StringUtils.isEmpty(sPlatformName)) {
					status = error(ERR_ATTR_PLATFORM_NAME_EMPTY);
				}
			}
			if (isOk(status)) {
				switch (target) {
				case ATTACHED_DEVICE:
					LOGGER.debug("validateApplicationInfo: attached device");
					if (! "iphoneos".equals(sPlatformName)) {
						status = error(ERR_APPLICATION_NOT_FOR_DEVICE);
					}
					break;
				case APPURIFY:
				case PERFECTO_MOBILE:
					if (! ("iphoneos".equals(sPlatformName))) {
						status = error(ERR_APPLICATION_NOT_FOR_DEVICE);
					}
					break;
				case SIMULATOR:
					LOGGER.debug("validateApplicationInfo: simulator");
					// A simulator chosen as ANY has no concrete version, so device is cleared and
					// the version comparison below is skipped.
					if (IosDeviceUtils.isAny((IosDevice) device)) {
						device = null;
					}
					if (! "iphonesimulator".equals(sPlatformName)) {
						status = error(ERR_APPLICATION_NOT_FOR_SIMULATOR);
					}
					break;
				case SAUCELABS:
					LOGGER.debug("validateApplicationInfo: SauceLabs");
					if (! "iphonesimulator".equals(sPlatformName)) {
						status = error(ERR_APPLICATION_NOT_FOR_SIMULATOR);
					}
					break;
				default:
					break;
				}
			}
			if (isOk(status)) {
				// Versions are collected only when the device has a version; if MinimumOSVersion
				// is missing, versionRequested stays null and no comparison is made.
				if (device != null && ! StringUtils.isEmpty(device.getVersion())) {
					versionAvailable = IosVersion.byName(device.getVersion());
					String sMinumumVersion = (String) info.get("MinimumOSVersion");
					if (sMinumumVersion != null) {
						versionRequested = IosVersion.byName(sMinumumVersion);
					}
				}
				// UIDeviceFamily may be a single Integer or an array, and non-Integer array
				// entries are dropped. Here 1 is the value tested for the IPHONE family and 2 for
				// IPAD.
				Object o = info.get("UIDeviceFamily");
				if (o != null) {
					List<Integer> families = new ArrayList<Integer>();
					if (o instanceof Integer) {
						families.add((Integer) o);
					} else if (o instanceof Object[]) {
						for (Object v : (Object[]) o) {
							if (v instanceof Integer) {
								families.add((Integer) v);
							}
						}
					}
					boolean isOK = families.contains(new Integer(1));
					boolean isOpt = families.contains(new Integer(2));
					if (platform == Platform.IOS) {
						if (iosDeviceFamily == IosDeviceFamily.IPHONE) {
							if (! isOK) {
								status = error(ERR_APPLICATION_NOT_FOR_IPHONE);
								// This break leaves the platform switch at once, with status
								// already holding the error.
								break;
							}
						}
						// An iPad chosen for an app without family 2 only logs, because the flag
						// allows iPads to run iPhone apps.
						if (iosDeviceFamily == IosDeviceFamily.IPAD) {
							if (! isOpt) {
								if (OPT_IPAD_RUNS_IPHONE_APPS) {
									LOGGER.debug("validateApplicationInfo: running an iPhone-only app on an iPad is possible but not recommended");
								}
							}
						}
					}
				}
			}
			break;
		case ANDROID:
			LOGGER.debug("validateApplicationInfo: Android");
			AndroidDevice androidDevice = getAndroidDevice();
			device = androidDevice;
			switch (target) {
			case ATTACHED_DEVICE:
				LOGGER.debug("validateApplicationInfo: attached device");
				break;
			case EMULATOR:
				LOGGER.debug("validateApplicationInfo: emulator");
				// Only emulators are checked. With product "vbox86p", libraries that are all ARM
				// fail: ["armeabi-v7a"] sets arm and not x86, giving an error, while adding "x86"
				// passes. A null device (ANY) skips this check.
				String[] aArchitectures = (String[]) info.get("nativeArch");
				if (aArchitectures != null && aArchitectures.length > 0) {
					// device can be null in case of ANY, no warnings possible
					if (device != null) {
						// at least one architecture is declared
						boolean arm = false;
						boolean x86 = false;
						for (String architecture : aArchitectures) {
							arm |= architecture.startsWith("arm");
							x86 |= architecture.startsWith("x86");
						}
						if (StringUtils.equal(androidDevice.getProduct(), "vbox86p") && arm && ! x86) {
							status = error(MessageFormat.format(ERR_AVD_NO_SUPPORT_FOR_ARCHITECTURE, StringUtils.toCommaSeparatedList(aArchitectures)));
						}
					}
				}
				break;
			default:
				break;
			}
			LOGGER.debug(String.format("validateApplicationInfo: device: %s", device));
			// The device version is read by name and the app minimum by API level. A missing or
			// non-numeric minSdkVersion is only logged, which leaves versionRequested null and
			// skips the comparison.
			if (device != null && ! StringUtils.isEmpty(device.getVersion())) {
				versionAvailable = AndroidSdkVersion.byName(device.getVersion());
				String sMinumumVersion = (String) info.get("minSdkVersion");
				try {
					Integer minumumApiLevel = Integer.parseInt(sMinumumVersion);
					versionRequested = AndroidSdkVersion.byApiLevel(minumumApiLevel);
				} catch (NumberFormatException e) {
					LOGGER.error(String.format("An error occurred while converting the minimum SDK version: %s", sMinumumVersion));
				} catch (NullPointerException e) {
					LOGGER.error(String.format("An error occurred while converting the minimum SDK version: %s", sMinumumVersion));
				}
			}
			break;
		default:
			break;
		}
		// for all platforms
		if (isOk(status)) {
			// PERFECTO_MOBILE needs a non-empty display name, CFBundleDisplayName on iOS or
			// application-label on Android; on other platforms the key stays "" and the lookup is
			// made with it.
			switch (getTarget()) {
			case PERFECTO_MOBILE:
				String keyApplicationName = "";
				switch (getPlatform()) {
				case IOS:
					keyApplicationName = "CFBundleDisplayName";
					break;
				case ANDROID:
					keyApplicationName = "application-label";
					break;
				default:
					break;
				}
				Object sApplicationName = info.get(keyApplicationName);
				if (sApplicationName != null && ! StringUtils.isEmpty(sApplicationName.toString())) {
					LOGGER.debug(String.format("validateApplicationInfo: found application name for Perfecto: %s", sApplicationName));
				} else {
					status = error(ERR_APPLICATION_CANNOT_DETERMINE_NAME);
				}
				break;
			default:
				break;
			}
		}
		if (isOk(status)) {
			LOGGER.debug(String.format("validateApplicationInfo: version requested: %s, available: %s",
					versionRequested == null ? null : versionRequested.getName(),
					versionAvailable == null ? null : versionAvailable.getName()));
			// Versions are compared by code and only when both are known, e.g. a device code below
			// the app's minimum code gives ERR_DEVICE_TOO_OLD with both names.
			if (versionAvailable != null && versionRequested != null) {
				if (versionAvailable.getCode() < versionRequested.getCode()) {
					status = error(MessageFormat.format(ERR_DEVICE_TOO_OLD, versionAvailable.getName(), versionRequested.getName()));
				}
			}
		}
		LOGGER.debug(String.format("validateApplicationInfo: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

	/**
	 * iOS only. When both MOBILE_PROVISION and IOS_CERTIFICATE are set, re-signing is expected and
	 * the provisioning list is not checked.
	 */
	protected Status validateApplicationProvisioning(File fileApplication) {

		Status status = Status.OK;
		Object o = null;
		String udid = null;
		boolean isOk = true;
		boolean doResign = false;
		List<String> devices = null;

		switch (getPlatform()) {
		case IOS:
			// automatic re-signing
			String mobileProvision = getProperty("MOBILE_PROVISION", "");
			String iosCertificate = getProperty("IOS_CERTIFICATE", "");
			doResign = ! StringUtils.isEmpty(mobileProvision) && ! StringUtils.isEmpty(iosCertificate);
			LOGGER.debug(String.format("validateApplication: automatic re-signing: %b", doResign));
			if (! doResign) {
				// check also if provisioned for single device
				o = getIosDevice();
				// A missing device becomes "", which makes udid empty and skips the check; a
				// device supplies its uuid.
				if (o == null) {
					o = "";
				}
				udid = o instanceof IosDevice ? ((IosDevice) o).getUuid() : o.toString();
				if (! StringUtils.isEmpty(udid)) {
					isOk = false;
					// The udid must match one provisioned device, ignoring case; an empty
					// provisioned list is accepted.
					devices = IpaProvisioningTool.INSTANCE.getProvisionedDevices(fileApplication);
					if (devices.size() > 0) {
						for (String device : devices) {
							if (device.toLowerCase().equals(udid.toLowerCase())) {
								isOk = true;
								break;
							}
						}
						if (! isOk) {
							status = error("application.provisioning", ERR_APPLICATION_NOT_PROVISIONED_FOR_DEVICE);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return status;
	}

	/**
	 * Non-cloud targets return OK before logging; a null target fails the assertion. Each field
	 * gets only its own status, because statusForField is reset before each check, while status
	 * keeps the first error across fields.
	 */
	protected Status validateCloud() {
		Status status = Status.OK;
		Status statusForField = Status.OK;
		Object logicalField = null;
		Target target = getTarget();
		AssertUtils.assertArgument(target != null, "Cannot determine the target");
		if (! target.isCloud()) {
			return status;
		}
		LOGGER.debug("validateCloud: begin");
		String hostName = getHostName();
		String userName = getUserName();
		String password = getUserPassword();
		switch (getTarget()) {
		case APPURIFY:
			// Tracks only the key and secret, so device-type selection is enabled when both are
			// filled even if the device type itself fails.
			Status statusForAppurifyUserNamePassword = Status.OK;
			statusForField = Status.OK;
			if (StringUtils.isEmpty(userName)) {
				statusForField = error(ERR_APPURIFY_EMPTY_DEVELOPER_KEY);
			}
			logicalField = getFieldForUserName();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			statusForAppurifyUserNamePassword = chain(statusForAppurifyUserNamePassword, statusForField);
			statusForField = Status.OK;
			if (StringUtils.isEmpty(password)) {
				statusForField = error(ERR_APPURIFY_EMPTY_SECRET);
			}
			logicalField = getFieldForUserPassword();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			statusForAppurifyUserNamePassword = chain(statusForAppurifyUserNamePassword, statusForField);
			statusForField = Status.OK;
			AppurifyDeviceType appurifyDeviceType = getAppurifyDeviceType();
			if (appurifyDeviceType == null) {
				statusForField = error(ERR_APPURIFY_DEVICE_TYPE_EMPTY);
			} else {
				// ANY skips the availability check; any other type needs the available flag and a
				// non-zero count.
				if (appurifyDeviceType != AppurifyDeviceType.ANY) {
					if (! appurifyDeviceType.isHas_available_device() || appurifyDeviceType.getAvailable_devices_count() == 0) {
						statusForField = error(ERR_APPURIFY_DEVICE_NOT_AVAILABLE);
					}
				}
			}
			logicalField = getFieldForAppurifyDeviceType();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			setDeviceTypeSelectionEnabled(isOk(statusForAppurifyUserNamePassword));
			break;
		case PERFECTO_MOBILE:
			statusForField = Status.OK;
			// An empty host name and one that fails isHostName give different errors; only one is
			// reported.
			if (StringUtils.isEmpty(hostName)) {
				statusForField = error(ERR_PERFECTO_EMPTY_HOST_NAME);
			}
			else if (! StringUtils.isHostName(hostName)) {
				statusForField = error(ERR_PERFECTO_ILLEGAL_HOST_NAME);
			}
			logicalField = getFieldForHostName();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			statusForField = Status.OK;
			if (StringUtils.isEmpty(userName)) {
				statusForField = error(ERR_PERFECTO_EMPTY_USER_NAME);
			}
			logicalField = getFieldForUserName();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			statusForField = Status.OK;
			if (StringUtils.isEmpty(password)) {
				statusForField = error(ERR_PERFECTO_EMPTY_PASSWORD);
			}
			logicalField = getFieldForUserPassword();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			break;
		case SAUCELABS:
			statusForField = Status.OK;
			// This target reads the user name field and uses the password field as the access key.
			if (StringUtils.isEmpty(userName)) {
				statusForField = error(ERR_SAUCELABS_EMPTY_USER_NAME);
			}
			logicalField = getFieldForUserName();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			statusForField = Status.OK;
			if (StringUtils.isEmpty(password)) {
				statusForField = error(ERR_SAUCELABS_EMPTY_USER_ACCESS_KEY);
			}
			logicalField = getFieldForUserPassword();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, statusForField);
			}
			status = chain(status, statusForField);
			break;
		default:
			break;
		}
		LOGGER.debug(String.format("validateCloud: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

	/**
	 * Checks the chosen device per platform and target, then reports the status to the iOS or
	 * Android device field. Attached devices are delegated to validateDeviceAttached.
	 */
	protected Status validateDevice() {

		LOGGER.debug("validateDevice: begin");

		Status status = Status.OK;
		Object logicalField = null;

		Platform platform = getPlatform();
		Target target = getTarget();

		switch (platform) {
		case IOS:
			IosDevice device = getIosDevice();
			IosDeviceFamily family = getIosDeviceFamily();
			switch (target) {
			case ATTACHED_DEVICE:
				status = chain(status, validateDeviceAttached());
				break;
			case SIMULATOR:
				// A simulator must be chosen. Its family is derived from its name, with ANY as the
				// fallback, and an error is raised only when IPHONE is required: e.g. required
				// IPHONE and a name giving IPAD or ANY yields ERR_CHOOSE_IPHONE_SIMULATOR.
				if (device == null) {
					status = error(ERR_EMPTY_SIMULATOR);
				} else {
					if (! StringUtils.isEmpty(device.getName())) {
						IosDeviceFamily iosDeviceFamily = IosDeviceFamilyUtils.getFamilyFromName(device.getName(), IosDeviceFamily.ANY);
						if (family != IosDeviceFamily.ANY && iosDeviceFamily != family) {
							switch (family) {
							case IPHONE:
								status = error(ERR_CHOOSE_IPHONE_SIMULATOR);
								break;
							default:
								break;
							}
						}
					}
				}
				break;
			default:
				break;
			}
			logicalField = getFieldForIosDevice();
			if (hasField(logicalField)) {
				updateErrorForField(logicalField, status);
			}
			break;
		case ANDROID:
			AndroidDevice d = getAndroidDevice();
			switch (target) {
			case ATTACHED_DEVICE:
				status = chain(status, validateDeviceAttached());
				break;
			case EMULATOR:
				if (isOk(status)) {
					if (d == null) {
						status = error(ERR_EMPTY_AVD);
					}
				}
				if (isOk(status)) {
					// Reached only with a non-null device, because of the isOk guard; the device
					// must be ANY or an emulator.
					if (! AndroidDeviceUtils.isAny(d) && ! d.isEmulator()) {
						status = error(ERR_ANDROID_DEVICE_IS_NOT_EMULATOR);
					}
				}
				break;
			default:
				break;
			}
			logicalField = getFieldForAndroidDevice();
			if (logicalField != null && hasField(logicalField)) {
				updateErrorForField(logicalField, status);
			}
			break;
		default:
			break;
		}
		LOGGER.debug(String.format("validateDevice: end, returning %s", status));
		return status;
	}

	/**
	 * Returns null for other targets, which chain and isOk treat as OK. The configuration check
	 * runs before the runtime check, and each returns OK unless getStage matches its own stage.
	 */
	protected Status validateDeviceAttached() {
		Status status = Status.OK;
		if (getTarget() != Target.ATTACHED_DEVICE) {
			return null;
		}
		status = chain(status, validateDeviceAttachedAtConfiguration());
		status = chain(status, validateDeviceAttachedAtRuntime());
		return status;
	}

	/**
	 * Return.value calls act as early exits, and the catch below takes the status from the Return.
	 * This stage checks only the configured device, without querying what is attached.
	 */
	protected Status validateDeviceAttachedAtConfiguration() {

		Status status = Status.OK;

		try
		{
			if (getStage() != Stage.CONFIGURATION) {
				Return.value(status);
			}

			Target target = getTarget();
			if (target != Target.ATTACHED_DEVICE) {
				Return.value(status);
			}
			LOGGER.debug("validateDeviceAttachedAtConfiguration: begin");

			Platform platform = getPlatform();
			// A missing platform is treated as Android.
			if (platform == null) {
				platform = Platform.ANDROID;
			}
			switch (platform) {
			case IOS:
				IosDevice iosDevice = getIosDevice();
				LOGGER.debug(String.format("validateDeviceAttachedAtConfiguration: iOS device: %s", iosDevice));
				// A missing device or a simulator counts as not attached.
				if (iosDevice == null || iosDevice.isSimulator()) {
					status = error(ERR_CANNOT_FIND_ATTACHED_IOS_DEVICE);
					Return.value(status);
				}
				break;
			case ANDROID:
				AndroidDevice androidDevice = getAndroidDevice();
				LOGGER.debug(String.format("validateDeviceAttachedAtConfiguration: Android device: %s", androidDevice));
				if (androidDevice == null || androidDevice.isEmulator()) {
					status = error(ERR_CANNOT_FIND_ATTACHED_ANDROID_DEVICE);
					Return.value(status);
				}
				break;
			default:
				break;
			}
		}
		catch (Return e) {
			status = (Status)e.getValue();
		}
		LOGGER.debug(String.format("validateDeviceAttachedAtConfiguration: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

	/**
	 * Queries the attached non-simulator or non-emulator devices and resolves the configured one;
	 * failure to find it gives the platform's ERR_CANNOT_FIND_ATTACHED error.
	 */
	protected Status validateDeviceAttachedAtRuntime() {

		Status status = Status.OK;

		try {

			if (getStage() != Stage.RUNTIME) {
				Return.value(status);
			}

			Target target = getTarget();
			if (target != Target.ATTACHED_DEVICE) {
				Return.value(status);
			}
			LOGGER.debug("validateDeviceAttachedAtRuntime: begin");

			Platform platform = getPlatform();
			if (platform == null) {
				platform = Platform.ANDROID;
			}
			switch (platform) {
			case IOS:
				IosDevice requestedDevice = getIosDevice(); // can be ANY
				if (requestedDevice == null) {
					requestedDevice = IosDevice.ANY;
				}
				IosDevice solvedDevice = null;
				LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: looking for iOS device: %s", requestedDevice));
				// retrieves the attached (non-simulator) devices
				try {
					IosDeviceSource source = Ios.INSTANCE.getDeviceSource();
					List<IosDevice> devices = source.query();
					devices = source.filter(devices, new IosDeviceSource.IsSimulator().negate());
					// ANY resolves to the first attached device, while a specific device needs an
					// equal entry; a SourceException is only logged, leaving solvedDevice null and
					// therefore an error.
					if (IosDeviceUtils.isAny(requestedDevice)) {
						solvedDevice = devices.size() == 0 ? null : devices.get(0);
					} else {
						solvedDevice = source.find(devices, new Source.Equals(requestedDevice), null);
					}
				} catch (SourceException e) {
					LOGGER.error("An error occurred while retrieving the list of iOS devices", e);
				}
				if (solvedDevice == null) {
					status = error(ERR_CANNOT_FIND_ATTACHED_IOS_DEVICE);
				} else {
					LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: found %s", solvedDevice));
				}
				break;
			case ANDROID:
				AndroidDevice requestedAndroidDevice = getAndroidDevice(); // can be ANY
				if (requestedAndroidDevice == null) {
					requestedAndroidDevice = AndroidDeviceSource.ANY;
				}
				AndroidDevice solvedAndroidDevice = null;
				LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: looking for Android device: %s", requestedAndroidDevice));
				int size = 0;
				// a second attempt is made after a reset when no device is found
				for (int i = 0; i < 2 && size == 0; i++) {
					try {
						AndroidDeviceSource source = Android.INSTANCE.getDeviceSource();
						List<AndroidDevice> devices = source.query();
						devices = source.filter(devices, new AndroidDeviceSource.IsEmulator().negate());
						size = devices.size();
						if (size == 0 && i == 0) {
							LOGGER.warn("validateDeviceAttachedAtRuntime: performing Android hard reset...");
							Android.INSTANCE.reset();
						}
						else {
							if (AndroidDeviceSource.ANY.equals(requestedAndroidDevice)) {
								solvedAndroidDevice = devices.size() == 0 ? null : devices.get(0);
								LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: solved ANY device to %s",
										solvedAndroidDevice));
							} else {
								// Specific devices are matched by uuid only.
								solvedAndroidDevice = source.find(devices, new AndroidDeviceSource.MatchesUuid(requestedAndroidDevice.getUuid()), null);
							}
						}
					} catch (AndroidSdkException e) {
						break;
					} catch (SourceException e) {
						LOGGER.error("An error occurred while searching for Android devices", e);
					}
				}
				if (solvedAndroidDevice == null) {
					LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: %s is not attached", requestedAndroidDevice));
					status = error(ERR_CANNOT_FIND_ATTACHED_ANDROID_DEVICE);
				} else {
					LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: found %s", solvedAndroidDevice));
				}
				break;
			default:
				break;
			}
		} catch (Return e) {
			status = (Status)e.getValue();
		} catch (RuntimeException e) {
			LOGGER.error("An error occurred while validating attached device at runtime", e);
		}
		LOGGER.debug(String.format("validateDeviceAttachedAtRuntime: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

	/**
	 * Each check returns OK unless its platform is selected, so at most one does real work.
	 */
	protected Status validateEnvironment() {
		LOGGER.debug("validateEnvironment: begin");
		Status status = Status.OK;
		status = chain(status, validateEnvironmentAndroid());
		status = chain(status, validateEnvironmentIos());
		LOGGER.debug("validateEnvironment: end");
		return status;
	}

	/**
	 * Requires ANDROID_HOME to resolve and then every AndroidConstants.Cmd to resolve; the first
	 * failure stops further checks, and the result is reported to the platform field.
	 */
	protected Status validateEnvironmentAndroid() {
		Platform device = getPlatform();
		if (device != Platform.ANDROID) {
			return Status.OK;
		}
		LOGGER.debug("validateEnvironmentAndroid: begin");
		AndroidSdk sdk = Android.INSTANCE.getSdk();
		Status status = Status.OK;
		switch (device) {
		case ANDROID:
			try {
				File dirAndroidHome = sdk.getAndroidHome();
				LOGGER.info(String.format("validateEnvironmentAndroid: ANDROID_HOME: %s", dirAndroidHome.getAbsolutePath()));
			} catch (AndroidSdkException e) {
				status = error(e.getLocalizedMessage());
				LOGGER.error("An error occurred while retrieving the value of ANDROID_HOME", e);
				// Leaves the switch, so the command checks are skipped once ANDROID_HOME fails.
				break;
			}
			for (AndroidConstants.Cmd cmd : AndroidConstants.Cmd.values()) {
				String sCmd = cmd.toString().toLowerCase();
				try {
					String commandPath = sdk.getCmd(cmd);
					LOGGER.info(String.format("validateEnvironmentAndroid: %s: %s", sCmd, commandPath));
				} catch (AndroidSdkException e) {
					status = error(String.format("An error occurred while retrieving the %s command", sCmd));
					LOGGER.error(status, e);
					break;
				}
			}
			break;
		default:
			break;
		}
		// logical field updating
		Object logicalField = getFieldForPlatform();
		if (hasField(logicalField)) {
			updateErrorForField(logicalField, status);
		}
		LOGGER.debug(String.format("validateEnvironmentAndroid: end, returning %s", status == Status.OK ? "OK" : status));
		return status;
	}

	protected Status validateEnvironmentIos() {
		Platform platform = getPlatform();
		Target target = getTarget();
		if (platform != Platform.IOS) {
			return Status.OK;
		}
		// Cloud targets skip the local Xcode checks. Off a Mac, an error is raised only at
		// RUNTIME, so configuration on other systems still passes.
		if (target == Target.APPURIFY || target == Target.SAUCELABS || target == Target.PERFECTO_MOBILE) {
			// in these cases we can assume that we are using remote cloud and
			// the environment tests are skipped
			return Status.OK;
		}
		// platform check
		if (! OsUtils.isMac()) {
			if (getStage() == Stage.RUNTIME) {
				return error(ERR_OSX_ONLY);
			} else {
				return Status.OK;
			}
		}
		LOGGER.debug("validateEnvironmentIos: begin");
		Status status = Status.OK;
		XcodeVersion xcodeVersion = getVersionOfXcode();
		XcodeVersion xcodeInstrumentsVersion = getVersionOfXcodeInstruments();
		// Order: Xcode present, Instruments present, Xcode code within lowest..highest, then the
		// same major by integer division by 10. For example codes 61 and 62 give 6 and 6 and pass,
		// while 61 and 70 give 6 and 7 and fail.
		if (xcodeVersion == null) {
			status = error(ERR_XCODE_NOT_AVAILABLE);
		} else {
			if (xcodeInstrumentsVersion == null) {
				status = error(ERR_XCODE_INSTRUMENTS_NOT_AVAILABLE);
			} else {
				if (xcodeVersion.getCode() < XcodeVersion.lowest().getCode()) {
					status = error(MessageFormat.format(ERR_XCODE_VERSION_OLDER_THAN_LOWEST, XcodeVersion.lowest().getName()));
				} else if (xcodeVersion.getCode() > XcodeVersion.highest().getCode()) {
					status = error(MessageFormat.format(ERR_XCODE_VERSION_NEWER_THAN_HIGHEST,
							xcodeVersion.getName(), XcodeVersion.highest().getName()));
				} else if (xcodeVersion.getCode() / 10 != xcodeInstrumentsVersion.getCode() / 10) {
					status = error(MessageFormat.format(ERR_XCODE_INSTRUMENTS_VERSION_DOES_NOT_MATCH, xcodeInstrumentsVersion.getName(), xcodeVersion.getName()));
				}
			}
		}
		// logical field updating
		Object logicalField = getFieldForPlatform();
		if (hasField(logicalField)) {
			updateErrorForField(logicalField, status);
		}
		LOGGER.debug(String.format("validateEnvironmentIos: end, returning %s", isOk(status) ? "OK" : status));
		return status;
	}

}
