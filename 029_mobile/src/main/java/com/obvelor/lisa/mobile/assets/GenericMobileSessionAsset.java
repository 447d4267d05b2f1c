/*
 * Turns the stored settings of a mobile-session asset into a connected MobileSession for a test
 * run. Each setting lives in a per-instance SpecPayload. createInstance reads these settings
 * through an AssetContext into a MobileAssetData and then branches on the remoteSession flag. The
 * local-or-cloud path reads metadata from the application file, copies the data and resolves a
 * concrete device or handset for the target through the update steps, then validates the copy and
 * hands it to a creator chosen by target and platform. The remote path skips metadata, update and
 * validation, asks the remote host for a device and uses the remoteApplication field as the app;
 * each leaf creator builds its session and calls connect before returning it.
 */
package com.obvelor.lisa.mobile.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.mobile.MobileContext;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidDebugBridge;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.devices.AndroidDevice;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceUtils;
import com.obvelor.lisa.mobile.android.genymotion.Genymotion;
import com.obvelor.lisa.mobile.appium.assets.AppurifyAppiumSession;
import com.obvelor.lisa.mobile.appium.assets.CloudAppiumSession;
import com.obvelor.lisa.mobile.appium.assets.LocalAppiumSession;
import com.obvelor.lisa.mobile.appium.assets.MobileAssetConstants;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.assets.TestdroidAppiumSession;
import com.obvelor.lisa.mobile.appium.testdroid.TestdroidHelper;
import com.obvelor.lisa.mobile.appurify.AppurifyClient;
import com.obvelor.lisa.mobile.appurify.AppurifyClientException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeSource;
import com.obvelor.lisa.mobile.appurify.AppurifyUtils;
import com.obvelor.lisa.mobile.assets.model.MobileAssetData;
import com.obvelor.lisa.mobile.assets.model.MobileAssetDataBean;
import com.obvelor.lisa.mobile.assets.model.MobileAssetDataFactory;
import com.obvelor.lisa.mobile.assets.model.impl.MobileAssetDataSpecListImpl;
import com.obvelor.lisa.mobile.assets.utils.SpecPayloadUtils;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataMessages;
import com.obvelor.lisa.mobile.assets.validators.MobileAssetDataValidator;
import com.obvelor.lisa.mobile.assets.validators.Status;
import com.obvelor.lisa.mobile.assets.validators.ValidationException;
import com.obvelor.lisa.mobile.assets.validators.impl.MobileAssetDataProxyValidator;
import com.obvelor.lisa.mobile.ios.Ios;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.ios.utils.IosDeviceUtils;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;
import com.obvelor.lisa.mobile.perfecto.PerfectoAppiumSession;
import com.obvelor.lisa.mobile.perfecto.PerfectoException;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSource;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSourceFactory;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandset;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSource;
import com.obvelor.lisa.mobile.testdroid.TestdroidHandsetSourceFactory;
import com.obvelor.lisa.mobile.ui.editors.GenericMobileSessionEditor;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.model.SourceException;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestRunException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the class as a selectable asset whose instances are MobileSession objects; the type
 * string given here is the same literal that getType returns.
 */
@AssetClass(categoryI18N="com.obvelor.lisa.mobile.ModuleMobile#autogen.mobile.appium.assets.MobileSessionAsset.str.5", classI18N="com.obvelor.lisa.mobile.ModuleMobile#mobile.appium.GenericMobileSession.class", typeI18N="com.obvelor.lisa.mobile.ModuleMobile#mobile.appium.GenericMobileSession.class", descriptionI18N="com.obvelor.lisa.mobile.ModuleMobile#mobile.appium.GenericMobileSession.description", usages={AssetClassUsage.SELECTABLE}, type="com.obvelor.lisa.mobile.appium.assets.MobileSession", tag="GenericMobileSessionAsset")
public class GenericMobileSessionAsset extends AbstractSpecRuntimeAsset<MobileSession> implements MobileAssetConstants, MobileAssetDataMessages
{
	// Resolved once from the module resources when the class loads; generateName returns it
	// whatever context it is given.
	final static private String ASSET_NAME = ModuleMobile.resources.get("mobile.appium.GenericMobileSession.class");
	// The public static specs serve as templates under the key strings given here; an instance
	// never reads them directly but works on the copies made by cloneMetaData in the sp fields
	// below.
	public static final SpecPayload<Boolean> SPEC_CORDOVA = SpecPayloadUtils.createBooleanSpec("Phonegap");
	public static final SpecPayload<Boolean> SPEC_MIXED_MODE = SpecPayloadUtils.createBooleanSpec("mixedMode");
	public static final SpecPayload<String> SPEC_ANDROID_DEVICE = SpecPayloadUtils.createStringSpec("androidDevice");
	// Although deprecated, this spec is still cloned into spAndroidAvd and listed in
	// createSpecParameterList, so a stored value for it is still read into the asset data.
	@Deprecated
	public static final SpecPayload<String> SPEC_ANDROID_AVD = SpecPayloadUtils.createStringSpec("androidAvd");
	public static final SpecPayload<String> SPEC_APP_ACTIVITY = SpecPayloadUtils.createStringSpec("app_activity");
	public static final SpecPayload<String> SPEC_APP_PACKAGE = SpecPayloadUtils.createStringSpec("app_package");
	public static final SpecPayload<String> SPEC_APP = SpecPayloadUtils.createStringSpec("app");
	public static final SpecPayload<String> SPEC_APPIUM_HOST_NAME = SpecPayloadUtils.createStringSpec("appiumHostName");
	public static final SpecPayload<String> SPEC_APPIUM_URL = SpecPayloadUtils.createStringSpec("appiumServer");
	public static final SpecPayload<String> SPEC_APPURIFY_DEVICE_TYPE = SpecPayloadUtils.createStringSpec("appurifyDeviceType");
	public static final SpecPayload<String> SPEC_HANDSET_ID = SpecPayloadUtils.createStringSpec("handsetId");
	public static final SpecPayload<String> SPEC_HOST_NAME = SpecPayloadUtils.createStringSpec("hostName");
	public static final SpecPayload<String> SPEC_IOS_DEVICE_FAMILY = SpecPayloadUtils.createStringSpec("iosDeviceFamily");
	public static final SpecPayload<String> SPEC_IOS_DEVICE = SpecPayloadUtils.createStringSpec("iosDevice");
	@Deprecated
	public static final SpecPayload<String> SPEC_IOS_SIMULATOR = SpecPayloadUtils.createStringSpec("iosSimulator");
	public static final SpecPayload<String> SPEC_PERFECTO_HANDSET = SpecPayloadUtils.createStringSpec("perfectoHandset");
	public static final SpecPayload<String> SPEC_PLATFORM = SpecPayloadUtils.createStringSpec("platform");
	public static final SpecPayload<String> SPEC_TESTDROID_HANDSET = SpecPayloadUtils.createStringSpec("testdroidHandset");
	public static final SpecPayload<String> SPEC_USER_NAME = SpecPayloadUtils.createStringSpec("userName");
	// Built with createPasswordSpec, unlike its neighbours; its value is read back as the Appurify
	// secret, the SauceLabs access key and the Perfecto and Testdroid password.
	public static final SpecPayload<String> SPEC_USER_PASSWORD = SpecPayloadUtils.createPasswordSpec("userPassword");
	public static final SpecPayload<String> SPEC_VERSION = SpecPayloadUtils.createStringSpec("version");
	public static final SpecPayload<String> SPEC_TARGET = SpecPayloadUtils.createStringSpec("target");
	@Deprecated
	public static final SpecPayload<String> SPEC_USB_DEVICE = SpecPayloadUtils.createStringSpec("usbDevice");

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Software Ltd.  All rights reserved";
	// Message pattern with two placeholders, filled with the application path and this asset's
	// name, both in extractApplicationInfo and in updateIosDevice.
	@NonNls
	private static final String ERR_CANNOT_EXTRACT_APP_INFO_FROM = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.ErrCannotExtractApplicationDetails");
	@NonNls
	private static final String ERR_IOS_CANNOT_FIND_DEVICE_TO_RUN = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.ErrCannotFindDeviceToRun");
	// Pattern with three placeholders: the device description from toExternalForm, the iOS version
	// name and the app's bundle display name; the plain variant above takes only the display name.
	@NonNls
	private static final String ERR_IOS_CANNOT_FIND_DEVICE_WITH_VERSION_TO_RUN = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.ErrCannotFindDeviceWithVersionToRun");
	@NonNls
	private static final String ERR_IOS_NO_DEVICES = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.ErrCannotFindAnyIosDevice");
	private final static Log LOGGER = LogFactory.getLog(GenericMobileSessionAsset.class);
	// This pattern and MSG_IOS_SIMULATOR_WITH_TYPE take one placeholder, which toExternalForm
	// fills with MSG_IOS_IPAD or MSG_IOS_IPHONE.
	@NonNls
	private static final String MSG_IOS_ATTACHED_WITH_TYPE = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.MsgAttachedWithType");
	@NonNls
	private static final String MSG_IOS_DEVICE = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.MsgDevice");
	@NonNls
	private static final String MSG_IOS_IPAD = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.MsgIPad");
	@NonNls
	private static final String MSG_IOS_IPHONE = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.MsgIPhone");
	@NonNls
	private static final String MSG_IOS_SIMULATOR = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.MsgSimulator");
	@NonNls
	private static final String MSG_IOS_SIMULATOR_WITH_TYPE = com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.MsgSimulatorWithType");

