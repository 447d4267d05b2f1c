/*
 * Holds the category keys and localized error texts used when mobile asset data is validated. The
 * two CAT_ constants are plain literals. Every ERR_ constant is looked up through
 * Messages.getString once, when this interface is initialized, so its text stays fixed for as long
 * as the class is loaded, even if the locale changes later. Most keys start with MobileAssetData,
 * but three start with MobileAssetDataMessages, so a search for a key must cover both prefixes.
 */
package com.obvelor.lisa.mobile.assets.validators;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.assets.Messages;

public interface MobileAssetDataMessages {

    /**
     * This is a constant expression, so reading it does not initialize the interface and does not
     * trigger the Messages lookups below.
     */
    @NonNls
    public static final String CAT_APPLICATION_FILE =
            "application.file";             //$NON-NLS-1$

    /**
     * This is the other literal category key besides CAT_APPLICATION_FILE. Neither is translated,
     * so changing either string changes every category comparison that uses it.
     */
    @NonNls
    public static final String CAT_APPLICATION_PROVISIONING =
            "application.provisioning";     //$NON-NLS-1$

    /**
     * One of the three constants whose key uses the MobileAssetDataMessages prefix instead of
     * MobileAssetData.
     */
    @NonNls
    public static final String ERR_ANDROID_DEVICE_IS_NOT_EMULATOR =
            Messages.getString("MobileAssetDataMessages.ErrAndroidDeviceIsNotEmulator");

    /**
     * This is the general application text; each more specific ERR_APPLICATION_ constant below
     * reads its own key.
     */
    @NonNls
    public static final String ERR_APPLICATION =
            Messages.getString("MobileAssetData.ErrApplication");

    @NonNls
    public static final String ERR_APPLICATION_CANNOT_DETERMINE_NAME =
            Messages.getString("MobileAssetData.ErrApplicationCannotDetermineName");

    @NonNls
    public static final String ERR_APPLICATION_FILE_DOES_NOT_EXIST =
            Messages.getString("MobileAssetData.ErrApplicationFileDoesNotExist");

    @NonNls
    public static final String ERR_APPLICATION_FILE_INVALID =
            Messages.getString("MobileAssetData.ErrApplicationFileInvalid");

    /**
     * The constant is spelled IS_A_DIRECTORY, but the key ends in IsDirectory.
     */
    @NonNls
    public static final String ERR_APPLICATION_FILE_IS_A_DIRECTORY =
            Messages.getString("MobileAssetData.ErrApplicationFileIsDirectory");

    @NonNls
    public static final String ERR_APPLICATION_NO_CURLY_LISA_PROJ =
            Messages.getString("MobileAssetData.ErrApplicationNoCurlyLisaProj");

    @NonNls
    public static final String ERR_APPLICATION_NO_PARENT_PATHS =
            Messages.getString("MobileAssetData.ErrApplicationNoParentPaths");

    @NonNls
    public static final String ERR_APPLICATION_NOT_APK =
            Messages.getString("MobileAssetData.ErrApplicationNotApk");

    @NonNls
    public static final String ERR_APPLICATION_NOT_APP =
            Messages.getString("MobileAssetData.ErrApplicationNotApp");

    /**
     * The constant says not-for-device, but it reads the ErrApplicationForSimulatorOnly key. The
     * name states what is rejected, while the key states what the application is built for.
     */
    @NonNls
    public static final String ERR_APPLICATION_NOT_FOR_DEVICE =
            Messages.getString("MobileAssetData.ErrApplicationForSimulatorOnly");

    @NonNls
    public static final String ERR_APPLICATION_NOT_FOR_IPAD =
            Messages.getString("MobileAssetData.ErrApplicationNotForIPad");

    @NonNls
    public static final String ERR_APPLICATION_NOT_FOR_IPHONE =
            Messages.getString("MobileAssetData.ErrApplicationNotForIPhone");

    /**
     * This is the mirror of ERR_APPLICATION_NOT_FOR_DEVICE: a not-for-simulator constant that
     * reads the ErrApplicationForDeviceOnly key.
     */
    @NonNls
    public static final String ERR_APPLICATION_NOT_FOR_SIMULATOR =
            Messages.getString("MobileAssetData.ErrApplicationForDeviceOnly");

    @NonNls
    public static final String ERR_APPLICATION_NOT_IN_PROJECT =
            Messages.getString("MobileAssetData.ErrApplicationNotInProject");