	// Builds the device description used in the iOS error message. ANY returns the bare simulator
	// or device text with no formatting. IPAD and IPHONE format the with-type pattern for attached
	// devices or simulators, depending on the flag. A null family fails the argument assertion.
	protected static String toExternalForm(boolean simulator, IosDeviceFamily family)
	{
		AssertUtils.assertArgument((family != null), "The family cannot be null");
		if (family == IosDeviceFamily.ANY) {
			return simulator ? MSG_IOS_SIMULATOR : MSG_IOS_DEVICE;
		}
		String attachedOrSimulator = simulator ? MSG_IOS_SIMULATOR_WITH_TYPE : MSG_IOS_ATTACHED_WITH_TYPE;
		switch (family) {
		case IPAD:
			return MessageFormat.format(attachedOrSimulator, new Object[] { MSG_IOS_IPAD });
		case IPHONE:
			return MessageFormat.format(attachedOrSimulator, new Object[] { MSG_IOS_IPHONE });
		}
		// Only reached for a family value other than ANY, IPAD or IPHONE, because each handled
		// case returns.
		throw new NotSupportedException(String.format("Not supported: %s", family));
	}

	// These two are plain fields rather than spec payloads, so createSpecParameterList never
	// includes them. Callers set them through setRemoteSession and setRemoteApplication before a
	// session is created. createSession branches on remoteSession, and the remote creators use
	// remoteApplication as the app.
	private String remoteApplication = null;
	private boolean remoteSession = false;
	
	// Per-instance payloads that createSpecParameterList passes to MobileAssetDataSpecListImpl.
	// The public getters and setters further down read and write single values through an
	// AssetContext using these same objects.
	private final SpecPayload<String> spActivity = SPEC_APP_ACTIVITY.cloneMetaData();
	private final SpecPayload<String> spAndroidAvd = SPEC_ANDROID_AVD.cloneMetaData();
	private final SpecPayload<String> spAndroidDevice = SPEC_ANDROID_DEVICE.cloneMetaData();
	private final SpecPayload<String> spAppiumHostName = SPEC_APPIUM_HOST_NAME.cloneMetaData();
	private final SpecPayload<String> spAppiumURL = SPEC_APPIUM_URL.cloneMetaData();
	private final SpecPayload<String> spApplication = SPEC_APP.cloneMetaData();
	private final SpecPayload<String> spAppurifyDeviceType = SPEC_APPURIFY_DEVICE_TYPE.cloneMetaData();
	private final SpecPayload<String> spDeviceId = SPEC_HANDSET_ID.cloneMetaData();
	private final SpecPayload<String> spHostName = SPEC_HOST_NAME.cloneMetaData();
	private final SpecPayload<String> spIosDevice = SPEC_IOS_DEVICE.cloneMetaData();
	private final SpecPayload<String> spIosDeviceFamily = SPEC_IOS_DEVICE_FAMILY.cloneMetaData();
	private final SpecPayload<String> spIosSimulator = SPEC_IOS_SIMULATOR.cloneMetaData();
	private final SpecPayload<Boolean> spMixedMode = SPEC_MIXED_MODE.cloneMetaData();
	private final SpecPayload<String> spPackage = SPEC_APP_PACKAGE.cloneMetaData();
	private final SpecPayload<String> spPerfectoHandset = SPEC_PERFECTO_HANDSET.cloneMetaData();
	private final SpecPayload<String> spPlatform = SPEC_PLATFORM.cloneMetaData();
	private final SpecPayload<String> spTarget = SPEC_TARGET.cloneMetaData();
	private final SpecPayload<String> spTestdroidHandset = SPEC_TESTDROID_HANDSET.cloneMetaData();
	private final SpecPayload<String> spUsbDevice = SPEC_USB_DEVICE.cloneMetaData();
	private final SpecPayload<String> spUserName = SPEC_USER_NAME.cloneMetaData();
	private final SpecPayload<String> spUserPassword = SPEC_USER_PASSWORD.cloneMetaData();
	private final SpecPayload<String> spVersion = SPEC_VERSION.cloneMetaData();

	// A null instance is ignored, so closing an asset that never produced a session is a no-op.
	public synchronized void closeInstance(AssetContext context, MobileSession instance, ProgressCallback progress) throws LisaException
	{
		if (instance == null) {
			return;
		}
		instance.close();
	}

	// Being synchronized, it cannot overlap with the other synchronized methods on the same asset,
	// such as closeInstance or deepClone.
	public synchronized MobileSession createInstance(AssetContext context, ProgressCallback progress) throws LisaException
	{
		return createSession(context, progress);
	}

	// Wraps the actual creation in logging and error handling. LisaExceptions pass through
	// unchanged, and every other exception becomes a LisaException with the original as its cause,
	// so callers only need to handle one exception type.
	protected MobileSession createSession(AssetContext context, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSession: begin");
		LOGGER.debug(String.format("createSession: name: %s", new Object[] { getInfo().getName() }));
		MobileSession session = null;
		try {
			// Publishes the current thread's test execution to MobileContext before any data is
			// read, so code called later in this flow can reach it.
			MobileContext.setTestExec(com.obvelor.lisa.test.TestExecHelper.getCurrentThreadContextTestExec(false));
			// The data object resolves each spec in the list against the given context, so the
			// values reflect that context rather than the raw stored defaults.
			MobileAssetData data = new MobileAssetDataSpecListImpl(context, createSpecParameterList());
			if(remoteSession) {
				session = createSessionForRemote(data, progress);
			} else {
				session = createSessionForLocalOrCloud(context, data, progress);
			}
			// Dispatchers return null for a target or platform they do not handle, such as an
			// attached device on a platform other than Android or iOS. This turns that case into
			// an error instead of returning null to the caller.
			if (session == null) throw new ValidationException("The session is null");
		} catch (LisaException e) {
			throw e;
		} catch (Exception e) {
			throw new LisaException("An error occurred while creating a session", e);
		}
		LOGGER.debug(String.format("createSession: end, returning %s", new Object[] { session }));
		return session;
	}