    @NonNls
    public static final String ERR_APPLICATION_NOT_IPA =
            Messages.getString("MobileAssetData.ErrApplicationNotIpa");

    @NonNls
    public static final String ERR_APPLICATION_NOT_PROVISIONED_FOR_DEVICE =
            Messages.getString("MobileAssetData.ErrApplicationNotProvisionedForDevice");

    @NonNls
    public static final String ERR_APPLICATION_NOT_ZIP =
            Messages.getString("MobileAssetData.ErrApplicationNotZip");

    @NonNls
    public static final String ERR_APPURIFY =
            Messages.getString("MobileAssetData.ErrAppurify");

    @NonNls
    public static final String ERR_APPURIFY_DEVICE_NOT_AVAILABLE =
            Messages.getString("MobileAssetData.ErrAppurifyDeviceNotAvailable");

    @NonNls
    public static final String ERR_APPURIFY_DEVICE_TYPE_EMPTY =
            Messages.getString("MobileAssetData.ErrAppurifyDeviceTypeEmpty");

    /**
     * This key is separate from the one behind ERR_EMPTY_DEVELOPER_KEY further down, so the two
     * texts are edited independently.
     */
    @NonNls
    public static final String ERR_APPURIFY_EMPTY_DEVELOPER_KEY =
            Messages.getString("MobileAssetData.ErrAppurifyEmptyDeveloperKey");

    /**
     * This key is separate from the one behind ERR_EMPTY_SECRET, just as the developer-key pair
     * is.
     */
    @NonNls
    public static final String ERR_APPURIFY_EMPTY_SECRET =
            Messages.getString("MobileAssetData.ErrAppurifyEmptySecret");

    @NonNls
    public static final String ERR_ATTR_PLATFORM_NAME_EMPTY =
            Messages.getString("MobileAssetData.ErrAttrPlatformNameEmpty");

    /**
     * The constant names PLATFORM_NAME, but its key is ErrAttrNameNoMatch, without the word
     * Platform.
     */
    @NonNls
    public static final String ERR_ATTR_PLATFORM_NAME_NO_MATCH =
            Messages.getString("MobileAssetData.ErrAttrNameNoMatch");

    @NonNls
    public static final String ERR_AVD_CANNOT_DETERMINE_VERSION =
            Messages.getString("MobileAssetData.ErrAvdCannotDetermineVersion");

    /**
     * The constant reads NO_SUPPORT_FOR, while the key reads NotSupportedFor.
     */
    @NonNls
    public static final String ERR_AVD_NO_SUPPORT_FOR_ARCHITECTURE =
            Messages.getString("MobileAssetData.ErrAvdNotSupportedForArchitecture");

    /**
     * The required version is written 1_4 in the constant and 14 in the key, so a search must try
     * both spellings.
     */
    @NonNls
    public static final String ERR_BREW_FORMULA_IOS_WEBKIT_DEBUG_PROXY_NOT_1_4 =
            Messages.getString("MobileAssetData.ErrBrewIosWebkitDebugProxyNotAtVersion14");

    @NonNls
    public static final String ERR_BREW_FORMULA_IOS_WEBKIT_DEBUG_PROXY_NOT_FOUND =
            Messages.getString("MobileAssetData.ErrBrewIosWebkitDebugProxyNotFound");

    /**
     * NOT_FOUND and NOT_INSTALLED concern a single formula, while ERR_BREW_NOT_INSTALLED below
     * concerns the package tool itself; each reads its own key.
     */
    @NonNls
    public static final String ERR_BREW_FORMULA_IOS_WEBKIT_DEBUG_PROXY_NOT_INSTALLED =
            Messages.getString("MobileAssetData.ErrBrewIosWebkitDebugProxyNotInstalled");

    @NonNls
    public static final String ERR_BREW_NOT_INSTALLED =
            Messages.getString("MobileAssetData.ErrBrewNotInstalled");

    /**
     * This uses the MobileAssetDataMessages prefix, like the iOS counterpart that follows.
     */
    @NonNls
    public static final String ERR_CANNOT_FIND_ATTACHED_ANDROID_DEVICE =
            Messages.getString("MobileAssetDataMessages.ErrCannotFindAttachedAndroidDevice");

    @NonNls
    public static final String ERR_CANNOT_FIND_ATTACHED_IOS_DEVICE =
            Messages.getString("MobileAssetDataMessages.ErrCannotFindAttachedIosDevice");

    @NonNls
    public static final String ERR_CHOOSE_IPAD_SIMULATOR =
            Messages.getString("MobileAssetData.ErrChooseIPadSimulator");

    @NonNls
    public static final String ERR_CHOOSE_IPHONE_SIMULATOR =
            Messages.getString("MobileAssetData.ErrChooseIPhoneSimulator");

    @NonNls
    public static final String ERR_DEVICE_TOO_OLD =
            Messages.getString("MobileAssetData.ErrDeviceTooOld");

    @NonNls
    public static final String ERR_EMPTY_AVD =
            Messages.getString("MobileAssetData.ErrEmptyAvd");

    /**
     * This is the generic empty-developer-key text, distinct from the service-prefixed constant
     * above.
     */
    @NonNls
    public static final String ERR_EMPTY_DEVELOPER_KEY =
            Messages.getString("MobileAssetData.ErrEmptyDeveloperKey");

    @NonNls
    public static final String ERR_EMPTY_SECRET =
            Messages.getString("MobileAssetData.ErrEmptySecret");

    @NonNls
    public static final String ERR_EMPTY_SIMULATOR =
            Messages.getString("MobileAssetData.ErrEmptySimulator");

    @NonNls
    public static final String ERR_NO_AVDS =
            Messages.getString("MobileAssetData.ErrNoAVDs");

    @NonNls
    public static final String ERR_NO_IOS_SIMULATORS =
            Messages.getString("MobileAssetData.ErrNoIosSimulators");

    /**
     * The constant names USB devices, but the key is just ErrNoDevices.
     */
    @NonNls
    public static final String ERR_NO_USB_DEVICES =
            Messages.getString("MobileAssetData.ErrNoDevices");

    @NonNls
    public static final String ERR_OSX_ONLY =
            Messages.getString("MobileAssetData.ErrOsXOnly");

    @NonNls
    public static final String ERR_PERFECTO_EMPTY_HOST_NAME =
            Messages.getString("MobileAssetData.ErrPerfectoEmptyHostName");

    @NonNls
    public static final String ERR_PERFECTO_EMPTY_PASSWORD =
            Messages.getString("MobileAssetData.ErrPerfectoEmptyPassword");

    @NonNls
    public static final String ERR_PERFECTO_EMPTY_USER_NAME =
            Messages.getString("MobileAssetData.ErrPerfectoEmptyUserName");

    @NonNls
    public static final String ERR_PERFECTO_HANDSET_NOT_FOUND =
            Messages.getString("MobileAssetData.ErrPerfectoHandsetNotFound");

    /**
     * This is the only host-name check besides the empty check above it; both read separate keys.
     */
    @NonNls
    public static final String ERR_PERFECTO_ILLEGAL_HOST_NAME =
            Messages.getString("MobileAssetData.ErrPerfectoIllegalHostName");

    @NonNls
    public static final String ERR_SAUCELABS_EMPTY_USER_ACCESS_KEY =
            Messages.getString("MobileAssetData.ErrSauceLabsEmptyUserAccessKey");

    @NonNls
    public static final String ERR_SAUCELABS_EMPTY_USER_NAME =
            Messages.getString("MobileAssetData.ErrSauceLabsEmptyUserName");

    @NonNls
    public static final String ERR_XCODE_INSTRUMENTS_NOT_AVAILABLE =
            Messages.getString("MobileAssetData.ErrXcodeInstrumentsNotAvailable");

    @NonNls
    public static final String ERR_XCODE_INSTRUMENTS_VERSION_DOES_NOT_MATCH =
            Messages.getString("MobileAssetData.ErrXcodeInstrumentsVersionDoesNotMatch");

    @NonNls
    public static final String ERR_XCODE_NOT_AVAILABLE =
            Messages.getString("MobileAssetData.ErrXcodeNotAvailable");

    /**
     * The constant says newer than the highest, but the key is ErrXcodeVersionNotSupported. Its
     * counterpart below keeps the OlderThanLowest wording in both the constant and the key.
     */
    @NonNls
    public static final String ERR_XCODE_VERSION_NEWER_THAN_HIGHEST =
            Messages.getString("MobileAssetData.ErrXcodeVersionNotSupported");

    @NonNls
    public static final String ERR_XCODE_VERSION_OLDER_THAN_LOWEST =
            Messages.getString("MobileAssetData.ErrXcodeVersionOlderThanLowest");

}