	// Builds an Appurify Appium session. Credentials are the user name as developer key and the
	// password as secret. The OS and brand names come from the platform and iOS family, and the
	// package, activity and cordova flag come from the application metadata map.
	protected MobileSession createSessionForAppurify(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForAppurify: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		Platform platform = data.getPlatform();
		IosDeviceFamily iosDeviceFamily = data.getIosDeviceFamily();
		String version = data.getVersion();
		String application = data.getApplication();
		String developerKey = data.getUserName();
		String secret = data.getUserPassword();

		// AppurifyUtils converts the local platform and iOS family into the names the session
		// expects as browser name and device name.
		String browserName = AppurifyUtils.convertDeviceToAppurifyOs(platform);
		String deviceName = AppurifyUtils.convertDeviceToAppurifyBrand(platform, iosDeviceFamily);
		AppurifyDeviceType deviceType = data.getAppurifyDeviceType();

		// The package and activityName keys come from extractApplicationInfo;
		// getAndroidQualifiedName combines them into the activity string that is passed on.
		String _package = (String)info.get("package");
		String activity = (String)info.get("activityName");
		activity = StringUtils.getAndroidQualifiedName(_package, activity);
		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		// A metadata map without a cordova entry counts as false; every creator that reads the map
		// applies the same default.
		if (cordova == null) cordova = Boolean.valueOf(false);

		// The resolved Appurify device type overrides the plain settings field by field. For
		// example, data version 7.0 with a device type whose os_version is 8.1 yields 8.1, while
		// an empty os_version keeps 7.0. An empty device_type_id leaves deviceTypeId null.
		String deviceTypeId = null;
		if (deviceType != null) {
			if (!StringUtils.isEmpty(deviceType.getDevice_type_id())) {
				deviceTypeId = deviceType.getDevice_type_id();
			}
			if (!StringUtils.isEmpty(deviceType.getOs_version())) {
				version = deviceType.getOs_version();
			}
		}

		// Name and value pairs used only for the debug log lines below; the secret is not among
		// them.
		String[][] table = {
				{ "developerKey", developerKey }, 
				{ "deviceTypeId", deviceTypeId }, 
				{ "browserName", browserName }, 
				{ "deviceName", deviceName }, 
				{ "version", version }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "cordova", "" + cordova } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForAppurify: %s", new Object[] { s }));
		}
		// Connecting here means a failure to reach the service surfaces from createInstance
		// instead of from the first use of the session.
		AppurifyAppiumSession session = new AppurifyAppiumSession(developerKey, secret, deviceTypeId, browserName, deviceName, version, application, _package, activity, cordova.booleanValue(), 120, progress);
		session.connect();
		LOGGER.debug("createSessionForAppurify: end");
		return session;
	}

	// Drives the local and cloud flow. Metadata is read first, then a device or handset is
	// resolved on a copy of the data, the copy is validated, and the target picks the creator. For
	// ATTACHED_DEVICE the platform also decides. Targets with no case here return null, which
	// createSession turns into an error.
	protected MobileSession createSessionForLocalOrCloud(AssetContext context, MobileAssetData data, ProgressCallback progress) throws LisaException, SourceException, ValidationException {
		LOGGER.debug("createSessionForLocal: begin");
		MobileSession session = null;
		// Extracted before update because updateIosDevice needs CFBundleDisplayName from this map;
		// an empty application path fails right here with a LisaException.
		Map<String, Object> info = extractApplicationInfo(data.getApplication());
		LOGGER.debug(String.format("createSessionForLocal: before update: %s", new Object[] { data.toString() }));
		// update works on a copy, so the asset's data object is left as it was; from this point on
		// the method uses the copy, which carries the device or handset resolved at runtime.
		data = update(context, data, info);
		LOGGER.debug(String.format("createSessionForLocal: after update : %s", new Object[] { data.toString() }));
		// Validation runs after update, so it checks the concrete device that was picked rather
		// than a placeholder such as an any-device choice.
		validate(data);
		Platform platform = data.getPlatform();
		Target target = data.getTarget();
		// EMULATOR always goes to the Android emulator creator and SIMULATOR to the iOS simulator
		// creator, whatever the platform; only ATTACHED_DEVICE branches again on platform.
		switch (target) {
		case APPURIFY:
			session = createSessionForAppurify(data, info, progress);
			LOGGER.debug("createSessionForLocal: end");
			return session;
		case ATTACHED_DEVICE:
			switch (platform) {
			case ANDROID:
				session = createSessionForLocalAndroidDevice(data, info, progress);
				LOGGER.debug("createSessionForLocal: end");
				return session;
			case IOS:
				session = createSessionForLocalIosDevice(data, info, progress);
				LOGGER.debug("createSessionForLocal: end");
				return session;
			default:
				LOGGER.debug("createSessionForLocal: end");
				return session;
			}
		case EMULATOR:
			session = createSessionForLocalAndroidEmulator(data, info, progress);
			break;
		case PERFECTO_MOBILE:
			session = createSessionForPerfecto(data, info, progress);
			break;
		case TESTDROID:
			session = createSessionForTestdroid(data, info, progress);
			break;
		case SAUCELABS:
			session = createSessionForSauceLabs(data, info, progress);
			break;
		case SIMULATOR:
			session = createSessionForLocalIosSimulator(data, info, progress);
			break;
		}
		LOGGER.debug("createSessionForLocal: end");
		return session;
	}

	// Creates a local Appium session on the attached Android device resolved by
	// updateAndroidDevice, addressed by its UUID.
	protected MobileSession createSessionForLocalAndroidDevice(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForLocalAndroidDevice: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		Platform platform = data.getPlatform();
		String application = data.getApplication();
		String appiumUrl = data.getAppiumUrl();
		boolean mixedMode = data.isMixedMode();
		AndroidDevice device = data.getAndroidDevice();
		// The device must already be set by updateAndroidDevice; if none was stored and none was
		// found, the assertion stops creation here.
		AssertUtils.assertArgument((device != null), "The device cannot be null");
		String uuid = device.getUuid();

		String _package = (String)info.get("package");
		String activity = (String)info.get("activityName");
		activity = StringUtils.getAndroidQualifiedName(_package, activity);
		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);

		// Both the application path and the qualified activity must be non-empty, so an app file
		// whose metadata yields no activity cannot start a local Android session.
		AssertUtils.assertArgument((!StringUtils.isEmpty(application)), "The application cannot be empty");
		AssertUtils.assertArgument((device != null), "The device cannot be null");
		AssertUtils.assertArgument((!StringUtils.isEmpty(activity)), "The activity cannot be empty");

		String[][] table = {
				{ "platform", "" + platform }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "uuid", uuid }, 
				{ "cordova", "" + cordova }, 
				{ "appiumUrl", appiumUrl }, 
				{ "mixedMode", "" + mixedMode } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForLocalAndroidDevice: %s", new Object[] { s }));
		}

		// In mixed mode the constructor that takes no cordova flag is used, so the cordova value
		// read above is ignored. The false argument in both calls is the one the remote creators
		// pass as true.
		LocalAppiumSession session = mixedMode ? new LocalAppiumSession(appiumUrl, uuid, application, _package, activity, 20, false, progress) : new LocalAppiumSession(appiumUrl, uuid, application, _package, activity, cordova.booleanValue(), 20, false, progress);

		session.connect();
		LOGGER.debug("createSessionForLocalAndroidDevice: end");
		return session;
	}

	// Creates a local Appium session for an emulator. Version and name come from the AndroidDevice
	// picked by updateAndroidDevice rather than from the version setting. Mixed mode switches the
	// platform name to selendroid.
	protected MobileSession createSessionForLocalAndroidEmulator(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForLocalAndroidEmulator: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		Platform platform = data.getPlatform();
		AndroidDevice device = data.getAndroidDevice();
		// The device is dereferenced here before the null check further down, so this path depends
		// on updateAndroidDevice having stored a device.
		String version = device.getVersion();
		LOGGER.debug(String.format("createSessionForLocalAndroidEmulator: version: %s", new Object[] { version }));
		// Keeps only the first two dot-separated parts of the version. For example, 4.4.2 becomes
		// 4.4, 4.4 stays 4.4, and a value without a dot, such as 5, is left untouched.
		if ((!StringUtils.isEmpty(version)) && (version.indexOf('.') >= 0)) {
			String[] segments = version.split("\\.");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < Math.min(2, segments.length); i++) {
				if (sb.length() > 0) sb.append('.');
				sb.append(segments[i]);
			}
			version = sb.toString();
			LOGGER.debug(String.format("createSessionForLocalAndroidEmulator: version modified to: %s", new Object[] { version }));
		}
		String application = data.getApplication();
		boolean mixedMode = data.isMixedMode();
		String appiumUrl = data.getAppiumUrl();
		
		String _package = (String)info.get("package");
		String activity = (String)info.get("activityName");
		Boolean cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);

		String name = null;
		String platformName = platform.getId();
		// The name passed on is the device name, prefixed with genymotion: when the product is
		// vbox86p. For example, a vbox86p device named Nexus5 becomes genymotion:Nexus5, and a
		// name that already has the prefix is not prefixed again.
		if ((device != null) && (platform == Platform.ANDROID)) {
			name = device.getName();
			if (StringUtils.equal("vbox86p", device.getProduct())) {
				if (!name.startsWith("genymotion:")) {
					name = "genymotion:" + name;
				}
			}
			// Mixed mode forces cordova off and replaces the platform id with selendroid. The
			// browser name below is still chosen from the platform itself.
			if (mixedMode) {
				cordova = Boolean.valueOf(false);
				platformName = "selendroid";
			}
		}
		String[][] table = {
				{ "platform", platformName }, 
				{ "appiumUrl", appiumUrl }, 
				{ "version", version }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "cordova", "" + cordova }, 
				{ "mixedMode", "" + mixedMode }, 
				{ "name", name } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForLocalAndroidEmulator: %s", new Object[] { s }));
		}

		// Platforms other than Android and iOS leave the browser name empty.
		String browser = "";
		switch (platform) {
		case ANDROID:
			browser = "Android";
			break;
		case IOS:
			browser = "iOS";
			break;
		}
		LocalAppiumSession session = new LocalAppiumSession(browser, platformName, version, application, _package, activity, cordova.booleanValue(), mixedMode, appiumUrl, name, 20, false, progress);

		session.connect();
		LOGGER.debug("createSessionForLocalAndroidEmulator: end");
		return session;
	}

	// Creates a local Appium session on an attached iOS device identified by its UUID. When the
	// data holds no device, a null id is passed on rather than rejected.
	protected MobileSession createSessionForLocalIosDevice(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForLocalIosDevice: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		IosDevice iosDevice = data.getIosDevice();
		String iosDeviceId = iosDevice == null ? null : iosDevice.getUuid();
		String application = data.getApplication();
		String appiumUrl = data.getAppiumUrl();
		boolean mixedMode = data.isMixedMode();

		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);

		String[][] table = {
				{ "appiumUrl", appiumUrl }, 
				{ "deviceId", iosDeviceId }, 
				{ "application", application }, 
				{ "cordova", "" + cordova }, 
				{ "mixedMode", "" + mixedMode } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForLocalIosDevice: %s", new Object[] { s }));
		}
		// Unlike the Android device creator, this one passes no package or activity; only the
		// device id, application, cordova and mixed-mode flags reach the session.
		LocalAppiumSession session = new LocalAppiumSession(appiumUrl, iosDeviceId, application, cordova.booleanValue(), mixedMode, 20, false, progress);

		session.connect();
		LOGGER.debug("createSessionForLocalIosDevice: end");
		return session;
	}

	// Creates a local Appium session on the iOS simulator picked by updateIosDevice. Its name is
	// passed as the device name.
	protected MobileSession createSessionForLocalIosSimulator(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForLocalIosSimulator: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		IosDevice device = data.getIosDevice();
		// The device is dereferenced without a check, so this path relies on updateIosDevice
		// having stored a simulator.
		String deviceName = device.getName();
		String version = data.getVersion();
		String application = data.getApplication();
		String browserName = "iOS";
		boolean mixedMode = data.isMixedMode();
		String appiumUrl = data.getAppiumUrl();

		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);

		// A concrete simulator's own version overrides the version setting; only when the stored
		// device is the any placeholder does the configured version go through.
		if (!IosDeviceUtils.isAny(device)) version = device.getVersion();
		String[][] table = {
				{ "browserName", "iOS" }, 
				{ "deviceName", deviceName }, 
				{ "iOS version", version }, 
				{ "application", application }, 
				{ "cordova", "" + cordova }, 
				{ "mixedMode", "" + mixedMode }, 
				{ "appiumUrl", appiumUrl } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForLocalIosSimulator: %s", new Object[] { s }));
		}

		// Package, activity and emulator name have no meaning for the iOS simulator and are passed
		// as empty strings.
		LocalAppiumSession session = new LocalAppiumSession("iOS", deviceName, version, application, "", "", cordova.booleanValue(), mixedMode, appiumUrl, "", 20, false, progress);

		session.connect();
		LOGGER.debug("createSessionForLocalIosSimulator: end");
		return session;
	}

	// Creates a Perfecto session on the handset picked by updatePerfecto, using the host name and
	// credentials from the data. A setting then chooses between the Appium-based and the plain
	// session.
	protected MobileSession createSessionForPerfecto(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForPerfecto: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		String hostName = data.getHostName();
		String userName = data.getUserName();
		String password = data.getUserPassword();
		// getPerfectoHandset must return a handset; if updatePerfecto found none, it leaves the
		// stored value in place, and a null there fails at this call.
		String deviceId = data.getPerfectoHandset().getDeviceId();
		String app = data.getApplication();

		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);

		// The metadata key that holds the app's display name depends on the platform. Any platform
		// other than Android and iOS looks up the empty key.
		String appNameKey = "";
		switch (data.getPlatform())
		{
		case ANDROID:
			appNameKey = "application-label";
			break;
		case IOS:
			appNameKey = "CFBundleDisplayName";
			break;
		}
		String appName = (String)info.get(appNameKey);
		String _package = (String)info.get("package");
		String _activity = (String)info.get("activityName");
		_activity = StringUtils.getAndroidQualifiedName(_package, _activity);
		String[][] table = {
				{ "hostName", hostName }, 
				{ "deviceId", deviceId }, 
				{ "app", app }, 
				{ "appName", appName }, 
				{ "userName", userName }, 
				{ "cordova", "" + cordova } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForPerfecto: %s", new Object[] { s }));
		}

		// Only the Appium-based variant receives the package and qualified activity; the plain
		// session is built from the app name, host and credentials alone.
		boolean isPerfectoAppium = MobileSettings.isPerfectoAppium();
		
		MobileSession session = isPerfectoAppium ? new PerfectoAppiumSession(hostName, deviceId, app, appName, _package, _activity, userName, password, cordova.booleanValue(), progress) : new PerfectoMobileSession(hostName, deviceId, app, appName, userName, password, cordova.booleanValue(), progress);

		session.connect();
		LOGGER.debug("createSessionForPerfecto: end");
		return session;
	}
	
	// Handles remote sessions. No application metadata is read, and neither update nor validation
	// runs. ATTACHED_DEVICE branches on platform, SIMULATOR and EMULATOR go straight to their
	// creators, and any other target returns null, which createSession rejects.
	protected MobileSession createSessionForRemote(MobileAssetData data, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForRemote: begin");
		MobileSession session = null;
		
		//
		// do not validate data for remote sessions
		//
		LOGGER.debug("createSession: skipping data validation for remote session");
		
		Platform platform = data.getPlatform();
		Target target = data.getTarget();
		switch(target) {
		case ATTACHED_DEVICE:
			switch(platform) {
			case ANDROID:
				session = createSessionForRemoteAndroidDevice(data, progress);
				LOGGER.debug("createSessionForRemote: end");
				return session;
			case IOS:
				session = createSessionForRemoteIosDevice(data, progress);
				LOGGER.debug("createSessionForRemote: end");
				return session;				
			}
			
			LOGGER.debug("createSessionForRemote: end");
			return session;
		case SIMULATOR:
			session = createSessionForRemoteIosSimulator(data, progress);
			break;
		case EMULATOR:
			session = createSessionForRemoteAndroidEmulator(data, progress);
			break;		
		}
		
		LOGGER.debug("createSessionForRemote: end");
		return session;
	}
	
	// Creates a session on an Android device picked by the remote host. It asks that host for a
	// device suited to remoteApplication and replaces the UUID and application from the data with
	// the answer.
	protected MobileSession createSessionForRemoteAndroidDevice(MobileAssetData data, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForRemoteAndroidDevice: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		Platform platform = data.getPlatform();
		String application = data.getApplication();
		String appiumUrl = data.getAppiumUrl();
		boolean mixedMode = data.isMixedMode();
		AndroidDevice device = data.getAndroidDevice();
		// The UUID read here is always overwritten or abandoned below, but the call still needs a
		// non-null device in the data.
		String uuid = device.getUuid();

		// placeholders - not used in remote mode!
		String _package = "";
		String activity = "";
		activity = StringUtils.getAndroidQualifiedName(_package, activity);
		boolean cordova = false;
			
		//
		// ask for suitable device
		//
		String remotehost = null;
		// Only the host part of the Appium URL is kept for the device request; scheme, port and
		// path are dropped. A malformed URL ends the run with a TestRunException.
		try {
			URL appiumURL = new URL(appiumUrl);
			remotehost = appiumURL.getHost();		
		} catch(MalformedURLException mux) {
			throw new com.obvelor.lisa.test.TestRunException("Bad remote address: " + appiumUrl, mux);
		}
		
		// The first tuple element is a status; the literal OK means the second element is the
		// device id, and any other status makes the second element the error message.
		Tuple2<String, String> deviceRes = RestClient.findSuitableDevice(remotehost, getRemoteApplication());
		
		//
		// got an ok - use it
		// found unavailable or error code
		//
		if(deviceRes._1.equals("OK")) {
			// On success, the device from the data is replaced by the remote choice and the
			// application by remoteApplication.
			uuid = deviceRes._2;
			application = getRemoteApplication();
		} else {
			throw new TestRunException(deviceRes._2, null);
		}

		String[][] table = {
				{ "platform", "" + platform }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "uuid", uuid }, 
				{ "cordova", "" + cordova }, 
				{ "appiumUrl", appiumUrl }, 
				{ "mixedMode", "" + mixedMode } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForRemoteAndroidDevice: %s", new Object[] { s }));
		}

		// Same constructor choice as the local Android device creator, but with true in the
		// position where the local creator passes false.
		LocalAppiumSession session = mixedMode ? new LocalAppiumSession(appiumUrl, uuid, application, _package, activity, 20, true, progress) : new LocalAppiumSession(appiumUrl, uuid, application, _package, activity, cordova, 20, true, progress);

		// Sets remoteApplication on the session before connect, so the connection is made with it.
		session.setApplication(remoteApplication);
		session.connect();
		LOGGER.debug("createSessionForRemoteAndroidDevice: end");
		return session;
	}
	
	// Creates a session on an Android emulator behind a remote Appium server. Unlike the remote
	// device creators, it does not ask the host for a device; it uses the device and version from
	// the data as they are.
	protected MobileSession createSessionForRemoteAndroidEmulator(MobileAssetData data, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForRemoteAndroidEmulator: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		Platform platform = data.getPlatform();
		AndroidDevice device = data.getAndroidDevice();
		String version = device.getVersion();
		LOGGER.debug(String.format("createSessionForRemoteAndroidEmulator: version: %s", new Object[] { version }));
		// Same two-part trimming as the local emulator creator; for example, 5.0.1 becomes 5.0.
		if ((!StringUtils.isEmpty(version)) && (version.indexOf('.') >= 0)) {
			String[] segments = version.split("\\.");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < Math.min(2, segments.length); i++) {
				if (sb.length() > 0) sb.append('.');
				sb.append(segments[i]);
			}
			version = sb.toString();
			LOGGER.debug(String.format("createSessionForRemoteAndroidEmulator: version modified to: %s", new Object[] { version }));
		}
		String application = data.getApplication();
		boolean mixedMode = data.isMixedMode();
		String appiumUrl = data.getAppiumUrl();
		
		// placeholders - not used in remote mode!
		String _package = "";
		String activity = "";
		boolean cordova = false;

		String name = null;
		String platformName = platform.getId();
		// The Genymotion prefix and the selendroid switch in mixed mode follow the same rules as
		// in the local emulator creator, but cordova is already false here.
		if ((device != null) && (platform == Platform.ANDROID)) {
			name = device.getName();
			if (StringUtils.equal("vbox86p", device.getProduct())) {
				if (!name.startsWith("genymotion:")) {
					name = "genymotion:" + name;
				}
			}
			if (mixedMode) {
				cordova = false;
				platformName = "selendroid";
			}
		}
		String[][] table = {
				{ "platform", platformName }, 
				{ "appiumUrl", appiumUrl }, 
				{ "version", version }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "cordova", "" + cordova }, 
				{ "mixedMode", "" + mixedMode }, 
				{ "name", name } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForRemoteAndroidEmulator: %s", new Object[] { s }));
		}

		String browser = "";
		switch (platform) {
		case ANDROID:
			browser = "Android";
			break;
		case IOS:
			browser = "iOS";
			break;
		}
		LocalAppiumSession session = new LocalAppiumSession(browser, platformName, version, application, _package, activity, cordova, mixedMode, appiumUrl, name, 20, true, progress);
	
		// Sets remoteApplication on the session before connect, as the other remote creators do.
		session.setApplication(remoteApplication);	
		session.connect();
		LOGGER.debug("createSessionForRemoteAndroidEmulator: end");
		return session;
	}
	
	// Creates a session on an iOS device chosen by the remote host. The device id and application
	// from the data are overwritten by the host's answer and remoteApplication.
	protected MobileSession createSessionForRemoteIosDevice(MobileAssetData data, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForRemoteIosDevice: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		IosDevice iosDevice = data.getIosDevice();
		String iosDeviceId = iosDevice == null ? null : iosDevice.getUuid();
		String application = data.getApplication();
		String appiumUrl = data.getAppiumUrl();
		boolean mixedMode = data.isMixedMode();
		boolean cordova = false;
		
		//
		// ask for suitable device
		//
		String remoteHost = null;
		try {
			URL appiumURL = new URL(appiumUrl);
			remoteHost = appiumURL.getHost();		
		} catch(MalformedURLException mux) {
			throw new com.obvelor.lisa.test.TestRunException("Bad remote address: " + appiumUrl, mux);
		}
		
		// The same status tuple as in the remote Android device creator: OK yields the device id,
		// and anything else throws with the returned message.
		Tuple2<String, String> deviceRes = RestClient.findSuitableDevice(remoteHost, getRemoteApplication());
		
		//
		// got an ok - use it
		// found unavailable or error code
		//
		if(deviceRes._1.equals("OK")) {
			iosDeviceId = deviceRes._2;
			application = getRemoteApplication();
		} else {
			throw new TestRunException(deviceRes._2, null);
		}
		
		String[][] table = {
				{ "appiumUrl", appiumUrl }, 
				{ "deviceId", iosDeviceId }, 
				{ "application", application }, 
				{ "cordova", "" + cordova }, 
				{ "mixedMode", "" + mixedMode } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForRemoteIosDevice: %s", new Object[] { s }));
		}
		LocalAppiumSession session = new LocalAppiumSession(appiumUrl, iosDeviceId, application, cordova, mixedMode, 20, true, progress);

		session.setApplication(remoteApplication);		
		session.connect();
		LOGGER.debug("createSessionForRemoteIosDevice: end");
		return session;
	}
	
	// Creates a session on a named iOS simulator behind a remote Appium server. It uses the
	// simulator and version from the data without asking the host for a device.
	protected MobileSession createSessionForRemoteIosSimulator(MobileAssetData data, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForRemoteIosSimulator: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		IosDevice device = data.getIosDevice();
		String deviceName = device.getName();
		String version = data.getVersion();
		String application = data.getApplication();
		String browserName = "iOS";
		boolean mixedMode = data.isMixedMode();
		String appiumUrl = data.getAppiumUrl();

		boolean cordova = false;
		
		// As in the local simulator creator, a concrete simulator's version wins over the
		// configured version.
		if (!IosDeviceUtils.isAny(device)) version = device.getVersion();
		String[][] table = {
				{ "browserName", "iOS" }, 
				{ "deviceName", deviceName }, 
				{ "iOS version", version }, 
				{ "application", application }, 
				{ "cordova", "" + cordova }, 
				{ "mixedMode", "" + mixedMode }, 
				{ "appiumUrl", appiumUrl } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForRemoteIosSimulator: %s", new Object[] { s }));
		}

		LocalAppiumSession session = new LocalAppiumSession("iOS", deviceName, version, application, "", "", cordova, mixedMode, appiumUrl, "", 20, true, progress);
		
		session.setApplication(remoteApplication);
		session.connect();
		LOGGER.debug("createSessionForRemoteIosSimulator: end");
		return session;
	}
	
	// Creates a SauceLabs Appium session. The user name and password serve as the account and
	// access key, and the platform fixes the platform and device names. For Android, the version
	// is also translated to the form SauceLabs accepts.
	protected MobileSession createSessionForSauceLabs(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException {
		LOGGER.debug("createSessionForSauceLabs: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		String userName = data.getUserName();
		String accessKey = data.getUserPassword();
		Platform appiumDevice = data.getPlatform();
		String version = data.getVersion();
		String application = data.getApplication();
		String _package = (String)info.get("package");
		String activity = (String)info.get("activityName");
		activity = StringUtils.getAndroidQualifiedName(_package, activity);
		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);
		String platformName = "";
		String deviceName = "";
		// Platforms other than Android and iOS keep empty platform and device names and an
		// untranslated version.
		switch (appiumDevice) {
		case ANDROID:
			platformName = "Android";
			deviceName = "Android Emulator";
			
			// convert the local SDK version into a version SauceLabs understands
			version = getVersionForSauceLabsAndroid(version);
			break;
		case IOS:
			platformName = "iOS";
			deviceName = "iPhone Simulator";
			break;
		}
		
		String[][] table = {
				{ "platformName", platformName }, 
				{ "deviceName", deviceName }, 
				{ "version", version }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "cordova", "" + cordova } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForSauceLabs: %s", new Object[] { s }));
		}

		CloudAppiumSession session = new CloudAppiumSession(userName, accessKey, platformName, deviceName, version, application, _package, activity, cordova.booleanValue(), 60, progress);

		session.connect();
		LOGGER.debug("createSessionForSauceLabs: end");
		return session;
	}

	// Creates a Testdroid Appium session on the handset picked by updateTestdroid. It asks
	// Testdroid for that device's OS type, using the same credentials, to get the platform name.
	private MobileSession createSessionForTestdroid(MobileAssetData data, Map<String, Object> info, ProgressCallback progress) throws LisaException, TestdroidException {
		LOGGER.debug("createSessionForTestdroid: begin");
		AssertUtils.assertArgument((data != null), "The data object cannot be null");
		AssertUtils.assertArgument((info != null), "The application info cannot be null");
		String userName = data.getUserName();
		String userPassword = data.getUserPassword();
		// Empty host settings fall back to the public Testdroid cloud and Appium hub addresses
		// written here.
		String appiumCloud = StringUtils.isEmpty(data.getHostName()) ? "https://cloud.testdroid.com" : data.getHostName();
		String appiumUrl = StringUtils.isEmpty(data.getAppiumHostName()) ? "http://appium.testdroid.com/wd/hub" : data.getAppiumHostName();
		String version = data.getVersion();
		String application = data.getApplication();
		String _package = (String)info.get("package");
		String activity = (String)info.get("activityName");
		activity = StringUtils.getAndroidQualifiedName(_package, activity);
		Boolean cordova = null;
		cordova = (Boolean)info.get("cordova");
		if (cordova == null) cordova = Boolean.valueOf(false);

		// The handset comes from updateTestdroid; when that step found none, the stored handset is
		// used and a null one fails here.
		String deviceName = data.getTestdroidHandset().getDisplayName();
		String platformName = TestdroidHelper.getDevice(appiumCloud, userName, userPassword, deviceName).getOsType().getDisplayName();

		String[][] table = {
				{ "platformName", platformName }, 
				{ "deviceName", deviceName }, 
				{ "version", version }, 
				{ "application", application }, 
				{ "package", _package }, 
				{ "activity", activity }, 
				{ "cordova", "" + cordova } };
		for (String s : StringUtils.format(table, ": ")) {
			LOGGER.debug(String.format("createSessionForTestdroid: %s", new Object[] { s }));
		}

		TestdroidAppiumSession session = new TestdroidAppiumSession(appiumUrl, userName, userPassword, platformName, deviceName, version, application, _package, activity, cordova.booleanValue(), 5, progress);

		session.connect();
		LOGGER.debug("createSessionForTestdroid: end");
		return session;
	}

	// Fixes which payloads MobileAssetDataSpecListImpl can resolve; a spec left out of this list
	// is never read into the session data.
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
	{
		return Arrays.<SpecParameter<?, ?>>asList(new SpecPayload[] { this.spPlatform, this.spApplication, this.spPackage, this.spActivity, this.spIosDevice, this.spIosDeviceFamily, this.spTarget, this.spAndroidDevice, this.spAndroidAvd, this.spUsbDevice, this.spIosSimulator, this.spPerfectoHandset, this.spTestdroidHandset, this.spVersion, this.spHostName, this.spAppiumHostName, this.spDeviceId, this.spUserName, this.spUserPassword, this.spAppurifyDeviceType, this.spMixedMode, this.spAppiumURL });
	}

	// The clone starts as a fresh asset and receives its state through copyTo.
	public synchronized Asset<MobileSession> deepClone()
	{
		GenericMobileSessionAsset clone = new GenericMobileSessionAsset();
		return (Asset)copyTo(clone);
	}

	// Reads the application file's metadata into a map, which later supplies package, activity,
	// cordova and display-name values. An empty path throws at once. File errors, illegal
	// arguments and null pointers raised while reading are rethrown as a LisaException naming the
	// absolute path and this asset.
	protected Map<String, Object> extractApplicationInfo(String application) throws LisaException {
		LOGGER.debug("extractApplicationInfo: begin");
		LOGGER.debug(String.format("extractApplicationInfo: application: %s", new Object[] { application }));
		if (StringUtils.isEmpty(application)) {
			throw new LisaException(com.obvelor.lisa.mobile.assets.Messages.getString("GenericMobileSessionAsset.ErrEmptyApplication"), null);
		}
		File file = new File(application);
		try {
			Map<String, Object> info = FileUtils.getApplicationInfo(file);
			int size = info.size();
			LOGGER.debug(String.format("extractApplicationInfo: found %d values", new Object[] { Integer.valueOf(size) }));
			LOGGER.debug("extractApplicationInfo: done");
			return info;
		} catch (FileException|IllegalArgumentException|NullPointerException e) {
			String error = MessageFormat.format(ERR_CANNOT_EXTRACT_APP_INFO_FROM, new Object[] { file.getAbsolutePath(), getInfo().getName() });
			LOGGER.warn(String.format("extractApplicationInfo: %s", new Object[] { error }));
			throw new LisaException(error, e);
		}
	}

	// Returns the same localized name for every context.
	public synchronized String generateName(AssetContext context)
	{
		return ASSET_NAME;
	}

	protected String getActivity(AssetContext assetContext) {
		return SpecPayloadUtils.getPayloadValueAsString(assetContext, spActivity);
	}

	// An empty or missing setting falls back to a local Appium server address, so callers always
	// get a non-empty URL.
	public String getAppiumURL(AssetContext assetContext) {
		String url = SpecPayloadUtils.getPayloadValueAsString(assetContext, spAppiumURL);
		if (StringUtils.isEmpty(url)) {
			url = "http://localhost:4723/wd/hub";
		}
		return url;
	}

	// Forward slashes are replaced with the platform separator, so a path stored as apps/demo.apk
	// becomes apps\demo.apk on Windows; an empty value is returned as is.
	public String getApplication(AssetContext assetContext)
	{
		String app = SpecPayloadUtils.getPayloadValueAsString(assetContext, spApplication);
		if (!StringUtils.isEmpty(app)) {
			app = app.replace('/', File.separatorChar);
		}
		return app;
	}

	// Parses the stored external form of the Appurify device type. A conversion failure is logged
	// and yields null instead of propagating.
	protected AppurifyDeviceType getAppurifyDeviceType(AssetContext assetContext)
	{
		String value = SpecPayloadUtils.getPayloadValueAsString(assetContext, spAppurifyDeviceType);

		AppurifyDeviceType type = null;
		try {
			type = AppurifyDeviceTypeFactory.INSTANCE.fromExternalForm(value);
		} catch (AppurifyDeviceTypeException ex) {
			LOGGER.error("An error occurred while converting the Appurify device type from JSON to object", ex);
		}
		return type;
	}

	// Sessions from this asset default to the model runtime scope.
	public synchronized RuntimeScope getDefaultRuntimeScope() {
		return RuntimeScope.MODEL;
	}

	public synchronized PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly)
	{
		return GenericMobileSessionEditor.create(context, readOnly, this);
	}

	public synchronized Platform getPlatform(AssetContext context)
	{
		return SpecPayloadUtils.getPayloadValueAsPlatform(context, spPlatform);
	}

	public String getRemoteApplication() {
		return remoteApplication;
	}

	public Target getTarget(AssetContext context)
	{
		return SpecPayloadUtils.getPayloadValueAsTarget(context, spTarget);
	}

	public synchronized String getType() {
		return "com.obvelor.lisa.mobile.appium.assets.MobileSession";
	}

	// Returns the raw setting; the creators and update steps adjust it to their targets.
	public String getVersion(AssetContext assetContext)
	{
		String version = SpecPayloadUtils.getPayloadValueAsString(assetContext, spVersion);
		return version;
	}

	// Finds the SDK version whose name equals the input exactly and maps it to a two-part version.
	// For example, ANDROID_4_0_3 gives 4.0 and ANDROID_5_0_1 gives 5.0. An unknown name, or a
	// known version with no case here, returns the input unchanged.
	private String getVersionForSauceLabsAndroid(String version) {
		AndroidSdkVersion sdkVersion = null;
		for (AndroidSdkVersion v : AndroidSdkVersion.values()) {
			if (v.getName().equals(version)) {
				sdkVersion = v;
				break;
			}
		}
		if (sdkVersion != null) {
			switch (sdkVersion) {
			case ANDROID_4_0:
			case ANDROID_4_0_3:
				return "4.0";
			case ANDROID_4_1_2:
				return "4.1";
			case ANDROID_4_2_2:
				return "4.2";
			case ANDROID_4_3:
				return "4.3";
			case ANDROID_5_0_1:
				return "5.0";
			}
		}
		return version;
	}

	// A null instance counts as closed; otherwise the session's own connection state decides.
	public synchronized boolean isInstanceOpen(AssetContext context, MobileSession instance, ProgressCallback progress) throws LisaException {
		if (instance == null) {
			return false;
		}
		return instance.isConnected();
	}
	
	public boolean isRemoteSession() {
		return remoteSession;
	}

	// Setters write single values through the context into the same payloads that
	// createSpecParameterList exposes, so the next session built in that context sees them.
	public void setAppiumURL(AssetContext assetContext, String url)
	{
		SpecPayloadUtils.setPayloadValueAsString(assetContext, spAppiumURL, url);
	}

	public void setApplication(AssetContext assetContext, String app)
	{
		SpecPayloadUtils.setPayloadValueAsString(assetContext, spApplication, app);
	}

	public void setHost(AssetContext assetContext, String host)
	{
		SpecPayloadUtils.setPayloadValueAsString(assetContext, spHostName, host);
	}
	
	// Not stored in a payload; the value is read back only through getRemoteApplication and the
	// remote creators.
	public void setRemoteApplication(String remoteApp) {
		this.remoteApplication = remoteApp;
	}

	public void setRemoteSession(boolean remoteSession) {
		this.remoteSession = remoteSession;
	}

	// Runs every resolution step in a fixed order on a bean copy of the data. Each step returns
	// the bean untouched unless its target, and for the Android and iOS steps its platform,
	// matches. Because a bean has one target and one platform, at most one step changes anything.
	// A copy that is not a bean is rejected with NotSupportedException.
	protected MobileAssetData update(AssetContext context, MobileAssetData data, Map<String, Object> info) throws SourceException {
		LOGGER.debug("updateSessionData: begin");
		MobileAssetData copy = MobileAssetDataFactory.INSTANCE.makeCopy(data);
		if (!(copy instanceof MobileAssetDataBean)) {
			LOGGER.error("updateSessionData: not a bean");
			throw new NotSupportedException(String.format("The returned asset data instance is not a bean: %s.", new Object[] { copy == null ? null : copy.getClass().getName() }));
		}
		MobileAssetDataBean bean = (MobileAssetDataBean)copy;
		bean = updateAndroidDevice(bean);
		bean = updateIosDevice(context, bean, info);
		bean = updateAppurify(bean);
		bean = updatePerfecto(bean);
		bean = updateTestdroid(bean);
		LOGGER.debug("updateSessionData: end");
		return bean;
	}

	// Replaces the stored Android device with a matching emulator or attached device that is
	// currently present. It filters by device kind, UUID or product, and minimum version, then
	// picks the candidate with the closest version. Other platforms and targets pass through
	// unchanged.
	protected MobileAssetDataBean updateAndroidDevice(MobileAssetDataBean bean) throws SourceException
	{
		LOGGER.debug("updateSessionDataForAndroidDevice: begin");
		if ((bean == null) || (bean.getPlatform() != Platform.ANDROID) || ((bean.getTarget() != Target.EMULATOR) && (bean.getTarget() != Target.ATTACHED_DEVICE)))
		{
			LOGGER.debug("updateSessionDataForAndroidDevice: end, not an Android emulator or attached device");
			return bean;
		}
		AndroidDevice device = bean.getAndroidDevice();
		if (device == null)
			throw new SourceException("The device cannot be null");
		// Genymotion players are stopped and the Android state is refreshed first, so the query
		// below reflects the devices present after that.
		Genymotion genymotion = Android.INSTANCE.getGenymotion();
		genymotion.killPlayers();
		Android.INSTANCE.refresh();
		List<AndroidDevice> devices = null;
		AndroidDeviceSource source = null;
		source = Android.INSTANCE.getDeviceSource();
		devices = source.query();
		LOGGER.debug(String.format("updateSessionDataForAndroidDevice: found %d devices", new Object[] { Integer.valueOf(devices.size()) }));
		for (AndroidDevice d : devices) {
			LOGGER.debug(String.format("updateSessionDataForAndroidDevice: found device %s", new Object[] { d }));
		}
		AndroidDevice updatedDevice = null;
		// When no device at all is reported, the bean keeps its stored device, whereas an empty
		// result after filtering ends below with a SourceException.
		if (devices.size() == 0) {
			LOGGER.warn("updateSessionDataForAndroidDevice: cannot find any devices");
			return bean;
		}
		// The emulator predicate serves the EMULATOR target, and its negation limits
		// ATTACHED_DEVICE to non-emulators.
		Predicate<AndroidDevice> p = new AndroidDeviceSource.IsEmulator();
		if (bean.getTarget() == Target.ATTACHED_DEVICE) {
			p = p.negate();
		}
		// A concrete device must match by UUID. The any choice instead narrows by product, vbox86p
		// for any Genymotion device or sdk and sdk_x86 for any SDK emulator, and by a minimum
		// version when one is configured.
		if (!AndroidDeviceUtils.isAny(device)) {
			LOGGER.debug(String.format("updateSessionDataForAndroidDevice: looking for %s...", new Object[] { device }));
			p = p.and(new AndroidDeviceSource.MatchesUuid(device.getUuid()));
		} else {
			LOGGER.debug(String.format("updateSessionDataForAndroidDevice: looking for any device...", new Object[0]));
			if (AndroidDeviceSource.ANY_GENYMOTION.equals(device)) {
				p = p.and(new AndroidDeviceSource.MatchesProduct(new String[] { "vbox86p" }));
			} else if (AndroidDeviceSource.ANY_SDK.equals(device)) {
				p = p.and(new AndroidDeviceSource.MatchesProduct(new String[] { "sdk", "sdk_x86" }));
			}
			String versionName = bean.getVersion();
			if (!StringUtils.isEmpty(versionName)) {
				AndroidSdkVersion version = AndroidSdkVersion.byName(versionName);
				p = p.and(new AndroidDeviceSource.HasVersionEqualOrGreaterThan(version));
			}
		}
		// If nothing matches, the ADB server is restarted, with one minute allowed each for
		// stopping and starting it, and the query and filter run once more. An ADB failure is only
		// logged.
		devices = source.filter(devices, p);
		if (devices.isEmpty()) {
			try {
				AndroidDebugBridge adb = Android.INSTANCE.getSdk().getAdb();
				adb.killServer(1L, TimeUnit.MINUTES);
				adb.startServer(1L, TimeUnit.MINUTES);
			} catch (AndroidSdkException e) {
				LOGGER.warn("An error occurred while restarting the ADB server", e);
			}
			Android.INSTANCE.refresh();
			devices = source.query();
			devices = source.filter(devices, p);
		}
		// After sorting by rank, the loop keeps the device whose version code is closest to the
		// configured one. A candidate replaces the current pick only when it is strictly closer
		// and ranks no higher. For example, with configured code 19 and candidates 21 and 18 in
		// that order, 21 is taken first with a difference of 2, then 18 with a difference of 1
		// replaces it if its rank is not above 21's.
		devices = source.sort(devices, AndroidDeviceUtils.RANK_COMPARATOR);
		int proximity = Integer.MAX_VALUE;
		AndroidSdkVersion bVersion = AndroidSdkVersion.byName(bean.getVersion());
		for (AndroidDevice ad : devices)
		{
			AndroidSdkVersion dVersion = AndroidSdkVersion.byName(ad.getVersion());
			int diff = Math.abs(bVersion.getCode() - dVersion.getCode());
			if ((diff < proximity) && ((updatedDevice == null) || (AndroidDeviceUtils.rank(updatedDevice) >= AndroidDeviceUtils.rank(ad))))
			{
				proximity = diff;
				updatedDevice = ad;
			}
		}
		LOGGER.debug(String.format("updateSessionDataForAndroidDevice: found %s", new Object[] { updatedDevice }));
		// An empty list after the retry, or no candidate passing the loop, ends here.
		if (updatedDevice == null) {
			throw new SourceException("Cannot find a suitable device");
		}
		bean.setAndroidDevice(updatedDevice);
		LOGGER.debug("updateSessionDataForAndroidDevice: end");
		return bean;
	}

	// For the Appurify target, gets an access token with the user credentials and queries device
	// types. It filters them against the requested type and the iOS flag, and takes the first type
	// that reports an available device. Empty results or client errors are logged and leave the
	// bean unchanged.
	protected MobileAssetDataBean updateAppurify(MobileAssetDataBean bean) {
		if ((bean != null) && (bean.getTarget() == Target.APPURIFY))
		{
			LOGGER.debug("updateSessionDataForAppurifyDeviceType: begin");
			try {
				AppurifyDeviceType deviceType = bean.getAppurifyDeviceType();
				LOGGER.debug(String.format("updateSessionDataForAppurifyDeviceType: looking for %s.", new Object[] { deviceType }));
				AppurifyClient client = AppurifyClient.INSTANCE;
				String accessToken = client.generateAccessToken(bean.getUserName(), bean.getUserPassword());
				AppurifyDeviceTypeSource source = client.getDeviceTypeSource(accessToken);
				List<AppurifyDeviceType> available = source.query();
				if (available.size() == 0) {
					LOGGER.warn("updateSessionDataForAppurifyDeviceType: error, the query does not return any device type.");
					return bean;
				}
				available = source.filter(available, bean.getAppurifyDeviceType(), true, bean.getPlatform() == Platform.IOS);
				if (available.size() == 0) {
					LOGGER.warn("updateSessionDataForAppurifyDeviceType: error, the filter does not return any device type.");
					return bean;
				}
				AppurifyDeviceType deviceTypeUpdated = null;
				for (AppurifyDeviceType t : available) {
					if (t.isHas_available_device()) {
						LOGGER.debug(String.format("updateSessionDataForAppurifyDeviceType: found a type with available devices: %s", new Object[] { t }));
						deviceTypeUpdated = t;
						break;
					}
				}
				if ((available.size() > 0) && (deviceTypeUpdated == null)) {
					LOGGER.debug(String.format("updateSessionDataForAppurifyDeviceType: found %d device types but none of them are available.", new Object[] { Integer.valueOf(available.size()) }));
					return bean;
				}
				// The bean is written only when the chosen type differs from the stored one.
				if (!ObjectUtils.equal(deviceType, deviceTypeUpdated)) {
					LOGGER.debug(String.format("updateSessionDataForAppurifyDeviceType: found available device type: %s", new Object[] { deviceTypeUpdated }));
					bean.setAppurifyDeviceType(deviceTypeUpdated);
				} else if (deviceType != null) {
					LOGGER.debug("updateSessionDataForAppurifyDeviceType: the requested device type is available.");
				} else
					LOGGER.debug("updateSessionDataForAppurifyDeviceType: the list of available types is empty.");
			} catch (AppurifyClientException e) {
				LOGGER.error("An error occurred while updating session data for Appurify", e);
			}
			LOGGER.debug("updateSessionDataForAppurifyDeviceType: end");
			return bean;
		}
		return bean;
	}

	// For iOS simulators and attached devices, replaces the stored device with one currently
	// reported by the iOS device source. The any choice is resolved by family, kind and minimum
	// version, and a concrete device is looked up directly. Every failure to resolve throws a
	// SourceException with a localized message.
	protected MobileAssetDataBean updateIosDevice(AssetContext context, MobileAssetDataBean bean, Map<String, Object> info) throws SourceException {
		LOGGER.debug("updateIosDevice: begin");
		if (!OsUtils.isMac()) {
			LOGGER.debug(String.format("updateIosDevice: end, iOS devices are not available on %s", new Object[] { System.getProperty("os.name") }));
		}
		if ((bean == null) || (bean.getPlatform() != Platform.IOS) || ((bean.getTarget() != Target.SIMULATOR) && (bean.getTarget() != Target.ATTACHED_DEVICE)))
		{
			LOGGER.debug("updateIosDevice: end, not a iOS device");
			return bean;
		}
		IosDevice device = bean.getIosDevice();
		if (device == null) {
			throw new SourceException("The device cannot be null");
		}
		Ios.INSTANCE.refresh();
		IosDeviceSource source = Ios.INSTANCE.getDeviceSource();
		List<IosDevice> available = source.query();
		LOGGER.debug(String.format("updateIosDevice: found %d devices", new Object[] { Integer.valueOf(available.size()) }));
		for (IosDevice d : available) {
			LOGGER.debug(String.format("updateIosDevice: found device %s", new Object[] { d }));
		}
		// The bundle display name is required even though it is only used in error messages; an
		// app file without it fails the whole update.
		String bundleDisplayName = (String)info.get("CFBundleDisplayName");
		if (StringUtils.isEmpty(bundleDisplayName)) {
			String error = MessageFormat.format(ERR_CANNOT_EXTRACT_APP_INFO_FROM, new Object[] { bean.getApplication(), getInfo().getName() });
			LOGGER.warn(String.format("updateIosDevice: Cannot load %s", new Object[] { "CFBundleDisplayName" }));
			LOGGER.warn(String.format("updateIosDevice: %s", new Object[] { error }));
			throw new SourceException(error);
		}
		IosDevice updatedDevice = null;
		// Unlike the Android step, an empty device list is an error here rather than a
		// pass-through.
		if (available.size() == 0) {
			String error = ERR_IOS_NO_DEVICES;
			LOGGER.warn(String.format("updateIosDevice: %s", new Object[] { error }));
			throw new SourceException(error);
		}
		// Without a configured version, the lowest known iOS version is used as the minimum, so
		// any device of the family and kind qualifies.
		if (IosDeviceUtils.isAny(device)) {
			String versionName = bean.getVersion();
			boolean simulator = bean.getTarget() == Target.SIMULATOR;
			IosDeviceFamily family = device.getFamily();
			IosVersion version = null;
			if (StringUtils.isEmpty(versionName)) {
				LOGGER.warn("updateIosDevice: cannot determine version, using " + IosVersion.lowest());
				version = IosVersion.lowest(); 
			}
			else { version = IosVersion.byName(versionName);
			}
			LOGGER.debug(String.format("updateIosDevice: looking for any " + (simulator ? "simulator" : "device") + " with a version greater or equal to %s", new Object[] { version }));

			updatedDevice = source.find(available, family, simulator, version);
			// An iPhone request with no match falls back to an iPad with the same kind and minimum
			// version; an iPad request gets no fallback.
			if ((updatedDevice == null) && (device.getFamily() == IosDeviceFamily.IPHONE)) {
				LOGGER.warn("updateIosDevice: could not find any iPhone devices, looking for iPad devices...");
				updatedDevice = source.find(available, IosDeviceFamily.IPAD, simulator, version);
			}
			if (updatedDevice == null) {
				String error = MessageFormat.format(ERR_IOS_CANNOT_FIND_DEVICE_WITH_VERSION_TO_RUN, new Object[] { toExternalForm(simulator, family), version.getName(), bundleDisplayName });
				LOGGER.warn(String.format("updateIosDevice: %s", new Object[] { error }));
				throw new SourceException(error);
			}
		} else {
			LOGGER.debug(String.format("updateIosDevice: looking for %s...", new Object[] { device }));

			// A concrete device is resolved against the current list; if it is no longer present,
			// creation stops with the bundle name in the message.
			updatedDevice = source.find(available, device);
			if (updatedDevice == null) {
				String error = MessageFormat.format(ERR_IOS_CANNOT_FIND_DEVICE_TO_RUN, new Object[] { bundleDisplayName });
				LOGGER.warn(String.format("updateIosDevice: %s", new Object[] { error }));
				throw new SourceException(error);
			}
		}
		LOGGER.debug(String.format("updateIosDevice: found %s", new Object[] { updatedDevice }));
		bean.setIosDevice(updatedDevice);
		LOGGER.debug("updateIosDevice: end");
		return bean;
	}

	// For the Perfecto target, queries the host's handsets and keeps those that are available and
	// match the platform, and for iOS the family. It then picks the requested handset or, if none
	// was requested, the first. No match leaves the bean unchanged with a warning.
	protected MobileAssetDataBean updatePerfecto(MobileAssetDataBean bean) throws PerfectoException
	{
		if ((bean != null) && (bean.getTarget() == Target.PERFECTO_MOBILE))
		{
			LOGGER.debug("updateSessionDataForPerfecto: begin");
			PerfectoHandset handset = null;
			String hostName = bean.getHostName();
			String userName = bean.getUserName();
			String password = bean.getUserPassword();
			PerfectoHandset desired = bean.getPerfectoHandset();
			String desiredId = bean.getHandsetId();
			PerfectoHandsetSource source = PerfectoHandsetSourceFactory.INSTANCE.create(hostName, userName, password);
			List<PerfectoHandset> handsets = source.query();
			Predicate<PerfectoHandset> predicate = PerfectoHandsetSource.IsAvailable;
			switch (bean.getPlatform())
			{
			case ANDROID:
				predicate = predicate.and(PerfectoHandsetSource.IsAndroid);
				break;
			case IOS:
				predicate = predicate.and(PerfectoHandsetSource.IsIos);
				switch (bean.getIosDeviceFamily())
				{
				case IPAD:
					predicate = predicate.and(PerfectoHandsetSource.IsIPad);
					break;
				case IPHONE:
					predicate = predicate.and(PerfectoHandsetSource.IsIPhone);
				}
				break;
			}
			handsets = source.filter(handsets, predicate);
			// A specific handset counts as requested when a handset object or a handset id is
			// stored and the handset is not ANY. The match itself compares only the stored id with
			// each device id.
			if (((desired != null) || (!StringUtils.isEmpty(desiredId))) && (!PerfectoHandset.ANY.equals(desired)))
			{
				for (PerfectoHandset existing : handsets) {
					if ((existing != null) && (StringUtils.equal(existing.getDeviceId(), desiredId)))
					{
						handset = existing;
						break;
					}
				}
			}
			else
				handset = handsets.size() == 0 ? null : handsets.get(0);
			if (handset == null) {
				LOGGER.warn("updateSessionDataForPerfecto: cannot find any handset");
				return bean;
			}
			LOGGER.debug(String.format("updateSessionDataForPerfecto: found a Perfecto handset: %s", new Object[] { handset }));
			bean.setPerfectoHandset(handset);
			// The handset id is rewritten from the chosen device, so it stays consistent with the
			// handset object.
			bean.setHandsetId(String.valueOf(handset.getDeviceId()));
			LOGGER.debug("updateSessionDataForPerfecto: end");
			return bean;
		}
		return bean;
	}

	// Same selection as updatePerfecto, applied to Testdroid handsets, except that ids are
	// compared as integers.
	protected MobileAssetDataBean updateTestdroid(MobileAssetDataBean bean) throws TestdroidException {
		if ((bean != null) && (bean.getTarget() == Target.TESTDROID))
		{
			LOGGER.debug("updateSessionDataForTestdroid: begin");
			TestdroidHandset handset = null;
			String hostName = bean.getHostName();
			String userName = bean.getUserName();
			String password = bean.getUserPassword();
			TestdroidHandset desired = bean.getTestdroidHandset();
			String desiredId = bean.getHandsetId();

			TestdroidHandsetSource source = TestdroidHandsetSourceFactory.INSTANCE.create(hostName, userName, password);
			List<TestdroidHandset> handsets = source.query();
			Predicate<TestdroidHandset> predicate = TestdroidHandsetSource.IsAvailable;
			switch (bean.getPlatform()) {
			case ANDROID:
				predicate = predicate.and(TestdroidHandsetSource.IsAndroid);
				break;
			case IOS:
				predicate = predicate.and(TestdroidHandsetSource.IsIos);
				switch (bean.getIosDeviceFamily()) {
				case IPAD:
					predicate = predicate.and(TestdroidHandsetSource.IsIPad);
					break;
				case IPHONE:
					predicate = predicate.and(TestdroidHandsetSource.IsIPhone);
				}
				break;
			}
			handsets = source.filter(handsets, predicate);
			if (((desired != null) || (!StringUtils.isEmpty(desiredId))) && (!TestdroidHandset.ANY.equals(desired))) {
				for (TestdroidHandset existing : handsets) {
					// The stored id is parsed on each comparison, so a non-numeric id throws
					// NumberFormatException, which createSession wraps in a LisaException.
					if ((existing != null) && (existing.getDeviceId() == Integer.parseInt(desiredId))) {
						handset = existing;
						break;
					}
				}
			}
			else {
				handset = handsets.size() == 0 ? null : handsets.get(0);
			}
			if (handset == null) {
				LOGGER.warn("updateSessionDataForTestdroid: cannot find any handset");
				return bean;
			}
			LOGGER.debug(String.format("updateSessionDataForTestdroid: found a Testdroid handset: %s", new Object[] { handset }));
			bean.setTestdroidHandset(handset);
			bean.setHandsetId(String.valueOf(handset.getDeviceId()));
			LOGGER.debug("updateSessionDataForTestdroid: end");
			return bean;
		}
		return bean;
	}

	// Runs the data validator in its runtime stage, with no project directory, an empty
	// project-directory variable and Xcode versions taken from Ios.INSTANCE. A status that is not
	// OK and carries non-empty text raises ValidationException; a null status or empty text
	// passes.
	protected void validate(final MobileAssetData data) throws ValidationException
	{
		LOGGER.debug("validateSessionData: begin");
		MobileAssetDataValidator validator = new MobileAssetDataProxyValidator(data)
		{
			public File getProjectDirectory()
			{
				return null;
			}

			public String getProjectDirectoryVariable() {
				return "";
			}

			public MobileAssetDataValidator.Stage getStage() {
				return MobileAssetDataValidator.Stage.RUNTIME;
			}

			public XcodeVersion getVersionOfXcode() {
				Xcode xcode = Ios.INSTANCE.getXcode();
				// When no Xcode is available, the validator receives null instead of a version.
				return xcode == null ? null : xcode.getVersion();
			}

			public XcodeVersion getVersionOfXcodeInstruments() {
				Xcode xcode = Ios.INSTANCE.getXcode();
				return xcode == null ? null : xcode.getVersionOfInstruments();
			}
		};
		Status status = validator.validate();
		String error = ((status != null) && (status.getType() != Status.Type.OK)) ? status.getText() : null;
		if (!StringUtils.isEmpty(error)) {
			LOGGER.error(String.format("validateSessionData: %s", new Object[] { error }));
			throw new ValidationException(error);
		}
		LOGGER.debug("validateSessionData: end");
	}
}
